/*
 * Base of every document command: it receives replies as a bridge listener and sends requests
 * through subclasses. execute runs executeInternal only when the manager reports no pending
 * command, storing the callback first so handleCallbackMessage can reach it; subclasses that
 * expect a reply set pending before sending and clear it in handleCallbackMessage.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtania.app.service.ServiceListenerImpl;
import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;

/**
 * @comment 文档服务命令，向内置WPS发送操作请求并处理其回调消息
 */
public abstract class WPSDocumentServiceCommand extends ServiceListenerImpl {

    public final static String TAG = "DocSuite Mobile";
    protected CommandCallback callback;
    protected boolean pending = false;
    protected Context context = null;

    public WPSDocumentServiceCommand(Context c) {
        // With a null context the command is not registered and so never receives replies; the
        // manager's fallback relies on this.
        if (c != null) {
            this.context = c;
            DocumentsAgent.getBridge().addInternalServiceListeners(this);
        }
    }

    protected void destroy() {
        DocumentsAgent.getBridge().getInternalServiceListeners().remove(this);
    }

    public void execute(final CommandParameters params, final CommandCallback callback) {
        // Counts only commands held by the manager, so a command there that still awaits its reply
        // also refuses a second execute.
        if (WPSDocumentServiceCmdManager.getInstance().pending() != 0) {
            Log.w(TAG, "有命令尚未完成!");
        } else {
            this.callback = callback;
            executeInternal(params, callback);
        }
    }

    abstract void executeInternal(CommandParameters params, CommandCallback callback);

    public abstract String label();

    public boolean pending() {
        return pending;
    }

    protected void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public void handleMessage(String wkt, String label, Message msg) {
        // Only the kt_document channel is handled and a message without data is dropped; the label
        // argument is not used.
        switch (wkt) {
            case "kt_document":
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    handleCallbackMessage(msg.what, bundle);
                }
                break;
        }
    }

    protected void handleCallbackMessage(int what, Bundle bundle) {
    }

}
