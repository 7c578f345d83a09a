// Stand-in for the maker's SIP/messaging engine: a participant of a stream as shown by the app.
package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.contacts.ContactId;

public class StreamParty {
    public String currentTransportUri;
    /** The saved contact's name, or null. */
    public String displayName;
    /** The saved contact, or null. */
    public ContactId contactId;
    /** The saved contact's phone label (e.g. "Mobile"), or null. */
    public String contactLabel;
    /** The quick-dial item of this party, or null (this stand-in sets none). */
    public String quickDialRecordId;

    @Override
    public boolean equals(Object o) {
        return o instanceof StreamParty && String.valueOf(currentTransportUri).equals(String.valueOf(((StreamParty) o).currentTransportUri));
    }

    @Override
    public int hashCode() {
        return String.valueOf(currentTransportUri).hashCode();
    }
}
