package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Pair;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.io.File;

public class DrawableUtil {

	/**
	 * The longest side of a photo decoded for small use (notifications).
	 */
	private static final int SMALL_PHOTO_SIZE = 256;


	/**
	 * The size of the contact's photo, or null when the contact has none.
	 */
	public static Pair<Integer, Integer> getAvatarSize(ContactId pContactId, boolean pLarge) {
		String path = getPhotoPath(pContactId);
		if (path == null) {
			return null;
		}
		return getImageSize(new File(path));
	}


	/**
	 * The contact's photo, or null when the contact has none. A small one is decoded downsampled.
	 */
	public static Bitmap getContactPhoto(ContactId pContactId, boolean pLarge) {
		String path = getPhotoPath(pContactId);
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (!pLarge) {
			Pair<Integer, Integer> size = getImageSize(new File(path));
			if (size != null) {
				options.inSampleSize = 1; // 0 by default
				int longest = Math.max(size.first, size.second);
				while (longest / (options.inSampleSize * 2) >= SMALL_PHOTO_SIZE) {
					options.inSampleSize *= 2;
				}
			}
		}
		return BitmapFactory.decodeFile(path, options);
	}


	public static Bitmap getContactPhoto(Bitmap pFallback, ContactId pContactId) {
		Bitmap photo = getContactPhoto(pContactId, false);
		return photo != null ? photo : pFallback;
	}


	/**
	 * Width and height of an image file, or null when it is not a readable image.
	 */
	public static Pair<Integer, Integer> getImageSize(File pFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pFile.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return new Pair<>(options.outWidth, options.outHeight);
	}


	public static StateListDrawable getStateListDrawable(Drawable pPressed, Drawable pNormal) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed}, pPressed);
		drawable.addState(new int[] {}, pNormal);
		return drawable;
	}


	private static String getPhotoPath(ContactId pContactId) {
		if (pContactId == null) {
			return null;
		}
		Json.Dict contact = Instance.Contacts.get(pContactId);
		return contact == null ? null : contact.getString("photo");
	}
}
