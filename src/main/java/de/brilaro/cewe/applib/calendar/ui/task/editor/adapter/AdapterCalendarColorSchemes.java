/*
 * Builds a list adapter of color-scheme previews for one design collection. The constructor
 * prepares a text paint and then calls generateBackgrounds on the calling thread. That method
 * loads the collection's SVG design, applies each stylesheet in turn and reads one background and
 * one text fill color per stylesheet. It posts the finished list to the main thread and calls
 * notifyDataSetChanged there. getView paints each scheme into a fresh bitmap, shown in a view
 * whose corners are masked by a cutout drawable and outlined by a contour drawable.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImageFixedSize;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Svg;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.svg_designs.collection.DesignCollection;
import de.brilaro.cewe.svg_designs.collection.DesignCollectionFactory;
import de.brilaro.cewe.svg_designs.collection.Stylesheet;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;
import de.brilaro.svg.SVGDocument;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import std.Result;
import std.datasource.DS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class AdapterCalendarColorSchemes extends AbsAdapterBackgrounds {

	/**
	 * Shared by every getView call; its color is reset to the current scheme's text color before
	 * each use.
	 */
	private Paint mPaintText1;

	private String mText1;

	public AdapterCalendarColorSchemes(UIController uiController, float columnWidthRelative, int backgroundHeight,
	                                   String pCollectionId) {
		super(uiController, columnWidthRelative, backgroundHeight);

		Typeface font = Typeface.create("Function", Typeface.NORMAL);

		mPaintText1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		mPaintText1.setTextSize(UIProperties.dipToSubPix(20));
		mPaintText1.setTypeface(font);
		mText1 = "AaBbCc";

		// Starts empty so the adapter has a list before the one built by generateBackgrounds
		// replaces it.
		mBackgrounds = new ArrayList<>();

		// Runs synchronously, so loading and parsing the collection and its SVG happens inside the
		// constructor.
		generateBackgrounds(uiController.getContext(), pCollectionId);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final int viewWidth = getViewWidth();

		// Only newly created views get the masked drawing; a recycled convertView already carries
		// it.
		if (convertView == null) {
			convertView = new ViewImageFixedSize(mContext, viewWidth, mBackgroundHeight, mBitmapLoading, mBitmapError) {

				private Paint mBufferPaint;
				private Bitmap mCutoutBitmap;
				private Canvas mCutoutCanvas;

				@Override
				protected void dispatchDraw(Canvas canvas) {
					super.dispatchDraw(canvas);

					// One-time setup on the first dispatchDraw.
					if (mBufferPaint == null) {
						setWillNotDraw(false);
						// draw into an offscreen layer so the xfermode applies to this view only
						setLayerType(View.LAYER_TYPE_HARDWARE, null);
						mBufferPaint = new Paint();
						// DST_ATOP gives the result the mask's alpha, so already drawn content
						// survives only where the cutout drawable is opaque and is cleared where
						// it is transparent.
						mBufferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

					}

					// The mask is rebuilt only when the measured size changes, and the old mask
					// bitmap is recycled first.
					if (mCutoutBitmap == null || mCutoutBitmap.getWidth() != getMeasuredWidth() ||
							mCutoutBitmap.getHeight() != getMeasuredHeight()) {
						if (mCutoutBitmap != null)
							mCutoutBitmap.recycle();

						mCutoutBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap
								.Config.ALPHA_8);
						mCutoutCanvas = new Canvas(mCutoutBitmap);

						Drawable ad = getContext().getResources().getDrawable(R.drawable
								.view_background_cutout_round_edges);
						ad.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
						ad.draw(mCutoutCanvas);
					}

					// Runs after super.dispatchDraw so the mask also cuts the content the children
					// have just drawn.
					canvas.drawBitmap(mCutoutBitmap, 0, 0, mBufferPaint);

					// Drawn after masking, so the outline lies on top and is not cut away.
					Drawable ad = getContext().getResources().getDrawable(R.drawable
							.view_background_contour_round_edges);
					ad.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
					ad.draw(canvas);
				}
			};
		}

		// The cast holds because generateBackgrounds only adds BackgroundColorScheme entries.
		final BackgroundColorScheme background = (BackgroundColorScheme) mBackgrounds.get(position);
		// A new bitmap is allocated on every call, even when the view is recycled.
		final Bitmap bmp = Bitmap.createBitmap(viewWidth, mBackgroundHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bmp);

		canvas.drawColor(background.getColorBackground());
		float textWidth;
		mPaintText1.setColor(background.getColorText1());
		textWidth = mPaintText1.measureText(mText1);
		// Centers the text horizontally using integer division of viewWidth, with the baseline 20
		// dp above the bottom. For example, viewWidth 201 and textWidth 80 give x = 100 - 40 = 60.
		canvas.drawText(mText1, viewWidth / 2 - (textWidth) / 2, mBackgroundHeight - UIProperties.dipToPix(20),
				mPaintText1);

		((ViewImageFixedSize) convertView).setBitmap(AndroidBitmap.wrap(bmp));

		return convertView;
	}

	/**
	 * Loads the design collection and derives one color scheme (background and text color) per stylesheet,
	 * then replaces the mBackgrounds list on the main thread
	 */
	synchronized void generateBackgrounds(final Context context, String pCollectionId) {
		// Any failure outside the per-stylesheet loop aborts the whole load, so no list is posted
		// and mBackgrounds stays as it was.
		try {

			final CWResources pRs = AbsApplicationCewe.getCeweResources(context);
			// The collection id must be a decimal integer string; a NumberFormatException reaches
			// the outer catch and is logged.
			final DesignCollection designCollection = DesignCollectionFactory.load(pRs,
					Integer.parseInt(pCollectionId)).getOrThrow(i -> new RuntimeException("failed to load collection",
					i.asException()));

			final Design underlyingDesign = designCollection.getUnderlyingDesign().getOrThrow(() -> new RuntimeException(
					"malformed design " +
							"collection, no design"));

			// Only the first design document is parsed, and every stylesheet is applied to that
			// same document.
			final Path path = underlyingDesign.getDesignDocs()[0].getFilePath();
			final SVGDocument doc = DS.read(pRs.getResources(), path, in -> Result.ok(new SVGDocument(in))).get();

			final RE_Svg.SVGInputBindings bindings = new RE_Svg.SVGInputBindings(pRs.getVFSPool(), new TreeMap<>());

			final ArrayList<IBackground> res = new ArrayList<>(8);
			final Iterator<Stylesheet> stylesheets = designCollection.getStylesheets().iterator();
			while (stylesheets.hasNext()) {
				final Stylesheet stylesheet = stylesheets.next();
				try {
					final Id id = Id.create(pRs.getResources().getId(), underlyingDesign.getDesignsBasePath().concate(Path
							.create(stylesheet.getFileName())));

					// Styles are cleared first so colors from the previous stylesheet do not carry
					// over.
					doc.clearStyles();
					doc.applyStylesheets(bindings, id.toString());

					// A local holder class is used because the visitor lambda cannot assign to
					// local variables.
					final class Data {
						float[] bgColor = null;
						float[] textColor = null;

						int floatsToInt(float[] pValue) {
							if (pValue == null) {
								// A color that was never found becomes opaque black.
								return 0xFF000000;
							} else {
								// Converts RGBA floats in 0..1 to an ARGB int by truncation. For
								// example, {1, 0.5, 0, 1} gives argb(255, 255, 127, 0) =
								// 0xFFFF7F00.
								return Color.argb((int) (pValue[3] * 255), (int) (pValue[0] * 255), (int) (pValue[1] *
										255), (int) (pValue[2] * 255));
							}
						}
					}

					final Data data = new Data();

					// use the resolved color from the document itself
					doc.visitElements(e -> {
						// Only the first rect fill and the first text fill are kept; later matches
						// are ignored.
						if (data.bgColor == null && "rect".equals(e.tag())) {
							data.bgColor = (e.fillColor());
						} else if (data.textColor == null && "text".equals(e.tag())) {
							data.textColor = (e.fillColor());
						}
					});

					res.add(new BackgroundColorScheme(data.floatsToInt(data.bgColor), data.floatsToInt(data.textColor),
							stylesheet.getFileName()));
				} catch (Throwable t) {
					// A failing stylesheet is logged and skipped, so the list can be shorter than
					// the stylesheet count.
					Log.e(getClass(), t);
				}
			}

			main.runLater(() -> {
				// The old list is emptied before the new one replaces it, all on the main thread
				// where the adapter is read.
				mBackgrounds.clear();
				mBackgrounds = res;
				notifyDataSetChanged();
			});

		} catch (Throwable t) {
			// An interrupt ends the load quietly, without logging and without updating the list.
			if (Interrupt.traceContainsInterrupt(t)) {
				return;
			}
			Log.e(getClass(), t);
		}
	}

	/**
	 * Carries a fixed background color, a text color and the stylesheet file name. It has no URI,
	 * and isForAllPages stays false until it is set.
	 */
	public class BackgroundColorScheme implements AbsAdapterBackgrounds.IBackground {
		private int mColorBackground;
		private int mColorText1;
		private String mName;
		private boolean isForAllPages;

		public BackgroundColorScheme(int colorBackground, int colorText1, String pName) {
			mColorBackground = colorBackground;
			mColorText1 = colorText1;
			mName = pName;
		}

		public void setForAllPages(boolean forAllPages) {
			isForAllPages = forAllPages;
		}

		public String getName() {
			return mName;
		}

		public int getColorBackground() {
			return mColorBackground;
		}

		public int getColorText1() {
			return mColorText1;
		}

		@Override
		public boolean isForAllPages() {
			return isForAllPages;
		}

		@Override
		public Id getUri() {
			return null;
		}
	}

}
