package com.evtania.app.support.commands.callback;

/**
 * The result callback of a document command.
 */
public interface CommandCallback {
}
