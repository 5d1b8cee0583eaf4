/*
 * Turns each raw message into one timestamped line prefixed with the process and thread ids, a
 * level from XLoggerUtils.logLevel and the tag. The line is sent both to the wrapped log strategy
 * and to Android's logcat.
 */
package com.aliyun.wuying.enterprise.common.xlogger;

import android.util.Log;

import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogStrategy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class XLoggerFormatStrategy implements FormatStrategy {

    /**
     * One Date and one formatter are created once and reused on every call, with the time reset
     * each time.
     */
    private final Date date;
    private final SimpleDateFormat dateFormat;
    private final LogStrategy logStrategy;

    public XLoggerFormatStrategy(LogStrategy logStrategy) {
        XLoggerUtils.checkNotNull(logStrategy);
        this.date = new Date();
        this.logStrategy = logStrategy;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.UK);
    }

    @Override
    public void log(int priority, String tag, String message) {
        XLoggerUtils.checkNotNull(message);
        String newMessage;
        // The message is encoded to UTF-8 and decoded back; if either step throws, the message is
        // dropped without being logged anywhere.
        try {
            byte[] bytes = message.getBytes("UTF-8");
            newMessage = new String(bytes, "UTF-8");
        } catch (Exception e) {
            return;
        }
        date.setTime(System.currentTimeMillis());
        String dateString = dateFormat.format(date) + " ";
        String pid = android.os.Process.myPid() + "-" + android.os.Process.myTid() + " ";
        String level = XLoggerUtils.logLevel(priority) + "/";
        String ltag = tag + ": ";

        // Fields join as date, space, pid-tid, space, level, slash, tag, colon-space, message,
        // newline; with pid 1200, tid 1234 and tag Net this gives "<date> 1200-1234 <level>/Net:
        // hello\n".
        final String textMessage = dateString
                + pid
                + level
                + ltag
                + newMessage + "\n";
        logStrategy.log(priority, tag, textMessage);
        // Logcat receives the same prefixed, newline-terminated text, not the original message.
        Log.println(priority, tag, textMessage);
    }
}
