// Stand-in for the IM SDK's state-machine state: entered, left, and asked to process each message.
package io.rong.imlib.stateMachine;

import android.os.Message;

public class State {
    public static final boolean HANDLED = true;
    public static final boolean NOT_HANDLED = false;

    public void enter() {
    }

    public void exit() {
    }

    /** True when handled; else the parent state is asked. */
    public boolean processMessage(Message msg) {
        return NOT_HANDLED;
    }

    public String getName() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('$') + 1);
    }
}
