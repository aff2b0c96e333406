/*
 * Reads the email addresses stored for one contact id in the Android contacts provider.
 */
package com.prireto.sc3.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactProviderUtil {
    public static ContactProviderUtil instance;
    public Context context;
    public ContactProviderUtil(Context context)
    {
        this.context=context;
    }

    /**
     * Returns one entry per matching Email row in cursor order, including duplicates, and an empty
     * list when none match.
     */
    public List<String> queryEmailAddresses(String contactId)
    {
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        // The id is bound through a "?" placeholder rather than concatenated into the SQL.
        String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
        String[] selectionArgs = new String[] {
                contactId
        };
        List<String> emails = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

        while (cursor.moveToNext()) {
            emails.add(cursor.getString(columnIndex));
        }
        cursor.close();
        return emails;
    }
}
