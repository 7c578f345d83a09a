package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class QuickDialUtil {

	/**
	 * Decodes the item's photo file (callers check it has one), or returns null when it cannot be read.
	 */
	public static Bitmap loadLargePhoto(Context pContext, QuickDialItem pItem) {
		return BitmapFactory.decodeFile(pItem.getFileId());
	}
}
