/*
 * Keeps quick-dial items in memory, keyed by a string id that add assigns.
 */
package cz.dorvezo.softphone.quickdial;

import java.util.HashMap;

/**
 * The quick-dial items, kept in memory by id.
 */
public class QuickDialStorage {

	private final HashMap<String, QuickDialItem> mItems = new HashMap<>();
	private int mLastId;


	public QuickDialItem getItem(String pId) {
		return mItems.get(pId);
	}


	public QuickDialItem add(String pName, String pUri, String pFileId) {
		// Ids come from a counter that only grows: the first item gets "1", the next "2".
		QuickDialItem item = new QuickDialItem(String.valueOf(++mLastId), pName, pUri, pFileId);
		mItems.put(item.getId(), item);
		return item;
	}
}
