/*
 * Holds one backed-up contact as two parts, a single ContactBaseInfo and a list of
 * ContactExtraInfo entries, and only carries values. It does no checks of its own. The exporter
 * builds beans through the constructor, while deserialized beans may skip it, so getExtra repairs
 * a missing list on first read. Every nested field is a String and any of them may be null.
 */
package com.lenovo.smartpan.model.backup.comcontacts;

import java.util.ArrayList;
import java.util.List;

/**
 * One phone contact as it is backed up to the device (Gson, an item of the "contacts" array):
 * "info" holds the names, birthdays, company and remark, "extra" the phone numbers, e-mails,
 * websites and addresses (type one of ContactExtraType, label as the phone shows it, value).
 */
public class ContactsBean {

    /**
     * May be null; toString checks for that before reading the name.
     */
    private ContactBaseInfo info;
    /**
     * Never null after the constructor. A deserialized bean whose JSON lacks "extra" can still
     * hold null here until getExtra replaces it.
     */
    private ArrayList<ContactExtraInfo> extra;

    /**
     * A null extra gives an empty list, so callers can loop over getExtra() without a null check.
     */
    public ContactsBean(ContactBaseInfo info, List<ContactExtraInfo> extra) {
        this.info = info;
        // A copy: the exporter reuses its list for the next contact.
        this.extra = extra == null ? new ArrayList<ContactExtraInfo>() : new ArrayList<>(extra);
    }

    public ContactBaseInfo getInfo() {
        return info;
    }

    /**
     * Returns the bean's own list and not a copy, so adding to it changes this contact.
     */
    public ArrayList<ContactExtraInfo> getExtra() {
        if (extra == null) {
            extra = new ArrayList<>();
        }
        return extra;
    }

    /**
     * Prints only the name and how many extra entries there are, e.g. "ContactsBean{userName=Ann,
     * extra=3}"; the numbers, e-mails and addresses are left out.
     */
    @Override
    public String toString() {
        return "ContactsBean{" +
                "userName=" + (info == null ? null : info.getUserName()) +
                ", extra=" + getExtra().size() +
                '}';
    }

    /**
     * All eleven constructor parameters are Strings, so passing two of them in the wrong order
     * compiles without error; keep the order the same as the field list.
     */
    public static class ContactBaseInfo {
        private String userName;
        private String namePinyin;
        private String firstName;
        private String middleName;
        private String lastName;
        private String nickName;
        private String gregorianBirthday;
        private String lunarBirthday;
        private String company;
        private String position;
        private String remark;

        public ContactBaseInfo(String userName, String namePinyin, String firstName, String middleName,
                               String lastName, String nickName, String gregorianBirthday,
                               String lunarBirthday, String company, String position, String remark) {
            this.userName = userName;
            this.namePinyin = namePinyin;
            this.firstName = firstName;
            this.middleName = middleName;
            this.lastName = lastName;
            this.nickName = nickName;
            this.gregorianBirthday = gregorianBirthday;
            this.lunarBirthday = lunarBirthday;
            this.company = company;
            this.position = position;
            this.remark = remark;
        }

        public String getUserName() {
            return userName;
        }

        public String getNamePinyin() {
            return namePinyin;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getMiddleName() {
            return middleName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getNickName() {
            return nickName;
        }

        public String getGregorianBirthday() {
            return gregorianBirthday;
        }

        public String getLunarBirthday() {
            return lunarBirthday;
        }

        public String getCompany() {
            return company;
        }

        public String getPosition() {
            return position;
        }

        public String getRemark() {
            return remark;
        }
    }

    /**
     * One labelled value of a contact, such as a single phone number or address; a contact has one
     * entry per value.
     */
    public static class ContactExtraInfo {
        private String type;
        private String label;
        private String value;

        public ContactExtraInfo(String type, String label, String value) {
            this.type = type;
            this.label = label;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
