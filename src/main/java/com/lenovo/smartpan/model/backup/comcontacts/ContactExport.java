/*
 * Reads one contact at a time from the Android contacts provider and collects the results as
 * ContactsBean objects. getContactInfoFromPhone resets the per-contact state, stores the contact
 * id and runs one query per data kind against ContactsContract.Data, each filtered by CONTACT_ID
 * and MIMETYPE. Single-value fields take the first matching row, while phone, email, website and
 * address rows go into per-kind lists. The caller then calls addContactList, which turns the
 * current state into a ContactsBean and appends it to mContactBeanList. initData never clears
 * mContactBeanList, so repeating the read-then-add pair for several ids builds the list that
 * getBackupList returns.
 */
package com.lenovo.smartpan.model.backup.comcontacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.ArrayList;

public class ContactExport {

    private static final String TAG = "ContactExport";

    private String namePinyin;

    /**
     * Combined extra-info list that addContactList fills in a fixed order: phones, then emails,
     * websites and addresses.
     */
    private ArrayList<ContactsBean.ContactExtraInfo> mContactExtraInfoList;

    /**
     * Contact id used as the first selection argument of every query; getContactInfoFromPhone sets
     * it before any query runs.
     */
    private String userId;

    private String userName;

    /**
     * Filled from the first matching StructuredName row by getNameInfo; nickName comes from
     * getNickName.
     */
    private String firstName,middleName,lastName,nickName;

    /**
     * Raw START_DATE string as the provider returns it; no date parsing happens here.
     */
    private String gregorianBirthday;//公历生日

    private String lunarBirthday;//阴历生日

    /**
     * Set only when the first organization row has type TYPE_CUSTOM; otherwise both stay null.
     */
    private String company,position;

    private String remark;

    /**
     * This list and the three below hold the current contact's rows of one kind; initData creates
     * them or empties them.
     */
    private ArrayList<ContactsBean.ContactExtraInfo> mPhoneList;

    private ArrayList<ContactsBean.ContactExtraInfo> mEmailList;

    private ArrayList<ContactsBean.ContactExtraInfo> mWebsiteList;
    private ArrayList<ContactsBean.ContactExtraInfo> mAddressList;
    /**
     * Grows by one bean per addContactList call across all contacts; unlike the per-contact lists
     * it is never cleared.
     */
    private ArrayList<ContactsBean> mContactBeanList = new ArrayList<>();

    /**
     * Builds one address entry per postal row by joining country, city, region and street with no
     * separator, skipping null parts. For example, country "China", city null, region "Beijing"
     * and street "Main St 1" give "ChinaBeijingMain St 1". Unlike the phone, email and website
     * readers, it keeps rows even when the address or the label is empty.
     */
    private void getAddressFields(ContentResolver contentResolver) {
        String[] projection = new String[]{
                StructuredPostal.COUNTRY,
                StructuredPostal.CITY,
                StructuredPostal.REGION,
                StructuredPostal.STREET,
                StructuredPostal.TYPE,
                StructuredPostal.LABEL
        };
        String where =
                StructuredPostal.CONTACT_ID + " = ? AND " + StructuredPostal.MIMETYPE + " = ?";
        String[] selectionargs =
                new String[]{userId, StructuredPostal.CONTENT_ITEM_TYPE};
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, where,
                selectionargs, null);
        // moveToFirst is false for an empty result, so a contact without postal rows adds nothing.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String address = "";
                // Indices 0 to 5 follow the projection order above, so reordering the projection
                // changes which column each read gets.
                String country = cursor.getString(0);
                if(country != null){
                    address = address + country;
                }
                String city = cursor.getString(1);
                if(city != null){
                    address = address + city;
                }
                String region = cursor.getString(2);
                if(region != null){
                    address = address + region;
                }
                String street = cursor.getString(3);
                if(street != null){
                    address = address + street;
                }
                // TypeUtil maps the numeric TYPE to a label; an empty result falls back to the
                // LABEL column at index 5.
                String type = TypeUtil.getAddressLabel(cursor.getInt(4));
                if (EmptyUtils.isEmpty(type)){
                    type = cursor.getString(5);
                }

                ContactsBean.ContactExtraInfo info = new ContactsBean.ContactExtraInfo(
                        ContactExtraType.CONTACT_TYPE_ADDRESS, type, address);
                mAddressList.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Looks only at the first event row and copies its START_DATE when that row's TYPE is
     * TYPE_BIRTHDAY, so a birthday stored after another event type is not picked up.
     */
    private void getDate(ContentResolver contentResolver){
        int[] types = new int[]{ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY};
        String where =
                ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Event.MIMETYPE + " = ?";
        String[] selectionArgs = new String[] {
                userId,
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
        };
        // A null projection returns every column, which is why the columns below are found by name
        // with getColumnIndex.
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, where, selectionArgs,
                null);

        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                gregorianBirthday = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
            }
        }
        cursor.close();
    }

    /**
     * Adds one email entry per row whose address (DATA) and label are both non-empty by
     * EmptyUtils. The label comes from TypeUtil.getEmailLabel and falls back to the row's LABEL
     * column when that mapping gives nothing.
     */
    private void getEmail(ContentResolver contentResolver){
        String where =
                Email.CONTACT_ID + " = ? AND " + Email.MIMETYPE + " = ?";
        String[] selectionargs =
                new String[]{userId, Email.CONTENT_ITEM_TYPE};
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, where,
                selectionargs, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int type = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                String typeGot = TypeUtil.getEmailLabel(type);

                if (EmptyUtils.isEmpty(typeGot)){
                    typeGot = cursor.getString(cursor.getColumnIndex(Email.LABEL));
                }
                String value = cursor.getString(cursor.getColumnIndex(Email.DATA));
                if (!EmptyUtils.isEmpty(value) && !EmptyUtils.isEmpty(typeGot)) {

                    ContactsBean.ContactExtraInfo info = new ContactsBean.ContactExtraInfo(
                            ContactExtraType.CONTACT_TYPE_EMAIL, typeGot, value);
                    mEmailList.add(info);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Reads only the first StructuredName row, taking DISPLAY_NAME as userName; if there is no
     * row, all four fields keep the null set by initData.
     */
    private void getNameInfo(ContentResolver contentResolver){
        // firstName holds the family name, lastName the given name
        String[] projection = new String[]{
                StructuredName.DISPLAY_NAME,
                StructuredName.FAMILY_NAME,
                StructuredName.MIDDLE_NAME,
                StructuredName.GIVEN_NAME
        };
        String where =
                StructuredName.CONTACT_ID + " = ? AND " + StructuredName.MIMETYPE + " = ?";
        String[] selectionargs =
                new String[]{userId, StructuredName.CONTENT_ITEM_TYPE};
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, where,
                selectionargs, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Indices 0 to 3 follow the projection order: display, family, middle, given.
            userName = cursor.getString(0);
            firstName = cursor.getString(1);
            middleName = cursor.getString(2);
            lastName = cursor.getString(3);
        }
        cursor.close();
    }

    /**
     * Takes Nickname.DATA from the first matching row only; with no row nickName stays null.
     */
    private void getNickName(ContentResolver resolver){
        String[] projection = new String[]{
                Nickname.DATA
        };
        String where =
                Nickname.CONTACT_ID + " = ? AND " + Nickname.MIMETYPE + " = ?";
        String[] selectionargs =
                new String[]{userId, Nickname.CONTENT_ITEM_TYPE};
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, where,
                selectionargs, null);
        if (cursor != null && cursor.moveToFirst()) {
            nickName = cursor.getString(0);
        }
        cursor.close();
    }

    /**
     * Reads only the first organization row and copies company and title only when its TYPE is
     * TYPE_CUSTOM; any other type leaves both null.
     */
    private void getOrganization(ContentResolver contentResolver){
        String where =
                Organization.CONTACT_ID + " = ? AND " + Organization.MIMETYPE + " = ?";
        String[] selectionArgs = new String[] {
                userId,
                Organization.CONTENT_ITEM_TYPE
        };
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, where, selectionArgs,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getInt(cursor.getColumnIndex(Organization.TYPE)) == Organization.TYPE_CUSTOM) {
                company = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
                position = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
            }
        }
        cursor.close();

    }

    /**
     * Adds one phone entry per row whose number and label are both non-empty. The label comes from
     * TypeUtil.getPhoneLable and falls back to the LABEL column. No sort order is passed, so
     * entries keep the order the provider returns.
     */
    private void getPhone(ContentResolver contentResolver){
        String where =
                Phone.CONTACT_ID + " = ? AND " + Phone.MIMETYPE + " = ?";
        String[] selectionargs =
                new String[]{userId, Phone.CONTENT_ITEM_TYPE};
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, where,
                selectionargs, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                String typeGot = TypeUtil.getPhoneLable(type);
                if (EmptyUtils.isEmpty(typeGot)){
                    typeGot = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                }
                String phoneNum = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

                if (!EmptyUtils.isEmpty(phoneNum) && !EmptyUtils.isEmpty(typeGot)) {
                    ContactsBean.ContactExtraInfo info = new ContactsBean.ContactExtraInfo(
                            ContactExtraType.CONTACT_TYPE_PHONE, typeGot, phoneNum);
                    mPhoneList.add(info);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * Copies the NOTE column of the first note row into remark; later note rows are ignored.
     */
    private void getRemark(ContentResolver contentResolver){
        String where =
                Note.CONTACT_ID + " = ? AND " + Note.MIMETYPE + " = ?";
        String[] selectionArgs = new String[] {
                userId,
                Note.CONTENT_ITEM_TYPE
        };
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, where, selectionArgs,
                null);

        if (cursor != null && cursor.moveToFirst()) {
            remark = cursor.getString(cursor.getColumnIndex(Note.NOTE));
        }
        cursor.close();
    }

    /**
     * Adds one website entry per row whose URL and label are both non-empty. The label comes from
     * TypeUtil.getWebsiteLabel and falls back to the LABEL column.
     */
    private void getWebsite(ContentResolver contentResolver){

        String where =
                Website.CONTACT_ID + " = ? AND " + Website.MIMETYPE + " = ?";
        String[] selectionArgs = new String[] {
                userId,
                Website.CONTENT_ITEM_TYPE
        };
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, where, selectionArgs,
                null);

        if (cursor != null && cursor.moveToFirst()) {

            do {
                int type = cursor.getInt(cursor.getColumnIndex(Website.TYPE));
                String typeGot = TypeUtil.getWebsiteLabel(type);

                if (EmptyUtils.isEmpty(typeGot)){
                    typeGot = cursor.getString(cursor.getColumnIndex(Website.LABEL));
                }

                String value = cursor.getString(cursor.getColumnIndex(Website.URL));

                if (!EmptyUtils.isEmpty(value) && !EmptyUtils.isEmpty(typeGot)){
                    ContactsBean.ContactExtraInfo info = new ContactsBean.ContactExtraInfo(
                            ContactExtraType.CONTACT_TYPE_WEBSITE, typeGot, value);
                    mWebsiteList.add(info);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


    /**
     * Clears every per-contact value so nothing from the previous contact leaks into the next one.
     * Scalars go back to null, and each list is created on first use or emptied afterwards. userId
     * and mContactBeanList are left as they are.
     */
    private void initData (){
        userName = null;
        namePinyin = null;
        firstName = null;
        middleName = null;
        lastName = null;
        nickName = null;
        gregorianBirthday = null;
        lunarBirthday = null;
        company = null;
        position = null;
        remark = null;
        if (mContactExtraInfoList == null) {
            mContactExtraInfoList = new ArrayList<>();
        } else {
            mContactExtraInfoList.clear();
        }
        if (mPhoneList == null) {
            mPhoneList = new ArrayList<>();
        } else {
            mPhoneList.clear();
        }

        if (mEmailList == null) {
            mEmailList = new ArrayList<>();
        } else {
            mEmailList.clear();
        }

        if (mWebsiteList == null) {
            mWebsiteList = new ArrayList<>();
        } else {
            mWebsiteList.clear();
        }

        if (mAddressList == null) {
            mAddressList = new ArrayList<>();
        } else {
            mAddressList.clear();
        }
    }

    /**
     * Snapshots the current fields into a ContactBaseInfo and appends the four kind lists in a
     * fixed order. For example, two phones and one email give three entries with the phones first.
     * getContactInfoFromPhone must have run at least once before this, because initData is what
     * creates the lists.
     */
    public void addContactList(){
        ContactsBean.ContactBaseInfo info = new ContactsBean.ContactBaseInfo(userName, namePinyin,
                firstName, middleName, lastName, nickName, gregorianBirthday, lunarBirthday,
                company, position, remark);

        mContactExtraInfoList.addAll(mPhoneList);
        mContactExtraInfoList.addAll(mEmailList);
        mContactExtraInfoList.addAll(mWebsiteList);
        mContactExtraInfoList.addAll(mAddressList);
        ContactsBean bean = new ContactsBean(info, mContactExtraInfoList);
        mContactBeanList.add(bean);
    }

    /**
     * Returns the accumulating list itself, so the caller also sees beans added by later
     * addContactList calls.
     */
    public ArrayList<ContactsBean> getBackupList() {
        return mContactBeanList;
    }

    /**
     * Loads one contact into the fields and lists but does not add it to the backup list;
     * addContactList does that. initData has to run before the queries because they assign fields
     * and append to lists. userId has to be set before them because each query filters on it.
     */
    public void getContactInfoFromPhone(String userId, ContentResolver contentResolver) {
        initData();
        this.userId = userId;
        getPhone(contentResolver);
        getNameInfo(contentResolver);
        getNickName(contentResolver);
        getDate(contentResolver);
        getOrganization(contentResolver);
        getRemark(contentResolver);
        getEmail(contentResolver);
        getWebsite(contentResolver);
        getAddressFields(contentResolver);
    }

}
