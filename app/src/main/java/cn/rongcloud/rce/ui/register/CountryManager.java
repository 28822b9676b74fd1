package cn.rongcloud.rce.ui.register;

/**
 * The country list's helper: the pinyin of a country's name, by which the list is sorted under
 * its initial and filtered.
 */
public class CountryManager {
    private static final CountryManager INSTANCE = new CountryManager();

    public static CountryManager getInstance() {
        return INSTANCE;
    }

    public String getPinyin(String name) {
        return CharacterParser.getInstance().getSelling(name);
    }
}
