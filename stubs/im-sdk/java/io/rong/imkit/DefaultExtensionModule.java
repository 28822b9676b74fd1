// Stand-in for the IM SDK's UI kit default input module: image, voice and video call, file and location plug-ins; its start lets the call kit answer incoming calls.
package io.rong.imkit;

import io.rong.callkit.AudioPlugin;
import io.rong.callkit.RongCallKit;
import io.rong.callkit.VideoPlugin;
import io.rong.imkit.plugin.CombineLocationPlugin;
import io.rong.imkit.plugin.DefaultLocationPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.PickAndSendPlugin;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class DefaultExtensionModule implements IExtensionModule {
    @Override
    public void onInit(String appKey) {
        RongCallKit.listenForIncomingCalls();
    }

    /** A new, changeable list on each call; calls only in private and group chats. */
    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> modules = new ArrayList<>();
        modules.add(PickAndSendPlugin.image());
        boolean privateOrGroup = conversationType == Conversation.ConversationType.PRIVATE
                || conversationType == Conversation.ConversationType.GROUP;
        if (privateOrGroup) {
            modules.add(new AudioPlugin());
            modules.add(new VideoPlugin());
        }
        modules.add(PickAndSendPlugin.file());
        modules.add(privateOrGroup ? new CombineLocationPlugin() : new DefaultLocationPlugin());
        return modules;
    }
}
