package cn.rongcloud.rce;

/**
 * The app's push receiver, registered in the manifest: a push bumps the badge and a tap on its
 * notification opens the app (AppCanPushReceiver).
 */
public class AppPushReceiver extends AppCanPushReceiver {
}
