// Stand-in for the contact-card module: the app opens its contact picker for the card plug-in.
package cn.rongcloud.contactcard;

import android.support.v4.app.Fragment;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;

public interface IContactCardSelectListProvider {
    void onContactPluginClick(int requestCode, Fragment currentFragment, RongExtension extension, IPluginModule pluginModule);
}
