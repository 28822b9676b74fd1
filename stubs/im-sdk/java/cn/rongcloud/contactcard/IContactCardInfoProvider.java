// Stand-in for the contact-card module: the app gives the user info that a card shows.
package cn.rongcloud.contactcard;

import io.rong.imlib.model.UserInfo;

import java.util.List;

public interface IContactCardInfoProvider {
    interface IContactCardInfoCallback {
        void getContactCardInfoCallback(List<? extends UserInfo> list);
    }

    void getContactAllInfoProvider(IContactCardInfoCallback callback);

    void getContactAppointedInfoProvider(String userId, String name, String portraitUrl, IContactCardInfoCallback callback);
}
