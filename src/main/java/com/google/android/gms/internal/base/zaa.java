/*
 * Wraps a remote IBinder as a client-side proxy. n() obtains a Parcel stamped with the interface
 * descriptor, and the caller writes arguments into it. q then sends a two-way call, and s sends a
 * one-way call. Both recycle the data Parcel, so it must not be reused afterwards.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa implements IInterface {
    public final IBinder f;
    public final String g_4;

    public final Parcel n() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.g_4);
        return data;
    }

    public final void q(int requestCode, Parcel data) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            this.f.transact(requestCode, data, parcel, 0);
            // readException rethrows any exception that the remote side wrote into the reply.
            parcel.readException();
        } finally {
            data.recycle();
            parcel.recycle();
        }
    }

    public final void s(int requestCode, Parcel data) throws RemoteException {
        try {
            // Flag 1 is FLAG_ONEWAY, so transact returns without waiting and no reply Parcel is
            // needed.
            this.f.transact(requestCode, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    public zaa(IBinder remoteBinder, String interfaceDescriptor) {
        this.f = remoteBinder;
        this.g_4 = interfaceDescriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.f;
    }
}
