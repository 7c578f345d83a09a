// Stand-in for the maker's SIP/messaging engine: the peer of an event, matched against the contact store.
package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * The contact is looked up each time, so a contact saved or synced later names earlier events too.
 */
public class RemoteUser {
    private final String mUri;
    private final String mQuickDialRecordId;

    public RemoteUser(String uri) {
        this(uri, null);
    }

    public RemoteUser(String uri, String quickDialRecordId) {
        mUri = uri;
        mQuickDialRecordId = quickDialRecordId;
    }

    public String getTransportUri() {
        return mUri;
    }

    /** The saved contact with this number, or null. */
    public ContactId getContactId() {
        return Instance.Contacts.find(mUri);
    }

    /** The saved contact's name, or null when the number is not saved. */
    public String getDisplayName() {
        Json.Dict contact = contact();
        return contact == null ? null : contact.getString("displayName");
    }

    public StreamParty toStreamParty() {
        StreamParty party = new StreamParty();
        party.currentTransportUri = mUri;
        party.quickDialRecordId = mQuickDialRecordId;
        Json.Dict contact = contact();
        if (contact != null) {
            party.contactId = (ContactId) contact.get("id");
            party.displayName = contact.getString("displayName");
            party.contactLabel = contact.getString("label");
        }
        return party;
    }

    private Json.Dict contact() {
        ContactId id = getContactId();
        return id == null ? null : Instance.Contacts.get(id);
    }
}
