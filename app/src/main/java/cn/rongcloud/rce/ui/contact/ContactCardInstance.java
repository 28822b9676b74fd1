/*
 * Keeps one shared instance holding a contact-card item click listener, so whatever code sets the
 * listener and whatever code reads it work with the same object.
 */
package cn.rongcloud.rce.ui.contact;

public class ContactCardInstance {
    private static volatile ContactCardInstance contactCardInstance = null;
    private OnContactItemClickListener onContactItemClickListener;

    private ContactCardInstance() {

    }

    public static ContactCardInstance getInstance() {
        // Double-checked locking: the volatile field lets the unlocked check skip the lock once
        // created, and the inner check stops two threads each constructing one.
        if (contactCardInstance == null) {
            synchronized (ContactCardInstance.class) {
                if (contactCardInstance == null) {
                    contactCardInstance = new ContactCardInstance();
                }
            }
        }
        return contactCardInstance;
    }

    public OnContactItemClickListener getContactCardItemClickListener() {
        return onContactItemClickListener;
    }

    public void setContactCardItemClickListener(OnContactItemClickListener onContactItemClickListener) {
        this.onContactItemClickListener = onContactItemClickListener;
    }
}
