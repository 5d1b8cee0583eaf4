/*
 * One lazily built shared holder of a mutable key letter, "Z" at first, that other code may
 * reassign.
 */
package app.input;

/**
 * The key that, with Ctrl+Alt, releases a captured cursor.
 */
public class ReleaseCursorKeyHolder {
    public static volatile ReleaseCursorKeyHolder instance;

    public String releaseCursorKey = "Z";

    public static ReleaseCursorKeyHolder getInstance() {
        if (instance == null) {
            synchronized (ReleaseCursorKeyHolder.class) {
                if (instance == null) {
                    instance = new ReleaseCursorKeyHolder();
                }
            }
        }
        return instance;
    }
}
