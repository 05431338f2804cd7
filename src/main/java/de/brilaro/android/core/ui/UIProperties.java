package de.brilaro.android.core.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import de.brilaro.android.core.concurrent.main;

/**
 * The app wide ui metrics: sizes in pixels derived from the display density and the screen class
 * (smartphone, tablet, big tablet). Set up once by {@link #create(Builder)}; until then the system
 * display metrics are used.
 */
public class UIProperties {
	private static volatile UIProperties sInstance;

	private final DisplayMetrics mMetrics;
	private final int mSmallestWidthDp;
	private final Typeface mBtnActionTypeface;
	private final ColorStateList mBtnActionTextColor;

	public static class Builder {
		private final Context mContext;
		private Typeface mBtnActionTypeface = Typeface.DEFAULT;
		private ColorStateList mBtnActionTextColor;

		public Builder(Context context, ColorStateList btnActionTextColor) {
			mContext = context;
			mBtnActionTextColor = btnActionTextColor;
		}

		public Builder setBtnActionTypeface(Typeface typeface) {
			mBtnActionTypeface = typeface;
			return this;
		}

		public Builder setBtnActionTextColor(ColorStateList color) {
			mBtnActionTextColor = color;
			return this;
		}
	}

	private UIProperties(DisplayMetrics metrics, int smallestWidthDp, Typeface btnActionTypeface, ColorStateList btnActionTextColor) {
		mMetrics = metrics;
		mSmallestWidthDp = smallestWidthDp;
		mBtnActionTypeface = btnActionTypeface;
		mBtnActionTextColor = btnActionTextColor;
	}

	public static UIProperties create(Builder b) {
		Resources res = b.mContext.getResources();
		UIProperties p = new UIProperties(res.getDisplayMetrics(), res.getConfiguration().smallestScreenWidthDp,
				b.mBtnActionTypeface, b.mBtnActionTextColor);
		sInstance = p;
		return p;
	}

	private static UIProperties get() {
		UIProperties p = sInstance;
		if (p == null) {
			Resources res = Resources.getSystem();
			p = new UIProperties(res.getDisplayMetrics(), res.getConfiguration().smallestScreenWidthDp, Typeface.DEFAULT, null);
		}
		return p;
	}

	public Typeface getBtnActionTypeface() {
		return mBtnActionTypeface;
	}

	public ColorStateList getBtnActionTextColor() {
		return mBtnActionTextColor;
	}

	public static int dipToPix(float dip) {
		return Math.round(dipToSubPix(dip));
	}

	public static float dipToSubPix(float dip) {
		return dip * get().mMetrics.density;
	}

	/** A size in pixels by screen class: big tablet, tablet, smartphone, small smartphone (below 360 dp). */
	public static int dipToPix(float tabletBigDip, float tabletDip, float smartphoneDip, float smallSmartphoneDip) {
		return dipToPix(IsScreenTablet() ? pt(tabletBigDip, tabletDip, smartphoneDip)
				: get().mSmallestWidthDp < 360 ? smallSmartphoneDip : smartphoneDip);
	}

	/** A size in pixels: the first value (dip) on tablets, the second on smartphones. */
	public static int dipToPix(float tabletDip, float smartphoneDip) {
		return dipToPix(IsScreenTablet() ? tabletDip : smartphoneDip);
	}

	/** A size in pixels by screen class: big tablet, tablet, smartphone. */
	public static int dipToPix(float tabletBigDip, float tabletDip, float smartphoneDip) {
		return dipToPix(pt(tabletBigDip, tabletDip, smartphoneDip));
	}

	/** A size in pixels: the first value (dip) on tablets, the second on smartphones. */
	public static int pix(int tabletDip, int smartphoneDip) {
		return dipToPix(IsScreenTablet() ? tabletDip : smartphoneDip);
	}

	/** A value by screen class: big tablet, tablet, smartphone. */
	public static float pt(float tabletBig, float tablet, float smartphone) {
		return IsScreenTabletBig() ? tabletBig : IsScreenTablet() ? tablet : smartphone;
	}

	public static boolean IsScreenTablet() {
		return get().mSmallestWidthDp >= 600;
	}

	public static boolean IsScreenTabletBig() {
		return get().mSmallestWidthDp >= 720;
	}

	public static boolean IsScreenSmarphone() {
		return !IsScreenTablet();
	}

	public static int GetPadding() {
		return dipToPix(IsScreenTablet() ? 12 : 8);
	}

	public static int GetMargin() {
		return dipToPix(IsScreenTablet() ? 16 : 10);
	}

	public static int GetMarginMin() {
		return dipToPix(4);
	}

	/** The smallest touchable size. */
	public static int GetMinSize() {
		return dipToPix(48);
	}

	public static int GetAnimationDuration() {
		return 200;
	}

	public static String GetDebugScreenSize(Context context) {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		Configuration c = context.getResources().getConfiguration();
		return "screen " + m.widthPixels + "x" + m.heightPixels + " px, density " + m.density + ", sw" + c.smallestScreenWidthDp
				+ "dp, " + (IsScreenTabletBig() ? "big tablet" : IsScreenTablet() ? "tablet" : "smartphone");
	}

	/**
	 * Runs the runnable in the main thread: at once when already there, else posted.
	 */
	public static void postIfNeeded(Runnable r) {
		main.runNow(r);
	}
}
