package com.evtania.app.support.components;

import android.content.Context;

/**
 * Hands out the agent's context, or null once it is gone.
 */
public interface ContextCallback {
    Context getContext();
}
