/*
 * Extends the kit's default extension module to reshape the plugin panel. At init it tries to load
 * the short-video extension module by reflection. For each conversation it takes the default
 * plugins, puts that module's first plugin at index 1, moves the audio and video call plugins
 * right behind it, and then drops call and location plugins whose features are turned off.
 */
package cn.rongcloud.rce.provider;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.callkit.AudioPlugin;
import io.rong.callkit.VideoPlugin;
import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.plugin.CombineLocationPlugin;
import io.rong.imkit.plugin.DefaultLocationPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class RceExtensionModule extends DefaultExtensionModule {
    /**
     * Set in onInit. It stays null when the short-video module class cannot be loaded, and then no
     * insertion or reordering happens.
     */
    private IExtensionModule sightExtensionModule = null;
    private static final String TAG = "RceExtensionModule";

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        IPluginModule sightPlugin = null;
        IPluginModule videoPlugin = null;
        IPluginModule audioPlugin = null;
        IPluginModule defaultLocationPlugin = null;
        IPluginModule combineLocationPlugin = null;
        // The returned default list is edited directly by the steps below and then returned.
        List<IPluginModule> pluginModules = super.getPluginModules(conversationType);
        if (sightExtensionModule != null) {
            List<IPluginModule> modules = sightExtensionModule.getPluginModules(conversationType);
            if (modules != null && modules.size() > 0) {
                sightPlugin = modules.get(0);
                // Inserting at index 1 requires the default list to hold at least one plugin
                // already.
                pluginModules.add(1, sightPlugin);
            }
        }

        for (IPluginModule pluginModule : pluginModules) {
            if (pluginModule instanceof VideoPlugin) {
                videoPlugin = pluginModule;
            } else if (pluginModule instanceof AudioPlugin) {
                audioPlugin = pluginModule;
            } else if (pluginModule instanceof CombineLocationPlugin) {
                combineLocationPlugin = pluginModule;
            } else if (pluginModule instanceof DefaultLocationPlugin) {
                defaultLocationPlugin = pluginModule;
            }
        }

        // 有小视频插件时，语音和视频通话排在其后
        if (sightPlugin != null) {
            if (audioPlugin != null) {
                pluginModules.remove(audioPlugin);
                pluginModules.add(2, audioPlugin);
            }

            if (videoPlugin != null) {
                pluginModules.remove(videoPlugin);
                pluginModules.add(3, videoPlugin);
            }
        }

        // Either plugin may be null here. remove(null) changes nothing when the list holds no null
        // entry, so no null checks are needed.
        if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_VOIP)) {
            pluginModules.remove(audioPlugin);
            pluginModules.remove(videoPlugin);
        }

        if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_LOCATION)) {
            pluginModules.remove(defaultLocationPlugin);
            pluginModules.remove(combineLocationPlugin);
        }

        return pluginModules;
    }

    @Override
    public void onInit(String appKey) {
        super.onInit(appKey);
        // 检测小视频插件是否存在
        try {
            // A failure to find or build the class is only logged, and sightExtensionModule stays
            // null.
            Class classType = Class.forName("io.rong.sight.SightExtensionModule");

            sightExtensionModule = (IExtensionModule)classType.getConstructor().newInstance();
            sightExtensionModule.onInit(appKey);
        } catch (Exception e) {
            RceLog.i(TAG, "Can't find sight module");
        }
    }
}
