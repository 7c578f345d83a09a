package cz.dorvezo.softphone.app;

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
	 * Contact colours (R.array.contact_colors), read with length() and getColor(i, 0). Read again
	 * by every screen, so it follows the resources of the current Application.
	 */
	protected static TypedArray sColorList;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		sColorList = AndroidUtil.getResources().obtainTypedArray(R.array.contact_colors);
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
