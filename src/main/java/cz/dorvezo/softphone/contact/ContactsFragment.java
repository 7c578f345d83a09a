package cz.dorvezo.softphone.contact;

import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * The address book page. Only its setting is used so far.
 */
public class ContactsFragment {

    /**
     * @return whether the app uses Android's address book
     */
    public static boolean isAddressBookEnabled() {
        return SoftphoneGuiContext.instance().addressBookEnabled.get();
    }
}
