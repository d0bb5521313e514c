/*
 * Reads e-mail addresses from the device contacts and runs the system e-mail picker, reporting the
 * pick to native code. showContactPicker stores the native callback handle and launches the picker
 * with request code 1004; contactsComplete expects that result, clears the stored handle and
 * passes the chosen address, or null, to Game.contactPickerComplete through
 * BaseActivity.executeCallback.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class Contacts {
	public Contacts(BaseActivity activity) {
		super();
		_Activity = activity;
	}
	
	/**
	 * Runs one e-mail query per contact, adding addresses in contact order; null addresses are
	 * skipped, while duplicates across contacts are kept.
	 */
	public ArrayList<String> getAllContactEmails() {
		ArrayList<String> emails = new ArrayList<String>();
		
		ContentResolver cr = _Activity.getContentResolver();
		
		// Needs contacts read permission; a null cursor here would throw.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
		        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
		        // The contact id is bound as a selection argument rather than concatenated into
		        // the query.
		        Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                while (emailCursor.moveToNext()) 
                {
                    String emailId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    if (emailId!=null)
                    {
                        emails.add(emailId);
                    }
                }
                emailCursor.close();
			}
		}
		cur.close();
		
		return emails;
	}

	
	/**
	 * The native call is wrapped in a Runnable and handed to BaseActivity.executeCallback rather
	 * than invoked here.
	 */
	protected void handleCallback(final long callback, final String email) {
		_Activity.executeCallback(new Runnable() {
			public void run() {
				 Game.contactPickerComplete(callback, email);
			}
		});
	}
	
	public void showContactPicker(long tag) {
		// Only one pick can be pending: a second call before completion overwrites the first
		// handle, and that callback never fires.
		_Callback = tag;
	    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
    	 _Activity.startActivityForResult(contactPickerIntent, 1004);
	}
	
	public void contactsComplete(int requestCode, int resultCode, Intent data) {
		long callback = _Callback;
		// The handle is cleared before reporting, so a repeated result delivers 0 rather than
		// firing the same callback twice.
		_Callback = 0;
		
		// A cancelled or failed pick reports null to the stored callback.
		if (resultCode != Activity.RESULT_OK) {
			handleCallback(callback, null);
			return;
		}

		Cursor cursor = null;
		String email = null;
		try {
			Uri result = data.getData();
			cursor = _Activity.getContentResolver().query(result, null, null, null, null);
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				email = cursor.getString(columnIndex);
			}
		} 
		catch (Exception exception) {
			exception.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
			
			// Kept in finally so the callback fires even when the data is null or the query
			// throws, reporting a null address in those cases.
			handleCallback(callback, email);
		}
	}
	
	BaseActivity _Activity;
	long _Callback;
}
