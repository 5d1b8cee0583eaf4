/*
 * Static slot for one ConfigHolder; setInstance overwrites it, and it is null until set.
 */
package app.holder.second;

public abstract class ConfigHolder {

    public static ConfigHolder configHolderInternal;

    public static void setInstance(ConfigHolder configHolder) {
        configHolderInternal = configHolder;
    }
}
