// Stand-in for the maker's SIP/messaging engine: the key of a contact in the engine's contact store.
package cz.dorvezo.libsoftphone.contacts;

public class ContactId {
    public final ContactSource source;
    public final String id;

    public ContactId(ContactSource source, String id) {
        this.source = source;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContactId)) {
            return false;
        }
        ContactId other = (ContactId) o;
        return source == other.source && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return source.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        return source + ":" + id;
    }
}
