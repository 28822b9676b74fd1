// Stand-in for the call SDK's listener of calls that others start to this user.
package io.rong.calllib;

public interface IRongReceivedCallListener {
    void onReceivedCall(RongCallSession session);
}
