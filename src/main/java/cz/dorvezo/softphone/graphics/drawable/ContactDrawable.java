package cz.dorvezo.softphone.graphics.drawable;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * A round contact avatar: either a photo cropped to a circle, or the initials of the name (or a
 * person glyph, or "#") on a coloured circle.
 */
public class ContactDrawable extends Drawable {

	private static final int DEFAULT_SIZE_DP = 80;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Bitmap mBitmap;
	private final String mText; // null with a bitmap, or when the person glyph is drawn
	private final int mDefaultSize;


	private ContactDrawable(Resources pRes, Bitmap pBitmap, String pText, int pColor) {
		mBitmap = pBitmap;
		mText = pText;
		mDefaultSize = (int) (DEFAULT_SIZE_DP * pRes.getDisplayMetrics().density);
		if (pBitmap == null) {
			mPaint.setColor(pColor);
		}
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}


	/**
	 * The photo as a circle.
	 */
	public static Drawable getImageForContact(Resources pRes, Bitmap pBitmap) {
		return new ContactDrawable(pRes, pBitmap, null, 0);
	}


	/**
	 * Initials of the name on a circle coloured by the hash. A fake contact gets a person glyph; a
	 * name without letters (a number) gets "#".
	 */
	public static ContactDrawable getDefaultImage(Resources pRes, ContactId pContactId, boolean pFake, String pName, int pHash) {
		// The same list SoftphoneActivity.sColorList holds, read from the resources given, so it
		// also works when no activity has been created (notifications).
		TypedArray colors = pRes.obtainTypedArray(R.array.contact_colors);
		int color = pickColor(pHash, colors);
		colors.recycle();
		String text = null;
		if (!pFake) {
			text = getInitials(pName);
			if (text.isEmpty()) {
				text = "#";
			}
		}
		return new ContactDrawable(pRes, null, text, color);
	}


	public static int pickColor(int pHash, TypedArray pColors) {
		// The remainder is taken first, so even Integer.MIN_VALUE gives a valid index.
		return pColors.getColor(Math.abs(pHash % pColors.length()), 0);
	}


	/**
	 * A round bitmap of the given size for a notification: the contact's photo, or the initials of
	 * the name, or the fallback when there is neither.
	 */
	public static Bitmap getNotificationBitmap(Bitmap pFallback, Resources pRes, ContactId pContactId, String pName, Integer pHash, int pSize) {
		Drawable drawable;
		Bitmap photo = DrawableUtil.getContactPhoto(pContactId, false);
		if (photo != null) {
			drawable = getImageForContact(pRes, photo);
		} else if (!TextUtils.isEmpty(pName)) {
			drawable = getDefaultImage(pRes, pContactId, false, pName, pHash != null ? pHash : pName.hashCode());
		} else {
			return pFallback;
		}
		Bitmap bitmap = Bitmap.createBitmap(pSize, pSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, pSize, pSize);
		drawable.draw(canvas);
		return bitmap;
	}


	/**
	 * The first letter of the first word and of the last word, upper case; "" without letters. A
	 * SIP URI gives those of its user part.
	 */
	private static String getInitials(String pName) {
		if (pName == null) {
			return "";
		}
		String name = pName.trim();
		if (name.regionMatches(true, 0, "sip:", 0, 4) || name.regionMatches(true, 0, "sips:", 0, 5)) {
			name = name.substring(name.indexOf(':') + 1).split("@")[0];
		}
		StringBuilder initials = new StringBuilder();
		String last = null;
		for (String word : name.split("\\s+")) {
			if (!word.isEmpty() && Character.isLetter(word.codePointAt(0))) {
				if (initials.length() == 0) {
					initials.appendCodePoint(word.codePointAt(0));
				} else {
					last = word;
				}
			}
		}
		if (last != null) {
			initials.appendCodePoint(last.codePointAt(0));
		}
		return initials.toString().toUpperCase();
	}


	@Override
	protected void onBoundsChange(Rect pBounds) {
		super.onBoundsChange(pBounds);
		if (mBitmap == null || pBounds.isEmpty()) {
			return;
		}
		// Centre-crop the photo into the bounds.
		BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		float scale = Math.max((float) pBounds.width() / mBitmap.getWidth(), (float) pBounds.height() / mBitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(pBounds.left + (pBounds.width() - mBitmap.getWidth() * scale) / 2,
				pBounds.top + (pBounds.height() - mBitmap.getHeight() * scale) / 2);
		shader.setLocalMatrix(matrix);
		mPaint.setShader(shader);
	}


	@Override
	public void draw(Canvas pCanvas) {
		Rect bounds = getBounds();
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		pCanvas.drawCircle(cx, cy, radius, mPaint);
		if (mBitmap != null) {
			return;
		}

		if (mText != null) {
			mTextPaint.setTextSize(radius * (mText.length() > 1 ? 0.8f : 0.9f));
			Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
			pCanvas.drawText(mText, cx, cy - (metrics.ascent + metrics.descent) / 2, mTextPaint);
		} else {
			// A person: a head and the shoulders, cut off by the circle.
			int save = pCanvas.save();
			Path circle = new Path();
			circle.addCircle(cx, cy, radius, Path.Direction.CW);
			pCanvas.clipPath(circle);
			pCanvas.drawCircle(cx, cy - radius * 0.2f, radius * 0.3f, mTextPaint);
			pCanvas.drawOval(new RectF(cx - radius * 0.6f, cy + radius * 0.2f, cx + radius * 0.6f, cy + radius * 1.2f), mTextPaint);
			pCanvas.restoreToCount(save);
		}
	}


	@Override
	public int getIntrinsicWidth() {
		return mBitmap != null ? Math.min(mBitmap.getWidth(), mBitmap.getHeight()) : mDefaultSize;
	}


	@Override
	public int getIntrinsicHeight() {
		return getIntrinsicWidth();
	}


	@Override
	public void setAlpha(int pAlpha) {
		mPaint.setAlpha(pAlpha);
		mTextPaint.setAlpha(pAlpha);
		invalidateSelf();
	}


	@Override
	public void setColorFilter(ColorFilter pColorFilter) {
		mPaint.setColorFilter(pColorFilter);
		invalidateSelf();
	}


	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
