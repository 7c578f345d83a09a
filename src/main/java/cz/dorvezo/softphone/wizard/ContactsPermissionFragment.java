/*
 * Requests contact-reading access as one wizard page; a grant under this request code also makes
 * the wizard activity sync address-book contacts.
 */
package cz.dorvezo.softphone.wizard;

import android.Manifest;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.contact.ContactsFragment;

/**
 * {@link WizardFragment} that asks for the {@link Manifest.permission#READ_CONTACTS} permission.
 */
public class ContactsPermissionFragment extends PermissionFragment {

    public ContactsPermissionFragment() {
        super(WelcomeWizardActivity.REQUEST_CODE_CONTACTS, Manifest.permission.READ_CONTACTS);
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_TITLE, R.string.wizard_contacts_title);
        arguments.putString(
                KEY_TEXT,
                AndroidUtil.getString(R.string.form_permissions_contacts_description));
        arguments.putInt(KEY_IMAGE, R.drawable.form_permissions_contacts);
        setArguments(arguments);
    }

    @Override
    public boolean shouldBeShown() {
        // Skips the page when the address book is disabled, even if the permission is missing;
        // otherwise the permission check decides.
        return ContactsFragment.isAddressBookEnabled() && super.shouldBeShown();
    }
}
