/*
 * String tags that mark the kind of each ContactsBean.ContactExtraInfo; ContactExport passes one
 * as the first constructor argument for every phone, email, website and address entry it builds.
 */
package com.lenovo.smartpan.model.backup.comcontacts;

public class ContactExtraType {

    public static final String CONTACT_TYPE_PHONE = "phone";
    public static final String CONTACT_TYPE_EMAIL = "email";
    public static final String CONTACT_TYPE_WEBSITE = "website";
    public static final String CONTACT_TYPE_ADDRESS = "address";
}
