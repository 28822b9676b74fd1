// Stand-in for the IM SDK's UI kit: a module that adds plug-ins to the conversation input.
package io.rong.imkit;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.List;

public interface IExtensionModule {
    void onInit(String appKey);

    List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType);
}
