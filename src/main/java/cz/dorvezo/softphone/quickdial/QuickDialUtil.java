package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class QuickDialUtil {

	/**
	 * Decodes the item's photo file, or returns null when it has none or it cannot be read.
	 */
	public static Bitmap loadLargePhoto(Context pContext, QuickDialItem pItem) {
		String fileId = pItem.getFileId();
		if (fileId == null) {
			return null;
		}
		return BitmapFactory.decodeFile(fileId);
	}
}
