/*
 * Static slot for one ContextHolder; setInstance overwrites it, and it is null until set.
 */
package app.holder.first;

public abstract class ContextHolder {

    public static ContextHolder contextHolderInternal;

    public static void setInstance(ContextHolder contextHolder) {
        contextHolderInternal = contextHolder;
    }
}
