package cz.dorvezo.softphone.contact;

import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * A contact as the screens show it: a saved one read from the engine's record, or a fake one made
 * up for a number that has no saved contact.
 */
public class Contact {

	/**
	 * A phone of the contact: the number as shown and the uri to call.
	 */
	public static class Entry {
		public String uri;
		public String cUri;


		Entry(String pUri) {
			uri = pUri;
			cUri = pUri;
		}
	}


	private ContactId mContactId;
	private String mDisplayName;
	private String mPhone;
	private String mPhotoPath;


	private Contact() {
	}


	/**
	 * Reads an engine contact record ("id", "displayName", "phone", "photo").
	 */
	public Contact(Json.Dict pDict) {
		mContactId = (ContactId) pDict.get("id");
		mDisplayName = pDict.getString("displayName");
		mPhone = pDict.getString("phone");
		mPhotoPath = pDict.getString("photo");
	}


	/**
	 * A contact made of a name and a uri. Without a contact id it is fake (not in the address book).
	 */
	public static Contact create(ContactId pContactId, String pName, String pUri) {
		Contact contact = new Contact();
		contact.mContactId = pContactId;
		contact.mDisplayName = pName;
		contact.mPhone = pUri;
		return contact;
	}


	public boolean isFake() {
		return mContactId == null;
	}


	public String getDisplayName() {
		return mDisplayName;
	}


	public String getLargePhotoPath() {
		return mPhotoPath;
	}


	public ContactId getContactId() {
		return mContactId;
	}


	public Entry getFirstPhone() {
		if (TextUtils.isEmpty(mPhone)) {
			return null;
		}
		return new Entry(mPhone);
	}
}
