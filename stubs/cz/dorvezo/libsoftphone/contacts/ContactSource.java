// Stand-in for the maker's SIP/messaging engine: where the engine's contacts come from.
package cz.dorvezo.libsoftphone.contacts;

public enum ContactSource {
    /** Android's address book. */
    ADDRESS_BOOK
}
