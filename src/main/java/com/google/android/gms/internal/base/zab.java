/*
 * Builds a server-side Binder stub. attachInterface registers the stub under the descriptor, so
 * in-process lookups get this object directly. onTransact sends system codes to Binder, checks the
 * interface token on application codes, then hands the call to v1.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zab extends Binder implements IInterface {
    public zab(String descriptor) {
        attachInterface(this, descriptor);
    }

    public boolean v1(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        throw null;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // codes above 0xFFFFFF are system transactions handled by Binder itself
        if (code > 16777215) {
            // If Binder does not handle a system code, the call falls through to v1.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface throws a SecurityException when the caller's token differs from
            // this stub's descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return v1(code, data, reply, flags);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
