package app.startup;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a mutable map from entries, in the manner of Map.ofEntries (API 30+ only).
 */
public class MapCompat {
    public static Map ofEntries(Map.Entry[] entries) {
        Map map = new HashMap();
        for (Map.Entry entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }
}
