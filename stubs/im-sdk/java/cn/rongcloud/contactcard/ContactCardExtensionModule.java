// Stand-in for the contact-card module: a plug-in that sends a picked contact's card, and the card's drawing in conversations.
package cn.rongcloud.contactcard;

import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import cn.rongcloud.contactcard.message.ContactMessage;

import java.util.ArrayList;
import java.util.List;

public class ContactCardExtensionModule implements IExtensionModule {
    private final IContactCardSelectListProvider selectListProvider;
    private final IContactCardInfoProvider infoProvider;
    private final IContactCardClickListener clickListener;

    public ContactCardExtensionModule(IContactCardSelectListProvider selectListProvider, IContactCardInfoProvider infoProvider,
                                      IContactCardClickListener clickListener) {
        this.selectListProvider = selectListProvider;
        this.infoProvider = infoProvider;
        this.clickListener = clickListener;
    }

    @Override
    public void onInit(String appKey) {
        RongIM.registerMessageType(ContactMessage.class);
        RongIM.getInstance().registerMessageTemplate(new ContactMessageItemProvider(clickListener));
    }

    /** Cards are sent in private and group chats only. */
    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> modules = new ArrayList<>();
        if (conversationType == Conversation.ConversationType.PRIVATE || conversationType == Conversation.ConversationType.GROUP) {
            modules.add(new ContactCardPlugin(selectListProvider, infoProvider));
        }
        return modules;
    }
}
