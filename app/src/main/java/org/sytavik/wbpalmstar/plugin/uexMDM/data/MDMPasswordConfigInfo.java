/*
 * Carries a passcode policy read from a property-list dictionary and passes it between components
 * as a Parcelable. createMDMPasswordConfigInfo fills only the fields whose keys are present and
 * leaves the rest at their defaults. writeToParcel and CREATOR exchange the ten ints in one fixed
 * order, so adding a field means changing both in step.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.NSDictionary;

public class MDMPasswordConfigInfo implements Parcelable {

    /**
     * Reading must mirror writeToParcel field for field, because a mismatch silently shifts every
     * later value.
     */
    public static final Parcelable.Creator<MDMPasswordConfigInfo> CREATOR = new Parcelable.Creator<MDMPasswordConfigInfo>() {
        @Override
        public MDMPasswordConfigInfo createFromParcel(Parcel in) {
            MDMPasswordConfigInfo config = new MDMPasswordConfigInfo();
            config.isRequiredPassword = in.readInt();
            config.isRequiredAlphanumeric = in.readInt();
            config.isAllowSimple = in.readInt();
            config.minlength = in.readInt();
            config.minComplexChars = in.readInt();
            config.maxPinAgeIndays = in.readInt();
            config.maxInactivity = in.readInt();
            config.maxGracePeriod = in.readInt();
            config.maxFailedAttempts = in.readInt();
            config.pinHistory = in.readInt();

            return config;
        }

        @Override
        public MDMPasswordConfigInfo[] newArray(int size) {
            return new MDMPasswordConfigInfo[size];
        }
    };

    /**
     * Flag fields use 1 when the value is "true", 0 for any other value present, and -1 when the
     * key is absent; numeric fields use -1 for absent.
     */
    public int isRequiredPassword = -1; // End-user must set a password

    public int isRequiredAlphanumeric = -1;
    public int isAllowSimple = -1;
    public int minlength = -1;
    /**
     * Unlike its neighbours, this field starts at 0, so an absent minComplexChars key cannot be
     * told apart from an explicit 0.
     */
    public int minComplexChars;
    public int maxPinAgeIndays = -1;
    public int maxInactivity = -1;
    public int maxGracePeriod = -1;
    public int maxFailedAttempts = -1;
    public int pinHistory = -1;

    /**
     * Create a new MDMPasswordConfigInfo object.
     */
    public MDMPasswordConfigInfo() {
        super();
    }

    /**
     * createMDMPasswordConfigInfo
     *
     * @param dict configinfo
     * @return MDMPasswordConfigInfo
     * @throws Exception if a numeric value cannot be parsed
     */
    public static MDMPasswordConfigInfo createMDMPasswordConfigInfo(
            NSDictionary dict) throws Exception {

        MDMPasswordConfigInfo config = new MDMPasswordConfigInfo();
        if (dict.containsKey("forcePIN")) {
            // The value's string form must equal "true" exactly; for example, "TRUE" or "yes"
            // gives 0.
            config.isRequiredPassword = dict.get("forcePIN").toString()
                    .equals("true") ? 1 : 0;
        }
        if (dict.containsKey("allowSimple")) {
            config.isAllowSimple = dict.get("allowSimple").toString()
                    .equals("true") ? 1 : 0;
        }
        if (dict.containsKey("requireAlphanumeric")) {
            config.isRequiredAlphanumeric = dict.get("requireAlphanumeric")
                    .toString().equals("true") ? 1 : 0;
        }

        if (dict.containsKey("minLength")) {
            // Integer.parseInt needs plain integer text. A value such as 4.0, or an empty string,
            // throws NumberFormatException, which aborts the whole call, so no partly filled
            // object is returned.
            config.minlength = Integer.parseInt(dict.get("minLength").toString());
        }
        if (dict.containsKey("minComplexChars")) {
            config.minComplexChars = Integer.parseInt(dict.get("minComplexChars")
                    .toString());
        }
        if (dict.containsKey("maxPINAgeInDays")) {
            config.maxPinAgeIndays = Integer.parseInt(dict.get("maxPINAgeInDays")
                    .toString());
        }
        if (dict.containsKey("maxInactivity")) {
            config.maxInactivity = Integer.parseInt(dict.get("maxInactivity")
                    .toString());
        }
        if (dict.containsKey("maxGracePeriod")) {
            config.maxGracePeriod = Integer.parseInt(dict.get("maxGracePeriod")
                    .toString());
        }
        if (dict.containsKey("maxFailedAttempts")) {
            config.maxFailedAttempts = Integer.parseInt(dict
                    .get("maxFailedAttempts").toString());
        }
        if (dict.containsKey("pinHistory")) {
            config.pinHistory = Integer.parseInt(dict.get("pinHistory")
                    .toString());
        }
        return config;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isRequiredPassword);
        dest.writeInt(isRequiredAlphanumeric);
        dest.writeInt(isAllowSimple);
        dest.writeInt(minlength);
        dest.writeInt(minComplexChars);
        dest.writeInt(maxPinAgeIndays);
        dest.writeInt(maxInactivity);
        dest.writeInt(maxGracePeriod);
        dest.writeInt(maxFailedAttempts);
        dest.writeInt(pinHistory);
    }
}
