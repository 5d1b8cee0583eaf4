/*
 * Holds an AgreementListener in a Serializable object. The field is transient, so a serialized and
 * then restored copy returns null from getInterface.
 */
package com.aliyun.wuying.enterprise.utils;

import app.agreement.AgreementFragment;

import java.io.Serializable;

public class AgreementInterfaceWrapper implements Serializable {
    private transient AgreementFragment.AgreementListener mInterface;

    public AgreementInterfaceWrapper(AgreementFragment.AgreementListener mInterface) {
        this.mInterface = mInterface;
    }

    public AgreementFragment.AgreementListener getInterface() {
        return mInterface;
    }
}
