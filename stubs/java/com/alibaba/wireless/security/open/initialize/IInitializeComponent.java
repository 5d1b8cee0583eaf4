/*
 * Stand-in for the security SDK's initializer component (getInitializer()).
 */
package com.alibaba.wireless.security.open.initialize;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;

public interface IInitializeComponent {
    void initialize(Context context) throws SecException;
}
