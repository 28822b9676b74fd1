/*
 * Keeps one process-wide OnContactSelectedListener that callers set and read through a lazily
 * created shared instance. getListener returns null until setListener is called, and a later set
 * replaces the earlier listener.
 */
package cn.rongcloud.rce.ui.contact;

/**
 * Singleton holding the custom OnContactSelectedListener.
 */
public class ContactManager {

    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * object.
     */
    private static volatile ContactManager instance = null;

    private OnContactSelectedListener listener;

    private ContactManager() {
    }

    public static ContactManager getInstance() {
        if (instance == null) {
            synchronized (ContactManager.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new ContactManager();
                }
            }
        }

        return instance;
    }

    /**
     * @param listener custom contact selection listener
     */
    public void setListener(OnContactSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * @return custom contact selection listener
     */
    public OnContactSelectedListener getListener() {
        return listener;
    }

}
