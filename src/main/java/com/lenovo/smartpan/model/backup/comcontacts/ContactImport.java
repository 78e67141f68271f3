package com.lenovo.smartpan.model.backup.comcontacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.ArrayList;

/**
 * Imports one ContactsBean at a time into the Android contacts provider. The bean, resolver,
 * cursor, raw contact id and extras list are instance fields shared between calls, so one instance
 * must not run two imports at once.
 */
public class ContactImport {
    private ContactsBean mContactBean;
    private String mContactId;
    private ContentResolver cResolver;
    private Cursor cursor;
    private ArrayList<ContactsBean.ContactExtraInfo> extraInfos = new ArrayList<>();
    private static final String TAG = "ContactImport";

    public void addContact(Context mContext, ContactsBean contactsBean) {
        mContactBean = contactsBean;
        String username = mContactBean.getInfo().getUserName();
        Log.d(TAG, "addContact: username is " + username);
        String lastName = mContactBean.getInfo().getLastName();
        // The list is reused across calls. Without clearing it, the previous contact's entries
        // would be inserted under this one.
        extraInfos.clear();
        // With no extra entries, duplicates are checked by name alone. The loop below then has
        // nothing to iterate.
        if (mContactBean.getExtra().size() == 0) {
            addEmptyContact(mContext);
        } else if (mContactBean.getExtra().size() > 20) {
            extraInfos.addAll(mContactBean.getExtra().subList(0, 20));
            FL.d(TAG, username + " extraInfos size is " + extraInfos.size());
        } else {
            extraInfos.addAll(mContactBean.getExtra());
        }

        // Only "phone" entries trigger the duplicate check and the insert. The check and the full
        // insert run once for each phone entry that finds no match. A bean whose extras hold no
        // phone entry inserts nothing.
        for (ContactsBean.ContactExtraInfo extraInfo : extraInfos) {
            if (extraInfo.getType().equals("phone")) {
                String mobilePhone = extraInfo.getValue();
                cResolver = mContext.getContentResolver();
                // Finds phone data rows whose NUMBER equals the backed-up text exactly. The same
                // number written with different spacing or punctuation does not match.
                cursor = cResolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.DISPLAY_NAME,
                                ContactsContract.Data.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,},
                        Data.MIMETYPE + "= ? AND "
                                + Phone.NUMBER + " = ?",
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                mobilePhone},
                        null);
                boolean isContactExit = false;
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    // A row counts as the same contact if its display name equals the user name
                    // exactly. It also counts if lastName is non-empty and appears anywhere in
                    // that display name.
                    if (username.equals(name) || (!EmptyUtils.isEmpty(lastName) && name.contains(lastName))) {
                        isContactExit = true;
                        break;
                    }
                }

                if (!isContactExit) {
                    initInsert();
                }
                cursor.close();
            }
        }
    }

    public void addEmptyContact(Context mContext) {
        String username = mContactBean.getInfo().getUserName();
        cResolver = mContext.getContentResolver();
        // Scans all data rows for a display name matching the user name
        cursor = cResolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                },
                null,
                null,
                null);
        boolean isContactExit = false;

        // A null or empty cursor counts as "no match", so the contact is inserted.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String name = cursor.getString(0);
                // This comparison ignores case, unlike the exact match used in addContact.
                if (name.equalsIgnoreCase(username)) {
                    isContactExit = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        if (!isContactExit) {
            initInsert();
        }
    }

    /**
     * Inserts an empty raw contact first because every data row needs its id as RAW_CONTACT_ID.
     * The get*CV builders read mContactId, so they must run after setId.
     */
    private void initInsert() {
        Log.i("Insert Contact", "insert new contact");
        ContentValues values = new ContentValues();
        Uri rawContactUri = cResolver.insert(RawContacts.CONTENT_URI, values);
        // parseId reads the trailing numeric path segment of the returned URI. The id is kept as a
        // String and parsed back by getId.
        this.setId(ContentUris.parseId(rawContactUri) + "");
        insertPeopleValue(cResolver, ContactsContract.Data.CONTENT_URI,
                this.getPeopleCV());
        // Entry types other than phone, email, website and address are skipped.
        for (ContactsBean.ContactExtraInfo extraInfo : extraInfos) {

            if (extraInfo.getType().equals("phone")) {
                insertPeopleValue(cResolver, ContactsContract.Data.CONTENT_URI,
                        this.getPhoneCV(extraInfo));
            } else if (extraInfo.getType().equals("email")) {
                insertPeopleValue(cResolver, ContactsContract.Data.CONTENT_URI,
                        this.getEmailCV(extraInfo));
            } else if (extraInfo.getType().equals("website")) {
                insertPeopleValue(cResolver, ContactsContract.Data.CONTENT_URI,
                        this.getWebsiteCV(extraInfo));
            } else if (extraInfo.getType().equals("address")) {
                insertPeopleValue(cResolver, ContactsContract.Data.CONTENT_URI,
                        this.getAddressCV(extraInfo));
            }
        }

        // This is null when both company and position are empty. insertPeopleValue then inserts
        // nothing.
        ContentValues orgnizeCV = getOrgnizeCV();
        Log.i("Insert Contact", "insert org");
        insertPeopleValue(cResolver, ContactsContract.Data.CONTENT_URI, orgnizeCV);

        // The row is always built but inserted only when the birthday is non-empty. The nickname
        // and note rows below follow the same rule.
        ContentValues dateCV = getDateCV();
        if (!EmptyUtils.isEmpty(mContactBean.getInfo().getGregorianBirthday())) {
            Log.i("Insert Contact", "insert birthday " + mContactBean.getInfo().getGregorianBirthday());
            insertPeopleValue(cResolver, ContactsContract.Data.CONTENT_URI, dateCV);
        }

        ContentValues nickNameCV = getNicknameCV();
        if (!EmptyUtils.isEmpty(mContactBean.getInfo().getNickName())) {
            Log.i("Insert Contact", "insert nickname " + mContactBean.getInfo().getNickName());
            insertPeopleValue(cResolver, ContactsContract.Data.CONTENT_URI, nickNameCV);
        }

        ContentValues notesCV = getNotesCV(mContactBean.getInfo());
        if (!EmptyUtils.isEmpty(mContactBean.getInfo().getRemark())) {
            Log.i("Insert Contact", "insert note " + mContactBean.getInfo().getRemark());
            insertPeopleValue(cResolver, ContactsContract.Data.CONTENT_URI, notesCV);
        }

    }

    /**
     * A null cv is skipped and returns null, so callers may pass optional rows straight through.
     */
    private Uri insertPeopleValue(ContentResolver cResolver, Uri uri,
                                  ContentValues cv) {
        if (cv != null) {
            return cResolver.insert(uri, cv);
        }
        return null;
    }

    public void setId(String id) {
        this.mContactId = id;
    }

    /**
     * Throws NumberFormatException if setId has not been called, because parseLong receives null.
     */
    public long getId() {
        return Long.parseLong(mContactId);
    }

    /**
     * Name parts that are null are left out. DISPLAY_NAME is always put, even when the user name
     * is null. FirstName goes to FAMILY_NAME and lastName goes to GIVEN_NAME.
     */
    public ContentValues getPeopleCV() {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, mContactId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        if (mContactBean.getInfo().getFirstName() != null) {
            values.put(StructuredName.FAMILY_NAME, mContactBean.getInfo().getFirstName());
        }
        if (mContactBean.getInfo().getMiddleName() != null) {
            values.put(StructuredName.MIDDLE_NAME, mContactBean.getInfo().getMiddleName());
        }
        if (mContactBean.getInfo().getLastName() != null) {
            values.put(StructuredName.GIVEN_NAME, mContactBean.getInfo().getLastName());

        }
        Log.i("peopleData.displayName", mContactBean.getInfo().getUserName());
        values.put(StructuredName.DISPLAY_NAME, mContactBean.getInfo().getUserName());

        return values;
    }

    public ContentValues getPhoneCV(ContactsBean.ContactExtraInfo extraInfo) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.RAW_CONTACT_ID, mContactId);
        values.put(Phone.NUMBER, extraInfo.getValue());
        // When the label is unrecognised, the type is TYPE_CUSTOM (0) and the label text is stored
        // as well. For example, the label "Car" gives TYPE 0 and LABEL "Car".
        int phoneType = TypeUtil.getPhoneType(extraInfo.getLabel());
        if (phoneType == 0) {
            values.put(Phone.LABEL, extraInfo.getLabel());
        }
        values.put(Phone.TYPE, phoneType);
        Log.i("Insert Contact", "insert phone " + extraInfo.getValue());
        return values;
    }

    public ContentValues getEmailCV(ContactsBean.ContactExtraInfo extraInfo) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.RAW_CONTACT_ID, mContactId);
        values.put(Email.DATA, extraInfo.getValue());
        int emailType = TypeUtil.getEmailType(extraInfo.getLabel());
        values.put(Email.TYPE, emailType);
        if (emailType == 0) {
            values.put(Email.LABEL, extraInfo.getLabel());
        }
        Log.i("Insert Contact", "insert email " + extraInfo.getValue());
        return values;
    }

    public ContentValues getWebsiteCV(ContactsBean.ContactExtraInfo extraInfo) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
        values.put(Website.RAW_CONTACT_ID, mContactId);
        values.put(Website.URL, extraInfo.getValue());

        values.put(Website.TYPE, TypeUtil.getWebsiteType(extraInfo.getLabel()));
        if (TypeUtil.getWebsiteType(extraInfo.getLabel()) == 0) {
            values.put(Website.LABEL, extraInfo.getLabel());
        }
        Log.i("Insert Contact", "insert website " + extraInfo.getValue());
        return values;
    }

    public ContentValues getAddressCV(ContactsBean.ContactExtraInfo extraInfo) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(StructuredPostal.RAW_CONTACT_ID, mContactId);
        values.put(StructuredPostal.TYPE, TypeUtil.getAddressType(extraInfo.getLabel()));
        // A custom label is stored as text alongside the custom type
        if (TypeUtil.getAddressType(extraInfo.getLabel()) == 0) {
            values.put(StructuredPostal.LABEL, extraInfo.getLabel());
        }
        // The value is stored whole in STREET after the separator is removed. It is not split into
        // city, region or postcode.
        values.put(StructuredPostal.STREET,
                TypeUtil.formatAddress(extraInfo.getValue()));
        Log.i("Insert Contact", "insert address " + extraInfo.getValue());
        return values;
    }

    public ContentValues getNotesCV(ContactsBean.ContactBaseInfo info) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, mContactId);
        values.put(ContactsContract.CommonDataKinds.Note.NOTE, info.getRemark());
        return values;
    }

    public ContentValues getOrgnizeCV() {
        // Returns null when there is no company or title to store. The row uses TYPE_CUSTOM
        // without a LABEL.
        if (EmptyUtils.isEmpty(mContactBean.getInfo().getCompany()) && EmptyUtils.isEmpty(mContactBean.getInfo().getPosition())) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.RAW_CONTACT_ID, mContactId);
        values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, mContactBean.getInfo().getCompany());
        values.put(ContactsContract.CommonDataKinds.Organization.TITLE, mContactBean.getInfo().getPosition());
        values.put(ContactsContract.CommonDataKinds.Organization.TYPE,
                ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM);
        return values;
    }

    public ContentValues getDateCV() {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.RAW_CONTACT_ID, mContactId);
        values.put(ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        // The birthday string is stored as given, with no date reformatting.
        values.put(ContactsContract.CommonDataKinds.Event.START_DATE, mContactBean.getInfo().getGregorianBirthday());
        return values;
    }

    public ContentValues getNicknameCV() {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, mContactId);
        values.put(ContactsContract.CommonDataKinds.Nickname.NAME, mContactBean.getInfo().getNickName());
        return values;
    }

}
