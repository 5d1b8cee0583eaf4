/*
 * Stand-in for the VPN (SDP) SDK's log service: the directory where the SDK writes its logs.
 */
package com.idsmanager.logger;

import android.content.Context;

import java.io.File;

public class LogServiceImpl {
    public final File dir;

    private LogServiceImpl(File dir) {
        this.dir = dir;
    }

    public static LogServiceImpl getInstance(Context context, String dir) {
        return new LogServiceImpl(new File(dir));
    }
}
