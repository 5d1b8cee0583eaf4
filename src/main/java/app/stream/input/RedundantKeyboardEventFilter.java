/*
 * Decides whether an incoming key event should be dropped as a synthetic copy of a real device
 * event, and filterKeyEvent returns true to drop it. Real events record their time per key in
 * realEvents and cancel any held synthetic event for that key, while synthetic events are judged
 * against that time. Each cache keeps at most 32 keys, evicting the least recently used one, and
 * reset clears both.
 */
package app.stream.input;

import android.util.LruCache;
import android.view.KeyEvent;

import app.engine.util.Logger;

public class RedundantKeyboardEventFilter {
    private static final String TAG = "RedundantKeyboardEventFilter";
    private static final int TIME_WINDOW_MS = 30;
    private static final int CACHE_SIZE = 32;

    private final LruCache<Integer, Long> realEvents;
    private final LruCache<Integer, KeyEvent> pendingEvents;

    public RedundantKeyboardEventFilter() {
        this.realEvents = new LruCache<>(CACHE_SIZE);
        this.pendingEvents = new LruCache<>(CACHE_SIZE);
    }

    public void reset() {
        realEvents.evictAll();
        pendingEvents.evictAll();
        Logger.logInfo(TAG, "Filter state reset");
    }

    public boolean filterKeyEvent(int keyCode, KeyEvent event) {
        // The key packs keyCode with the action's low bit, so keyCode 29 down gives 58 and up
        // gives 59.
        Integer eventKey = (keyCode << 1) | (event.getAction() & 1);
        long eventTime = event.getEventTime();
        // A device id of -1 marks an injected event; any other id counts as real, and real events
        // are never dropped.
        boolean isRealEvent = event.getDeviceId() != -1;

        if (isRealEvent) {
            realEvents.put(eventKey, eventTime);
            if (pendingEvents.get(eventKey) != null) {
                pendingEvents.remove(eventKey);
                Logger.logWarning(TAG, "Discard pending redundant event on real arrival: keyCode=" + keyCode + " action=" + event.getAction());
            }
            return false;
        }

        Long lastRealTime = realEvents.get(eventKey);
        // With no real event on record for this key, the synthetic one passes.
        if (lastRealTime == null) {
            return false;
        }

        long timeDiff = eventTime - lastRealTime;
        // A synthetic event 0 to 29 ms after the real one is a duplicate. One 30 ms or more after
        // it is passed on. Otherwise it is held, and dropped if the real event then arrives.
        if (timeDiff >= 0 && timeDiff < TIME_WINDOW_MS) {
            Logger.logWarning(TAG, "Filter redundant event after real (gap " + timeDiff + "ms): keyCode=" + keyCode + " action=" + event.getAction());
            return true;
        } else if (timeDiff >= TIME_WINDOW_MS) {
            return false;
        } else {
            pendingEvents.put(eventKey, event);
            Logger.logWarning(TAG, "Hold redundant event candidate awaiting real: keyCode=" + keyCode + " action=" + event.getAction());
            return true;
        }
    }

}
