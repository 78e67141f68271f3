/*
 * Converts between bracketed text labels and Android ContactsContract type constants for phone
 * numbers, emails, websites and postal addresses. The get*Type methods take a label and return a
 * CommonDataKinds type, matching case-insensitively and falling back to TYPE_CUSTOM, while the
 * get*Label methods go from a type back to a label, with TYPE_CUSTOM giving an empty string. Both
 * directions share the same private label constants, so each listed type survives a round trip,
 * and "" maps back to TYPE_CUSTOM. All methods are static and keep no state.
 */
package com.lenovo.smartpan.model.backup.comcontacts;

import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

public class TypeUtil {
    public static final String TYPE_CUSTOM = "custom";

    /**
     * Type iOS.
     */
    private static final String IOS_PHONE_HOME = "_$!<Home>!$_";
    private static final String IOS_PHONE_MOBILE = "_$!<Mobile>!$_";
    private static final String IOS_PHONE_WORK = "_$!<Work>!$_";
    private static final String IOS_PHONE_WORKFAX = "_$!<WorkFAX>!$_";
    private static final String IOS_PHONE_HOMEFAX = "_$!<HomeFAX>!$_";
    private static final String IOS_PHONE_PAGER = "_$!<Pager>!$_";
    private static final String IOS_PHONE_MAIN = "_$!<Main>!$_";
    private static final String IOS_PHONE_OTHER = "_$!<Other>!$_";
    private static final String IOS_PHONE_HOMEPAGE = "_$!<HomePage>!$_";
    private static final boolean isAndroid = false;
    /**
     * Separator text that formatAddress strips out of address strings.
     */
    private static final String SPIT = "$_$";

    /**
     * Tests the labels in a fixed order and returns on the first match, so "_$!<mobile>!$_" gives
     * TYPE_MOBILE because case is ignored. Any other text, including "", gives TYPE_CUSTOM. The
     * label must not be null, since equalsIgnoreCase is called on it.
     */
    public static int getPhoneType(String label) {
        if (label.equalsIgnoreCase(IOS_PHONE_MOBILE)) {
            return CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (label.equalsIgnoreCase(IOS_PHONE_HOME)) {
            return CommonDataKinds.Phone.TYPE_HOME;
        } else if (label.equalsIgnoreCase(IOS_PHONE_WORK)) {
            return CommonDataKinds.Phone.TYPE_WORK;
        } else if (label.equalsIgnoreCase(IOS_PHONE_WORKFAX)) {
            return CommonDataKinds.Phone.TYPE_FAX_WORK;
        } else if (label.equalsIgnoreCase(IOS_PHONE_HOMEFAX)) {
            return CommonDataKinds.Phone.TYPE_FAX_HOME;
        } else if (label.equalsIgnoreCase(IOS_PHONE_PAGER)) {
            return CommonDataKinds.Phone.TYPE_PAGER;
        } else if (label.equalsIgnoreCase(IOS_PHONE_MAIN)) {
            return CommonDataKinds.Phone.TYPE_MAIN;
        } else if (label.equalsIgnoreCase(IOS_PHONE_OTHER)) {
            return CommonDataKinds.Phone.TYPE_OTHER;
        } else {
            return CommonDataKinds.Phone.TYPE_CUSTOM;
        }
    }


    /**
     * Recognises only the home, work and other labels, so a mobile or main label falls through to
     * Email.TYPE_CUSTOM.
     */
    public static int getEmailType(String label) {
        if (label.equalsIgnoreCase(IOS_PHONE_HOME)) {
            return Email.TYPE_HOME;
        } else if (label.equalsIgnoreCase(IOS_PHONE_WORK)) {
            return Email.TYPE_WORK;
        } else if (label.equalsIgnoreCase(IOS_PHONE_OTHER)) {
            return Email.TYPE_OTHER;
        } else {
            return Email.TYPE_CUSTOM;
        }
    }

    /**
     * Like the email mapping, but it also accepts the HomePage label and maps it to
     * Website.TYPE_HOMEPAGE.
     */
    public static int getWebsiteType(String label) {
        if (label.equalsIgnoreCase(IOS_PHONE_WORK)) {
            return Website.TYPE_WORK;
        } else if (label.equalsIgnoreCase(IOS_PHONE_HOME)) {
            return Website.TYPE_HOME;
        } else if (label.equalsIgnoreCase(IOS_PHONE_HOMEPAGE)) {
            return Website.TYPE_HOMEPAGE;
        } else if (label.equalsIgnoreCase(IOS_PHONE_OTHER)) {
            return Website.TYPE_OTHER;
        } else {
            return Website.TYPE_CUSTOM;
        }
    }


    /**
     * Accepts the same three labels as getEmailType, mapped to StructuredPostal types.
     */
    public static int getAddressType(String label) {
        if (label.equalsIgnoreCase(IOS_PHONE_WORK)) {
            return StructuredPostal.TYPE_WORK;
        } else if (label.equalsIgnoreCase(IOS_PHONE_HOME)) {
            return StructuredPostal.TYPE_HOME;
        } else if (label.equalsIgnoreCase(IOS_PHONE_OTHER)) {
            return StructuredPostal.TYPE_OTHER;
        } else {
            return StructuredPostal.TYPE_CUSTOM;
        }
    }

    /**
     * Removes every "$_$" and then trims, so " Apt 4$_$" becomes "Apt 4". The pieces on either
     * side are joined with no space, and s must not be null.
     */
    public static String formatAddress(String s) {
        return s.replace(SPIT, "").trim();
    }

    public static String getAddressLabel(int type) {
        // Types not listed below keep this empty label, which is the same result as TYPE_CUSTOM.
        String label = "";
        if (type == StructuredPostal.TYPE_HOME) {
            label = IOS_PHONE_HOME;
        } else if (type == StructuredPostal.TYPE_WORK) {
            label = IOS_PHONE_WORK;
        } else if (type == StructuredPostal.TYPE_OTHER) {
            label = IOS_PHONE_OTHER;
        } else if (type == StructuredPostal.TYPE_CUSTOM) {
            label = "";
        }
        return label;
    }

    public static String getEmailLabel(int type) {
        // Unlisted types get the plain text "otherEmail". Because it is not one of the bracketed
        // labels, getEmailType reads it back as TYPE_CUSTOM.
        String label = "otherEmail";
        if (type == Email.TYPE_HOME) {
            label = IOS_PHONE_HOME;
        } else if (type == Email.TYPE_WORK) {
            label = IOS_PHONE_WORK;
        } else if (type == Email.TYPE_OTHER) {
            label = IOS_PHONE_OTHER;
        } else if (type == Email.TYPE_CUSTOM) {
            label = "";
        }
        return label;
    }

    public static String getPhoneLable(int type) {
        // Phone types outside the branches below, such as Phone.TYPE_CAR, keep the plain label
        // "mobile".
        String label = "mobile";
        if (type == Phone.TYPE_HOME) {
            label = IOS_PHONE_HOME;
        } else if (type == Phone.TYPE_WORK) {
            label = IOS_PHONE_WORK;
        } else if (type == Phone.TYPE_MOBILE) {
            label = IOS_PHONE_MOBILE;
        } else if (type == Phone.TYPE_MAIN) {
            label = IOS_PHONE_MAIN;
        } else if (type == Phone.TYPE_FAX_WORK) {
            label = IOS_PHONE_WORKFAX;
        } else if (type == Phone.TYPE_FAX_HOME) {
            label = IOS_PHONE_HOMEFAX;
        } else if (type == Phone.TYPE_PAGER) {
            label = IOS_PHONE_PAGER;
        } else if (type == Phone.TYPE_OTHER) {
            label = IOS_PHONE_OTHER;
        } else if (type == Phone.TYPE_CUSTOM) {
            // An empty label is what getPhoneType maps back to TYPE_CUSTOM.
            label = "";
        }
        return label;
    }

    public static String getWebsiteLabel(int type) {
        // Unlisted website types keep "otherWeb". Only HOMEPAGE has a label of its own here, one
        // that the other label methods never return.
        String label = "otherWeb";
        if (type == Website.TYPE_HOME) {
            label = IOS_PHONE_HOME;
        } else if (type == Website.TYPE_WORK) {
            label = IOS_PHONE_WORK;
        } else if (type == Website.TYPE_HOMEPAGE) {
            label = IOS_PHONE_HOMEPAGE;
        } else if (type == Website.TYPE_OTHER) {
            label = IOS_PHONE_OTHER;
        } else if (type == Website.TYPE_CUSTOM) {
            label = "";
        }
        return label;
    }


}
