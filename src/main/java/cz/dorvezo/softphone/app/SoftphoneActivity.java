package cz.dorvezo.softphone.app;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * Base of the app's activities. Loads the contact colour list shared by the detail screens.
 */
public class SoftphoneActivity extends cz.dorvezo.app.Activity {

	/**
	 * Contact colours (R.array.contact_colors), read with length() and getColor(i, 0).
	 */
	protected static TypedArray sColorList;

	/**
	 * The resources sColorList was read from. A new Application (as in every Robolectric test)
	 * brings new resources, and the list is read again from them.
	 */
	private static Resources sColorListResources;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		Resources resources = AndroidUtil.getResources();
		if (sColorList == null || sColorListResources != resources) {
			sColorList = resources.obtainTypedArray(R.array.contact_colors);
			sColorListResources = resources;
		}
	}

	/**
	 * @return the view set with setContentView, or the content frame while it has none
	 */
	public View getContentView() {
		ViewGroup content = findViewById(android.R.id.content);
		if (content.getChildCount() > 0)
			return content.getChildAt(0);
		return content;
	}
}
