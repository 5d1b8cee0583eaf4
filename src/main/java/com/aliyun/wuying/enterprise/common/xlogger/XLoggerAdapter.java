/*
 * Builds a file-backed logger. The constructor starts a lowest-priority handler thread and gives
 * its looper to a write handler that appends to log.txt in a Logs folder under the app cache
 * directory. It then puts the format strategy in front of that handler, so each log call is
 * formatted and then queued for the background thread.
 */
package com.aliyun.wuying.enterprise.common.xlogger;

import android.content.Context;
import android.os.HandlerThread;

import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.LogStrategy;

import java.io.File;

public class XLoggerAdapter implements LogAdapter {

    private final String logName = "log.txt";
    private final String logDir;
    private final FormatStrategy formatStrategy;
    private final LogStrategy logStrategy;

    public XLoggerAdapter(Context context){
        this.logDir = context.getCacheDir().getPath() + File.separatorChar + "Logs";
        HandlerThread ht = new HandlerThread("AndroidFileLogger." + logDir,
                android.os.Process.THREAD_PRIORITY_LOWEST);
        // 1024 * 1024 * 15 = 15,728,640 bytes; the write handler checks this limit only once, when
        // it is created.
        int maxFileSize = 1024 * 1024 * 15;
        // The thread must be started before getLooper is called, because its looper is created on
        // the new thread.
        ht.start();
        XLoggerStrategy.WriteHandler writeHandler = new XLoggerStrategy.WriteHandler(ht.getLooper(), logDir, logName, maxFileSize);
        logStrategy = new XLoggerStrategy(writeHandler);
        formatStrategy = new XLoggerFormatStrategy(this.logStrategy);
    }

    /**
     * Returns the Logs folder that holds log.txt, not the file itself.
     */
    public File getLogPath(){
        return new File(this.logDir);
    }

    @Override
    public void log(int priority, String tag, String message) {
        formatStrategy.log(priority, tag, message);
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        // Accepts every priority and tag, so each message reaches log.
        return true;
    }
}
