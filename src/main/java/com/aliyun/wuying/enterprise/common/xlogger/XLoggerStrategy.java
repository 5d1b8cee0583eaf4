/*
 * Moves file writes off the calling thread. log wraps each formatted line in a Message on the
 * handler, and WriteHandler appends it, on its looper's thread, to one file opened in its
 * constructor. The file is opened in append mode, so earlier lines are kept. The size limit is
 * checked only at construction, where a file at or over the limit is deleted before it is
 * reopened. After a write failure the writer is closed and nulled, and later messages are then
 * dropped.
 */
package com.aliyun.wuying.enterprise.common.xlogger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.orhanobut.logger.LogStrategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class XLoggerStrategy implements LogStrategy {
    private final Handler handler;

    public XLoggerStrategy(Handler handler) {
        this.handler = XLoggerUtils.checkNotNull(handler);
    }

    @Override
    public void log(int priority, String tag, String message) {
        XLoggerUtils.checkNotNull(message);
        // The priority travels in msg.what and the text in msg.obj; handleMessage reads only obj.
        handler.sendMessage(handler.obtainMessage(priority, message));
    }


    /**
     * After construction, only handleMessage touches the writer, and it runs on the looper thread
     * passed in.
     */
    public static class WriteHandler extends Handler {
        private final String fileName;
        private final String filePath;
        private final int maxFileSize;
        private long whenMadeTheFile = 0;
        private FileWriter fileWriter = null;
        private File logFile = null;

        public WriteHandler(Looper looper, String path, String csvFileName, int maxFileSizeInBytes) {
            super(XLoggerUtils.checkNotNull(looper));
            this.filePath = XLoggerUtils.checkNotNull(path);
            this.fileName = XLoggerUtils.checkNotNull(csvFileName);
            this.maxFileSize = maxFileSizeInBytes;
            logFile = getLogFile(this.filePath, this.fileName);
            // If the folder could not be created, fileWriter stays null and handleMessage discards
            // every message.
            if (null == logFile) {
                return;
            }
            try {
                // The true flag opens in append mode, keeping the contents of a file that is below
                // the size limit.
                fileWriter = new FileWriter(logFile, true);
            } catch (IOException e) {
                fileWriter = null;
                android.util.Log.e("Log", "new FileWriter fails: " + e.toString());
            }
        }

        /**
         * Creates the folder and any missing parents; returns null only when that creation fails.
         */
        private File getLogFile(String folderName, String fileName) {
            XLoggerUtils.checkNotNull(folderName);
            XLoggerUtils.checkNotNull(fileName);
            File logFolder = new File(folderName);
            if (!logFolder.exists()) {
                boolean result = logFolder.mkdirs();
                if (!result) {
                    android.util.Log.e("Log", "failed to mkdir " + logFolder.getAbsolutePath());
                    return null;
                }
            }
            return getLogFile(folderName + File.separatorChar + fileName);
        }

        private File getLogFile(String fullName) {
            File file = new File(fullName);
            if (!file.exists()) {
                whenMadeTheFile = System.currentTimeMillis();
            } else {
                // Example: with the 15 MiB limit, a 16,000,000-byte file is deleted and the same
                // File object is still returned, so the FileWriter opened next creates it again,
                // empty.
                if (file.length() >= maxFileSize) {
                    android.util.Log.w("Log", "delete");
                    file.delete();
                }
            }
            return file;
        }

        private void writeLog(FileWriter frw, String text) throws IOException {
            XLoggerUtils.checkNotNull(frw);
            XLoggerUtils.checkNotNull(text);
            frw.append(text);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null writer means either opening failed or an earlier write failed.
            if (logFile == null || fileWriter == null) {
                return;
            }
            String content = (String)msg.obj;
            try {
                writeLog(fileWriter, content);
                // Flushing after each line sends the text to the file without waiting for the
                // writer's buffer to fill.
                fileWriter.flush();
            } catch (IOException e) {
                android.util.Log.e("Log", "write fails: " + e.toString());
                try {
                    fileWriter.close();
                    // Nulling the writer makes handleMessage drop all later messages; if close
                    // throws, the writer stays set and the next message tries to write again.
                    fileWriter = null;
                } catch (IOException e2) {
                    android.util.Log.e("Log", "close fails: " + e2.toString());
                }
            }
        }
    }

}
