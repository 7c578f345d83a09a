package cz.dorvezo.softphone.contact;

import android.support.v4.app.Fragment;

import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * The address book page. Only its setting is used so far.
 */
public class ContactsFragment extends Fragment {

    /**
     * @return whether the app uses Android's address book
     */
    public static boolean isAddressBookEnabled() {
        return SoftphoneGuiContext.instance().addressBookEnabled.get();
    }
}
