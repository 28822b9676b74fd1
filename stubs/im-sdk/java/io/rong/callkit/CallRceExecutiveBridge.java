// Stand-in for the call SDK's UI kit: asks the app whether the current user may call a given (executive) user.
package io.rong.callkit;

public class CallRceExecutiveBridge {
    public interface ExecutiveResultListener {
        boolean isGranted(String executiveUserId);
    }

    private static ExecutiveResultListener listener;

    public static void setCustomExecutiveListener(ExecutiveResultListener executiveResultListener) {
        listener = executiveResultListener;
    }

    /** Without a listener every callee is allowed. */
    public static boolean isGranted(String userId) {
        return listener == null || listener.isGranted(userId);
    }
}
