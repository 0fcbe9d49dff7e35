/*
 * Stand-in for MultiContactPicker's com.wafflecopter.multicontactpicker.MultiContactPicker
 * (com.github.broakenmedia:MultiContactPicker), which is not served. Builder.showPickerForResult
 * hands on to the system contact picker (ACTION_PICK on ContactsContract.Contacts), which picks
 * one contact; the look options (colours, scrollbar, title, loading type) belong to the library's
 * own list screen and have nothing to act on there. obtainResult reads the picked contact's phone
 * numbers from the contacts provider, through the application the Builder was made in (the call
 * is given no context). Only the members the app calls.
 */
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class MultiContactPicker {

    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int LOAD_ASYNC = 1;

    private static Context appContext;

    public static List<ContactResult> obtainResult(Intent data) {
        List<ContactResult> results = new ArrayList<>();
        Uri contact = data == null ? null : data.getData();
        if (contact == null || appContext == null) {
            return results;
        }
        String id = null;
        Cursor cursor = appContext.getContentResolver().query(contact,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
            cursor.close();
        }
        if (id == null) {
            return results;
        }
        List<String> numbers = new ArrayList<>();
        cursor = appContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
            cursor.close();
        }
        results.add(new ContactResult(numbers));
        return results;
    }

    public static class Builder {

        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
            appContext = activity.getApplicationContext();
        }

        public Builder hideScrollbar(boolean hide) {
            return this;
        }

        public Builder showTrack(boolean show) {
            return this;
        }

        public Builder searchIconColor(int color) {
            return this;
        }

        public Builder setChoiceMode(int choiceMode) {
            return this;
        }

        public Builder handleColor(int color) {
            return this;
        }

        public Builder bubbleColor(int color) {
            return this;
        }

        public Builder bubbleTextColor(int color) {
            return this;
        }

        public Builder setTitleText(String title) {
            return this;
        }

        public Builder setLoadingType(int loadingType) {
            return this;
        }

        public Builder limitToColumn(LimitColumn column) {
            return this;
        }

        public void showPickerForResult(int requestCode) {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                    requestCode);
        }
    }
}
