/*
 * Contact entry that derives a sort key from its name. The name constructor computes the pinyin
 * initials and an uppercase first letter, and compareTo orders entries by that key with non-letter
 * entries last. It also holds an id, a phone string and a nested list of contacts.
 */
package cn.rongcloud.rce.emergencyaddress.model;

import cn.rongcloud.rce.ui.personalcontact.PinyinInitials;

import java.util.List;

public class PersonContact implements Comparable<PersonContact> {

    private int id;

    private String name;

    private String tel;

    /**
     * 汉字的首字母
     */
    private String pinyin;

    /**
     * 拼音首字母的大写，非字母时为 #
     */
    private String firstLetter;

    private List<PersonContact> personContactList;

    public PersonContact() {

    }

    /**
     * Needs a non-null name whose initials string is not empty, because substring(0, 1) takes its
     * first character. For example, initials zs give firstLetter Z.
     */
    public PersonContact(String name) {
        this.name = name;
        this.pinyin = PinyinInitials.getPinyinInitial(name);
        this.firstLetter = pinyin.substring(0, 1).toUpperCase();
        // Any first character outside A to Z, such as a digit, becomes #.
        if (!firstLetter.matches("[A-Z]")) this.firstLetter = "#";
    }

    /**
     * Entries marked # sort after lettered ones. Otherwise pinyin decides, ignoring case, so ab
     * and AB tie. Both objects need pinyin and firstLetter set, and the no-arg constructor leaves
     * both null.
     */
    @Override
    public int compareTo(PersonContact o) {
        if (firstLetter.equals("#") && !o.getFirstLetter().equals("#")) {
            return 1;
        } else if (!firstLetter.equals("#") && o.getFirstLetter().equals("#")) {
            return -1;
        } else {
            return pinyin.compareToIgnoreCase(o.getPinyin());
        }
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<PersonContact> getPersonContactList() {
        return personContactList;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getTel() {
        return tel;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPersonContactList(List<PersonContact> personContactList) {
        this.personContactList = personContactList;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
