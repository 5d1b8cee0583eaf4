/*
 * Stand-in for the crash reporter's report object, known to the app only by its obfuscated name:
 * f(key) reads one property of the report.
 */
package g.a.d.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class c_2 {
    private final Map<String, String> properties = new LinkedHashMap<>();

    public void put(String key, String value) {
        properties.put(key, value);
    }

    public String f(String key) {
        return properties.get(key);
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
