package cz.dorvezo.softphone.quickdial;

/**
 * A quick-dial entry: a name, the uri it dials and an optional photo file.
 */
public class QuickDialItem {

	private final String mId;
	private final String mDisplayName;
	private final String mUri;
	private final String mFileId;


	QuickDialItem(String pId, String pDisplayName, String pUri, String pFileId) {
		mId = pId;
		mDisplayName = pDisplayName;
		mUri = pUri;
		mFileId = pFileId;
	}


	public String getId() {
		return mId;
	}


	public String getDisplayName() {
		return mDisplayName;
	}


	public String getUri() {
		return mUri;
	}


	/**
	 * The path of the photo file, or null when the item has none.
	 */
	public String getFileId() {
		return mFileId;
	}
}
