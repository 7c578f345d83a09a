package cz.dorvezo.softphone.app;

import android.support.annotation.Nullable;

/**
 * The pages of the home screen, in pager order.
 */
public enum Tab {
	HISTORY;

	/**
	 * @return the tab at that pager position, or null when there is none
	 */
	@Nullable
	public static Tab forPosition(int pPosition) {
		Tab[] tabs = values();
		if (pPosition < 0 || pPosition >= tabs.length)
			return null;
		return tabs[pPosition];
	}
}
