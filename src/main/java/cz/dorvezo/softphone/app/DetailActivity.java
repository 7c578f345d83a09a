/*
 * Base screen for the detail of one contact or quick-dial entry. onCreate asks the subclass for a
 * DetailInfo, closing with a toast when it gets none, then builds the toolbar, header colour,
 * menu, header view and a RecyclerView fed by the subclass's adapter. DetailInfo hides where the
 * avatar comes from: ContactDetailInfo reads contact photos and QuickdialDetailInfo reads the
 * quick-dial item's file. The header colour and the default avatar both derive from the hash of
 * getDetailUri, so the same entry keeps the same colour between openings. mDetailInfo must be set
 * before the header, colour and menu helpers run, because they all read it.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Units;

import java.io.File;
import java.util.Random;

/**
 * The base class for data detail activities.
 */
public abstract class DetailActivity extends SoftphoneActivity implements Toolbar.OnMenuItemClickListener {

	private static final Log LOG = new Log(DetailActivity.class);
	private static final int BACK_ICON = R.drawable.ic_arrow_back_24dp;

	private Toolbar mToolbar;
	private LayoutInflater mInflater;
	private DetailInfo mDetailInfo; //The information DetailActivity is showing
	/**
	 * Set by calculateHeaderColor during onCreate and used as the toolbar background.
	 */
	private int mHeaderColor;
	public static final int MENU_EDIT = 0;
	public static final int MENU_DELETE = 1;
	public static final int MENU_ADD = 2;
	public static final int MENU_INVITE = 3;

	public static final int REQUEST_EDIT = 1001;
	public static final int REQUEST_ADD = 1002;


	/**
	 * Created by the subclass's createAdapter in onCreate; it receives the header layout as its
	 * first view.
	 */
	DetailActivityAdapter mAdapter;


	public DetailInfo getDetailInfo() {
		return mDetailInfo;
	}


	public int getHeaderColor() {
		return mHeaderColor;
	}


	public Toolbar getToolbar() {
		return mToolbar;
	}


	public DetailActivityAdapter getAdapter() {
		return mAdapter;
	}


	public LayoutInflater getInflater() {
		return mInflater;
	}


	/**
	 * Inner class, so its methods reach the activity's resources and mDetailInfo field.
	 */
	public abstract class DetailInfo {

		private Contact mContact;


		public Contact getContact() {
			return mContact;
		}


		public DetailInfo(@NonNull Contact pContact) {
			mContact = pContact;
		}


		public String getDisplayName() {
			return mContact.getDisplayName();
		}


		public abstract boolean hasAvatar();
		public abstract Pair<Integer, Integer> getAvatarSize();
		public abstract Bitmap getAvatarBitmap();


		/**
		 * A large photo, wider than the screen and taller than the header avatar height, becomes a
		 * plain BitmapDrawable; a smaller one is wrapped by ContactDrawable; with no avatar or no
		 * known size the default drawable is used. For example, with a 1080 px screen, a 2000x1500
		 * photo stays a bitmap while an 800x800 one is wrapped.
		 */
		public Drawable getPhotoDrawable() {

			if (hasAvatar()) {
				Pair<Integer, Integer> imageSize = getAvatarSize();

				if (imageSize != null) {
					Bitmap photoBitmap = getAvatarBitmap();
					// Both dimensions must exceed their limits; a photo only wider than the screen
					// is still wrapped.
					if (imageSize.first > AndroidUtil.getScreenWidth() && imageSize.second > AndroidUtil.getDimension(R.dimen.detail_activity_avatar_height)) {
						return new BitmapDrawable(getResources(), photoBitmap);
					} else {
						return ContactDrawable.getImageForContact(getResources(), photoBitmap);
					}
				}
			}

			return getDefaultPhotoDrawable();
		}


		private Drawable getDefaultPhotoDrawable() {
			// Quick-dial entries are marked as fake for the default image.
			boolean isFake = this instanceof QuickdialDetailInfo;
			// This reads the activity's mDetailInfo rather than this instance, so it relies on
			// that field already being assigned.
			ContactId contactId = mDetailInfo.getContact().getContactId();
			// Coloured from the same address as the header, so it stays the same between openings.
			return ContactDrawable.getDefaultImage(getResources(), contactId, isFake, mDetailInfo.getDisplayName(), String.valueOf(getDetailUri()).hashCode());
		}
	}


	public class ContactDetailInfo extends DetailInfo {
		public ContactDetailInfo(@NonNull Contact pContact) {
			super(pContact);
		}


		@Override
		public boolean hasAvatar() {
			Contact contact = getContact();
			// An avatar is assumed only when the contact has a large photo path.
			return contact.getLargePhotoPath() != null;
		}


		@Override
		public Pair<Integer, Integer> getAvatarSize() {
			return DrawableUtil.getAvatarSize(getContact().getContactId(), true);
		}


		@Override
		public Bitmap getAvatarBitmap() {
			return DrawableUtil.getContactPhoto(getContact().getContactId(), true);
		}
	}


	public class QuickdialDetailInfo extends DetailInfo {

		private QuickDialItem mQuickDialItem;


		public QuickdialDetailInfo(@NonNull QuickDialItem pQuickDialItem) {
			// The quick-dial item is wrapped in a Contact built from its display name and uri,
			// with a null first argument, so the shared DetailInfo code can work on it.
			super(Contact.create(null, pQuickDialItem.getDisplayName(), pQuickDialItem.getUri()));
			mQuickDialItem = pQuickDialItem;
		}


		@Override
		public boolean hasAvatar() {
			// A non-null but empty file id passes here, yet getAvatarSize returns null for it, and
			// getPhotoDrawable then falls back to the default image.
			return mQuickDialItem.getFileId() != null;
		}


		@Override
		public Pair<Integer, Integer> getAvatarSize() {
			String fileId = mQuickDialItem.getFileId();
			if (TextUtils.isEmpty(fileId)) {
				return null;
			} else {
				// The file id is used as a file path to read the image dimensions.
				return DrawableUtil.getImageSize(new File(fileId));
			}
		}


		@Override
		public Bitmap getAvatarBitmap() {
			return QuickDialUtil.loadLargePhoto(AndroidUtil.getContext(), mQuickDialItem);
		}
	}


	@Override
	protected void onCreate(@Nullable Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		setContentView(R.layout.detail_activity);

		// Let child class load it's DetailInfo.
		mDetailInfo = loadDetailInfo();
		if (mDetailInfo == null) { // Couldn't create detail info due to invalid arguments.
			AndroidUtil.toast(true, R.string.contact_invalid);
			finish();
			return;
		}

		mInflater = LayoutInflater.from(this);
		// The views are looked up only after a DetailInfo exists, so the invalid-argument path
		// above touches no views.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);

		mToolbar.setOnMenuItemClickListener(this);

		setupNavigationIcon();

		// The colour has to be computed before the toolbar background is set on the next line.
		calculateHeaderColor();

		mToolbar.setBackgroundColor(mHeaderColor);

		// Initialize action menu.
		initializeMenu();

		// Inflated without a parent; initializeHeader adds the avatar and name, and the layout
		// then becomes the adapter's header view.
		LinearLayout headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.detail_activity_header, null, false);
		initializeHeader(headerLayout);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.info_listview);
		LinearLayoutManager llm = new LinearLayoutManager(this.getApplicationContext());

		mAdapter = createAdapter();

		mAdapter.setHeaderView(headerLayout);

		recyclerView.setLayoutManager(llm);
		recyclerView.setAdapter(mAdapter);
		recyclerView.setNestedScrollingEnabled(true);

		// Populate the menu
		invalidateOptionsMenu();
	}


	protected abstract DetailActivityAdapter createAdapter();
	protected abstract DetailInfo loadDetailInfo();


	/**
	 * The avatar kind selects the layout: a ContactDrawable uses the circle layout, and a full
	 * photo uses the rectangular one with white text for contrast over the image.
	 */
	protected void initializeHeader(ViewGroup pHeaderView) {
		Drawable photo = mDetailInfo.getPhotoDrawable();
		boolean initialsAvatar = photo instanceof ContactDrawable;
		int layout = initialsAvatar ? R.layout.detail_activity_header_avatar_circle : R.layout.detail_activity_header_avatar_rect;
		View headerView = mInflater.inflate(layout, null);

		ImageView contactPhoto = (ImageView) headerView.findViewById(R.id.contact_avatar);
		TextView contactName = (TextView) headerView.findViewById(R.id.contact_name);
		contactName.setText(getDetailInfo().getDisplayName());

		contactPhoto.setImageDrawable(photo);
		// Index 0 places the avatar and name above any views the header layout already holds.
		pHeaderView.addView(headerView, 0);

		if (!initialsAvatar) {
			// When a photo is used, draw the header texts in white.
			setTextColorRecursively(headerView, Color.WHITE);
		}
	}


	/**
	 * A null entry is logged and ignored; otherwise the entry's uri is dialled with the given
	 * action set and the source tag "detail_activity".
	 */
	protected void performCallAction(Contact.Entry pActionEntry, DialActionSet pDialActionSet) {
		if (pActionEntry == null) {
			LOG.fail("Cannot perform action with null entry!");
			return;
		}
		Utils.performCallAction(pActionEntry.cUri, pDialActionSet, "detail_activity", null);
	}


	/**
	 * The colour is stable for a given uri or name; a random colour is used only when getDetailUri
	 * gives an empty or null value.
	 */
	private void calculateHeaderColor() {
		// Decide background color. Random when there is no uri, otherwise derived from its hash.
		String detailUri = getDetailUri();
		if (TextUtils.isEmpty(detailUri)) {
			Random colorPicker = new Random();
			// nextInt gives an index from 0 up to the list length minus one.
			int index = colorPicker.nextInt(sColorList.length());
			mHeaderColor = sColorList.getColor(index, 0);
		} else {
			// pickColor maps the hash into the same colour list the random branch uses.
			mHeaderColor = ContactDrawable.pickColor(detailUri.hashCode(), sColorList);
		}
	}


	/**
	 * The first phone's uri; a contact without a phone falls back to the display name. Its hash
	 * picks the header and avatar colour.
	 */
	private String getDetailUri() {
		Contact.Entry firstPhone = mDetailInfo.getContact().getFirstPhone();
		// A contact with no phone entry falls back to its display name.
		return firstPhone == null ? mDetailInfo.getDisplayName() : firstPhone.uri;
	}


	protected void setupNavigationIcon() {
		mToolbar.setNavigationIcon(BACK_ICON);
		mToolbar.setNavigationContentDescription(AndroidUtil.getString(R.string.lbl_close));
		mToolbar.setNavigationOnClickListener(mToolNavigationOnClickListener);

		Utils.setupTooltipForCloseIcon(mToolbar);
	}


	private View.OnClickListener mToolNavigationOnClickListener = (View pV) -> finish();


	/**
	 * The menu is cleared first so repeated calls do not add duplicate items.
	 */
	protected void initializeMenu() {
		mToolbar.getMenu().clear();

		// Fake contact, got to the inserting activity on click
		if (mDetailInfo.getContact().isFake() && ContactsFragment.isAddressBookEnabled()) {

			// Created with an empty title; the themed title and icon are set just after.
			MenuItem addContact = mToolbar.getMenu().add(Menu.NONE, DetailActivity.MENU_ADD, Menu.NONE, "");
			addContact.setIcon(Theme.getDrawable("@contact_add"));
			addContact.setTitle(Theme.getString("@contact_add"));
			MenuItemCompat.setShowAsAction(addContact, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}


	@Override
	public boolean onMenuItemClick(MenuItem pItem) {
		final int id = pItem.getItemId();

		switch (id) {

			case MENU_ADD:
				// The insert intent is prefilled with the display name, and its result returns
				// under REQUEST_ADD.
				Intent intent = Utils.getIntentToInsertContact(mDetailInfo.getDisplayName());
				startActivityForResult(intent, DetailActivity.REQUEST_ADD);
				return true;

			case MENU_EDIT:
				/* We use onMenuItemClick() only for addContact action. */
				break;

			case MENU_DELETE:
				/* We use onMenuItemClick() only for addContact action. */
				break;

			default:
				break;
		}

		return false;
	}


	/**
	 * Walks the view tree: each TextView is recoloured, each ViewGroup is descended into, and
	 * other views are left alone.
	 */
	public void setTextColorRecursively(View pView, @ColorInt int pColor) {
		if (pView instanceof TextView) {
			if (pView.getId() == R.id.contact_label) {
				// The background is copied from its constant state and mutated so the stroke
				// change does not reach other views sharing that drawable.
				GradientDrawable drawable = (GradientDrawable) pView.getBackground().getConstantState().newDrawable(AndroidUtil.getResources()).mutate();

				// Set contact label stroke to the text color.
				drawable.setStroke(Units.dp(1.0F), pColor);

				pView.setBackground(drawable);
			}

			((TextView) pView).setTextColor(pColor);
		} else if (pView instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) pView;
			for (int i = 0; i < group.getChildCount(); ++i) {
				setTextColorRecursively(group.getChildAt(i), pColor);
			}
		}
	}

	/* Returns the contact the Activity is showing. */
	protected Contact getContact() {
		return getDetailInfo().getContact();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish is called after the default back handling.
		finish();
	}
}
