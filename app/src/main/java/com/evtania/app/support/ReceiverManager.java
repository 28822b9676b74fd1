/*
 * Process-wide singleton that registers broadcast receivers against a weakly held Context. It
 * tracks them so each receiver is registered at most once and all can be unregistered together.
 * Later init calls ignore their Context and return the first instance.
 */
package com.evtania.app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReceiverManager {
	private static ReceiverManager ref       = null;
	/**
	 * Held weakly so the manager does not keep the Context alive; once it is collected or cleared,
	 * register and unregister do nothing.
	 */
	private        WeakReference<Context>       context   = null;
	private static List<BroadcastReceiver> receivers = new ArrayList<>();

	private ReceiverManager(Context context) {
		this.context = new WeakReference<>(context);
	}

	/**
	 * synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized ReceiverManager init(Context context) {
		if (ref == null) {
			ref = new ReceiverManager(context);
		}

		return ref;
	}

	private boolean isReceiverRegistered(BroadcastReceiver receiver) {
		return receivers.contains(receiver);
	}

	public void clear() {
		// iterate over a copy, unregisterReceiver removes entries from the list
		for (BroadcastReceiver receiver : new ArrayList<>(receivers)) {
			unregisterReceiver(receiver);
		}
		// Also drops entries that unregisterReceiver skipped because the Context was already gone.
		receivers.clear();
		// ref is not reset, so init keeps returning this instance, which can no longer register
		// anything.
		context.clear();
	}

	/**
	 * Returns null when the Context is gone or the receiver is already tracked; otherwise returns
	 * Context.registerReceiver's result (a matching sticky Intent or null).
	 */
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		Intent intent = null;
		Context context = this.context.get();
		if (context != null && !isReceiverRegistered(receiver)) {
			receivers.add(receiver);
			intent = context.registerReceiver(receiver, filter);
		}

		return intent;
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		Context context = this.context.get();
		// The tracking check avoids the IllegalArgumentException that Context.unregisterReceiver
		// throws for a receiver it does not know.
		if (context != null && isReceiverRegistered(receiver)){
			receivers.remove(receiver);
			context.unregisterReceiver(receiver);
		}
	}
}
