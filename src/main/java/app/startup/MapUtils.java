/*
 * Builds a map with one entry by wrapping the key and value in a SimpleEntry and passing it to
 * MapCompat.ofEntries.
 */
package app.startup;

import java.util.AbstractMap;
import java.util.Map;

public class MapUtils {
  public static Map singletonMap(Object key, Object value) {
    AbstractMap.SimpleEntry<Object, Object> entry = new AbstractMap.SimpleEntry<>(key, value);
    return MapCompat.ofEntries(new Map.Entry[] { (Map.Entry)entry });
  }
}
