package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.BaseAdapter;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * The backgrounds of the backgrounds bar as tiles of a fixed height; the width is a share of the
 * screen width. The items are what a drag from the bar puts on a page.
 */
public abstract class AbsAdapterBackgrounds extends BaseAdapter {

	/** A background as dragged onto a page. */
	public interface IBackground {
		/** Whether it goes onto all pages at once. */
		boolean isForAllPages();

		/** The background's resource, null for one made by the product itself. */
		Id getUri();
	}

	protected final Context mContext;
	protected final UIController mController;
	protected final float mColumnWidthRelative;
	protected final int mBackgroundHeight;
	protected List<IBackground> mBackgrounds = new ArrayList<>();
	/** Shown while a tile loads, and when it cannot be loaded. */
	protected final IBitmap mBitmapLoading;
	protected final IBitmap mBitmapError;

	/**
	 * @param columnWidthRelative a tile's width as share of the screen width (e.g. 0.25)
	 * @param backgroundHeight    a tile's height in pixels
	 */
	public AbsAdapterBackgrounds(UIController controller, float columnWidthRelative, int backgroundHeight) {
		mController = controller;
		mContext = controller.getContext();
		mColumnWidthRelative = columnWidthRelative;
		mBackgroundHeight = backgroundHeight;
		mBitmapLoading = AndroidBitmap.wrap(solid(Color.LTGRAY));
		mBitmapError = AndroidBitmap.wrap(solid(Color.GRAY));
	}

	private static Bitmap solid(int color) {
		final Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	/** A tile's width in pixels. */
	protected int getViewWidth() {
		return (int) (mContext.getResources().getDisplayMetrics().widthPixels * mColumnWidthRelative);
	}

	@Override
	public int getCount() {
		return mBackgrounds.size();
	}

	@Override
	public Object getItem(int position) {
		return mBackgrounds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
