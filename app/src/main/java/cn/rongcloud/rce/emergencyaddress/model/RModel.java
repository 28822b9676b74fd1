/*
 * Carries four change lists: contacts and organizations to insert or update, and contacts and
 * organizations to delete. Model holds it as its data. The getters return the stored list objects
 * themselves, and each is null until set.
 */
package cn.rongcloud.rce.emergencyaddress.model;

import java.util.List;

public class RModel {

    private List<IceContact> contactInOrUpdateList;
    private List<IceContact> contactDeleteList;
    private List<IceOrg> orgInOrUpdateList;
    private List<IceOrg> orgDeleteList;


    public List<IceContact> getContactDeleteList() {
        return contactDeleteList;
    }

    public List<IceContact> getContactInOrUpdateList() {
        return contactInOrUpdateList;
    }

    public List<IceOrg> getOrgDeleteList() {
        return orgDeleteList;
    }

    public List<IceOrg> getOrgInOrUpdateList() {
        return orgInOrUpdateList;
    }

    public void setContactDeleteList(List<IceContact> contactDeleteList) {
        this.contactDeleteList = contactDeleteList;
    }

    public void setContactInOrUpdateList(List<IceContact> contactInOrUpdateList) {
        this.contactInOrUpdateList = contactInOrUpdateList;
    }

    public void setOrgDeleteList(List<IceOrg> orgDeleteList) {
        this.orgDeleteList = orgDeleteList;
    }

    public void setOrgInOrUpdateList(List<IceOrg> orgInOrUpdateList) {
        this.orgInOrUpdateList = orgInOrUpdateList;
    }


}
