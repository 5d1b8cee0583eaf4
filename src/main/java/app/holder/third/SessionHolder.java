/*
 * Static slot for one SessionHolder; setInstance overwrites it, and it is null until set.
 */
package app.holder.third;

public abstract class SessionHolder {

    public static SessionHolder sessionHolderInternal;

    public static void setInstance(SessionHolder sessionHolder) {
        sessionHolderInternal = sessionHolder;
    }
}
