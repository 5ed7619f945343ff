/*
 * Shows every contact's display name in a list backed by a contacts-provider cursor. A tap writes
 * the intent's data string into that contact's custom ringtone column, names the contact in a
 * toast and finishes with RESULT_OK. The caller must put the sound's content URI in the intent
 * data before starting this activity.
 */
package com.rendanix.funnyringtones;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the device's contacts by name. Tapping one makes the sound in the intent's data that
 * contact's ringtone, then returns RESULT_OK to MusicPlayer.
 */
public class ChooseContactActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // SimpleCursorAdapter requires the _id column, and it becomes the id passed to
        // onItemClick; DISPLAY_NAME is column 1, which the toast reads back.
        Cursor contacts = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, contacts,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, getIntent().getDataString());
        // Matching on _id changes only the tapped contact; with contacts of ids 1 and 2, tapping
        // the second row updates only row 2.
        getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(id)});
        Cursor contact = (Cursor) parent.getItemAtPosition(position);
        Toast.makeText(this, "Ringtone set for " + contact.getString(1), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }
}
