package com.lenovo.smartpan.model.backup.CommonContacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.lenovo.smartpan.utils.EmptyUtils;

/**
 * Writes a ContactsBean into the system contacts provider as a new raw contact, with one data row
 * per field.
 */
public class ContactImport {

    private static final String TAG = "ContactImport";


    private ContentResolver cResolver;
    private Cursor cursor;

    private ContactsBean mContactBean;
    private String mContactId;



    /**
     * An empty raw contact is inserted first. Its id becomes mContactId, which every data row
     * built afterwards refers to, so setId must run before any of the CV builders.
     */
    private void initInsert() {
        Log.i("Insert Contact","insert new contact");
        ContentValues initpeopleValues = new ContentValues();
        setId(ContentUris.parseId(cResolver.insert(RawContacts.CONTENT_URI, initpeopleValues))+"");
        insertPeopleValue(cResolver, Data.CONTENT_URI, getPeopleCV());
        for (ContactsBean.ContactExtraInfo info : mContactBean.getExtra()) {
            // These strings match the ContactExtraType constants. Entries of any other type are
            // skipped.
            if (info.getType().equals("phone")) {
                insertPeopleValue(cResolver, Data.CONTENT_URI, getPhoneCV(info));
            } else if (info.getType().equals("email")) {
                insertPeopleValue(cResolver, Data.CONTENT_URI, getEmailCV(info));
            } else if (info.getType().equals("website")) {
                insertPeopleValue(cResolver, Data.CONTENT_URI, getWebsiteCV(info));
            } else if (info.getType().equals("address")) {
                insertPeopleValue(cResolver, Data.CONTENT_URI, getAddressCV(info));
            }


        }
        Log.i("Insert Contact","insert org");
        // getOrgnizeCV returns null when company and position are both empty, and
        // insertPeopleValue then skips the insert.
        insertPeopleValue(cResolver, Data.CONTENT_URI, getOrgnizeCV());
        if (!EmptyUtils.isEmpty(mContactBean.getInfo().getGregorianBirthday())) {
            Log.i("Insert Contact","insert birthday "+mContactBean.getInfo().getGregorianBirthday());
            insertPeopleValue(cResolver, Data.CONTENT_URI, getDateCV());
        }
        if(!EmptyUtils.isEmpty(mContactBean.getInfo().getNickName())){
            Log.i("Insert Contact","insert nickname "+mContactBean.getInfo().getNickName());
            insertPeopleValue(cResolver, Data.CONTENT_URI, getNicknameCV());
        }
        if (!EmptyUtils.isEmpty(mContactBean.getInfo().getRemark())) {
            Log.i("Insert Contact","insert note "+mContactBean.getInfo().getRemark());
            insertPeopleValue(cResolver, Data.CONTENT_URI, getNotesCV(mContactBean.getInfo()));
        }
    }
    /**
     * A null value set means nothing to write and returns null. Otherwise the URI of the new row
     * is returned.
     */
    private Uri insertPeopleValue(ContentResolver cResolver, Uri uri, ContentValues peopleData) {
        if (peopleData != null) {
            return cResolver.insert(uri, peopleData);
        }
        return null;
    }

    /**
     * Finds phone rows whose display name equals the name, then runs initInsert once for each
     * phone entry whose number is not among them. A bean with no phone entries inserts nothing.
     */
    public void addContact (Context context, ContactsBean mContactBean) {

        this.mContactBean = mContactBean;
        String name = this.mContactBean.getInfo().getUserName();

        // Without a user name, the last phone number is used as display name
        if (EmptyUtils.isEmpty(name)) {
            for (ContactsBean.ContactExtraInfo info : this.mContactBean.getExtra()) {
                if (info.getType().equals("phone")) {
                    name = info.getValue();
                }
            }
        }
        cResolver = context.getContentResolver();



        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // The display name must match exactly, and only phone rows are considered.
        String where =
                ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?";
        String[] selectionArgs = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                name
        };
        cursor = cResolver.query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, null);

        for (ContactsBean.ContactExtraInfo info : this.mContactBean.getExtra()) {
            if (info.getType().equals("phone")) {
                boolean hasPhone = false;
                // moveToFirst rewinds the cursor for each phone entry, so every entry is checked
                // against all matched rows.
                if (cursor != null && cursor.moveToFirst()){
                    Log.i("people display name is ",cursor.getString(0));
                    do {
                        // Numbers are compared as exact strings, so numbers formatted differently
                        // count as different.
                        if (info.getValue().equals(cursor.getString(2))) {
                            hasPhone = true;
                            break;
                        }
                    } while (cursor.moveToNext());

                }
                if(!hasPhone){
                    initInsert();
                }
            }
        }
        cursor.close();
    }
    //拼接地址

    public ContentValues getAddressCV(ContactsBean.ContactExtraInfo info) {
        ContentValues ContentValues = new ContentValues();
        ContentValues.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        ContentValues.put(StructuredPostal.RAW_CONTACT_ID, mContactId);
        ContentValues.put(StructuredPostal.TYPE, TypeUtil.getAddressType(info.getLabel()));
        // LABEL is written only for TYPE_CUSTOM. Built-in types carry their meaning in TYPE alone.
        if (TypeUtil.getAddressType(info.getLabel()) == StructuredPostal.TYPE_CUSTOM)
            ContentValues.put(StructuredPostal.LABEL, info.getLabel());
        // The whole joined address string goes into STREET after formatAddress, because export
        // concatenated the parts without separators.
        ContentValues.put(StructuredPostal.STREET, TypeUtil.formatAddress(info.getValue()));
        Log.i("Insert Contact","insert address "+info.getValue());
        return ContentValues;
    }

    //拼接生日
    public ContentValues getDateCV() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        contentValues.put(Event.RAW_CONTACT_ID, mContactId);
        contentValues.put(Event.TYPE, Event.TYPE_BIRTHDAY);
        // The date string is written exactly as it was exported from START_DATE.
        contentValues.put(Event.START_DATE, mContactBean.getInfo().getGregorianBirthday());
        return contentValues;
    }

    //拼接邮箱
    public ContentValues getEmailCV(ContactsBean.ContactExtraInfo info) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        contentValues.put(Email.RAW_CONTACT_ID, mContactId);
        contentValues.put(Email.DATA1, info.getValue());
        int mailType = TypeUtil.getEmailType(info.getLabel());
        contentValues.put(Email.TYPE, mailType);
        if (mailType == Email.TYPE_CUSTOM) {
            contentValues.put(Email.LABEL, info.getLabel());
        }
        Log.i("Insert Contact","insert email "+info.getValue());
        return contentValues;
    }

    /**
     * Valid only after setId was given a numeric string. Long.parseLong throws
     * NumberFormatException otherwise, including for null.
     */
    public long getId() {
        return Long.parseLong(mContactId);
    }

    //拼接昵称

    public ContentValues getNicknameCV() {
        ContentValues cv = new ContentValues();

        cv.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
        cv.put(Nickname.RAW_CONTACT_ID, mContactId);
        cv.put(Nickname.NAME, mContactBean.getInfo().getNickName());
        return cv;
    }

    //拼接备注

    public ContentValues getNotesCV(ContactsBean.ContactBaseInfo bean) {
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
        cv.put(Note.RAW_CONTACT_ID, mContactId);
        cv.put(Note.NOTE, bean.getRemark());
        return cv;
    }

    //公司

    public ContentValues getOrgnizeCV() {

        if (EmptyUtils.isEmpty(mContactBean.getInfo().getCompany()) && EmptyUtils.isEmpty(mContactBean.getInfo().getPosition())) {
            return null;
        }
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        cv.put(Organization.RAW_CONTACT_ID, mContactId);
        cv.put(Organization.COMPANY, mContactBean.getInfo().getCompany());
        cv.put(Organization.TITLE, mContactBean.getInfo().getPosition());
        // TYPE_CUSTOM is the only organization type ContactExport reads back.
        cv.put(Organization.TYPE, Organization.TYPE_CUSTOM);
        return cv;
    }


    //拼接姓名
    public ContentValues getPeopleCV() {
        ContentValues peopleData = new ContentValues();
        peopleData.put(Data.RAW_CONTACT_ID, mContactId);

        peopleData.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

        // firstName holds the family name, lastName the given name
        if (mContactBean.getInfo().getFirstName() != null)
            peopleData.put(StructuredName.FAMILY_NAME, mContactBean.getInfo().getFirstName());
        if (mContactBean.getInfo().getMiddleName() != null)
            peopleData.put(StructuredName.MIDDLE_NAME, mContactBean.getInfo().getMiddleName());
        if (mContactBean.getInfo().getLastName() != null)
            peopleData.put(StructuredName.GIVEN_NAME, mContactBean.getInfo().getLastName());

        Log.i("peopleData.displayName",mContactBean.getInfo().getUserName());
        // This is the bean's own user name, not the phone-number fallback computed in addContact.
        peopleData.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mContactBean.getInfo().getUserName());
        return peopleData;
    }


    //拼接手机

    public ContentValues getPhoneCV(ContactsBean.ContactExtraInfo info) {
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        cv.put(Phone.RAW_CONTACT_ID, mContactId);
        cv.put(Phone.NUMBER, info.getValue());
        int phoneType = TypeUtil.getPhoneType(info.getLabel());
        // As with addresses, the custom label is stored only for TYPE_CUSTOM.
        if (phoneType == Phone.TYPE_CUSTOM)
            cv.put(Phone.LABEL, info.getLabel());
        cv.put(Phone.TYPE, phoneType);
        Log.i("Insert Contact","insert phone "+info.getValue());
        return cv;
    }

    //拼接网址
    public ContentValues getWebsiteCV(ContactsBean.ContactExtraInfo info) {
        ContentValues cv = new ContentValues();
        cv.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
        // Email.RAW_CONTACT_ID names the same raw_contact_id column shared by all data rows.
        cv.put(Email.RAW_CONTACT_ID, mContactId);
        cv.put(Website.URL, info.getValue());
        cv.put(Website.TYPE, TypeUtil.getWebsiteType(info.getLabel()));
        if (TypeUtil.getWebsiteType(info.getLabel()) == Website.TYPE_CUSTOM)
            cv.put(Website.LABEL, info.getLabel());
        Log.i("Insert Contact","insert website "+info.getValue());
        return cv;
    }


    public void setId(String mContactId) {
        this.mContactId = mContactId;
    }


}
