/*
 * Builds the drawing surface as a TextureView that turns touches into strokes. While the finger
 * moves, a touch's points collect in one flat x,y array. On lift, that array, smoothed if asked,
 * is added to the shared Drawing with the toolbar's current pen. After each handled touch event,
 * and whenever the surface appears or changes size, the whole picture is repainted: first white,
 * then the Drawing, then the unfinished stroke drawn through a scratch Drawing.
 */
package de.brilaro.wacom.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import de.brilaro.wacom.model.Drawing;
import de.brilaro.wdg.android.AndroidCanvas;

/**
 * Creates drawing areas.
 */
public class DrawingAreas {

	/**
	 * Not instantiable; areas come only from the factory method.
	 */
	private DrawingAreas() {
	}

	/**
	 * A TextureView area: touches become strokes of the drawing, drawn with the toolbar's pen, and
	 * the drawing (with the stroke in progress) is rendered into the texture after each move.
	 */
	public static IDrawingArea createTextureViewArea(Context context, Drawing drawing, DrawingToolbar toolbar) {
		return new TextureViewArea(context, drawing, toolbar);
	}

	private static class TextureViewArea extends TextureView implements IDrawingArea, TextureView.SurfaceTextureListener {
		private final Drawing mDrawing;
		private final DrawingToolbar mToolbar;
		/**
		 * Scratch drawing that holds only the stroke in progress. It is cleared and refilled on
		 * every render, so the live stroke shows with the current pen before it is committed.
		 */
		private final Drawing mCurrent = new Drawing();
		/**
		 * Points of the stroke in progress as x0,y0,x1,y1,...; empty between strokes.
		 */
		private float[] mPoints = new float[0];
		private boolean mSmoothAll;

		TextureViewArea(Context context, Drawing drawing, DrawingToolbar toolbar) {
			super(context);
			mDrawing = drawing;
			mToolbar = toolbar;
			setSurfaceTextureListener(this);
		}

		@Override
		public void setSmoothAll(boolean smoothAll) {
			mSmoothAll = smoothAll;
		}

		@Override
		public View getMainView() {
			return this;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// A new touch discards any earlier unfinished points and starts with the down
					// position.
					mPoints = new float[]{event.getX(), event.getY()};
					break;
				case MotionEvent.ACTION_MOVE:
					// Grows the array by one point per move event; a move without a preceding down
					// simply starts from the empty array.
					float[] p = java.util.Arrays.copyOf(mPoints, mPoints.length + 2);
					p[mPoints.length] = event.getX();
					p[mPoints.length + 1] = event.getY();
					mPoints = p;
					break;
				case MotionEvent.ACTION_UP:
					// Commits with the toolbar's pen at lift time. Resetting the points afterwards
					// keeps render from drawing the stroke a second time as the live one.
					mDrawing.addStroke(mToolbar.getPen(), mSmoothAll ? smooth(mPoints) : mPoints);
					mPoints = new float[0];
					break;
				default:
					// Other actions are not consumed and trigger no repaint.
					return false;
			}
			render();
			return true;
		}

		// Each inner point becomes the mean of itself and its two neighbours; the ends stay.
		private static float[] smooth(float[] p) {
			// Works on a copy and reads only from the original p, so each mean uses unsmoothed
			// neighbours. With three points (length 6) the loop runs once, at k=2:
			// s[2]=(p0+p2+p4)/3 and s[3]=(p1+p3+p5)/3. With one or two points nothing changes.
			float[] s = p.clone();
			for (int k = 2; k + 3 < p.length; k += 2) {
				s[k] = (p[k - 2] + p[k] + p[k + 2]) / 3f;
				s[k + 1] = (p[k - 1] + p[k + 1] + p[k + 3]) / 3f;
			}
			return s;
		}

		private void render() {
			// lockCanvas yields null while the surface is not available, for example before
			// onSurfaceTextureAvailable, so render then does nothing.
			Canvas canvas = lockCanvas();
			if (canvas == null) {
				return;
			}
			try {
				// CLEAR wipes the previous frame, alpha included, before the white background is
				// painted.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				canvas.drawColor(Color.WHITE);
				AndroidCanvas c = new AndroidCanvas(canvas);
				mDrawing.draw(c);
				mCurrent.clear();
				if (mPoints.length > 0) {
					mCurrent.addStroke(mToolbar.getPen(), mPoints);
					mCurrent.draw(c);
				}
			} finally {
				// Posting in finally keeps the canvas from staying locked if drawing throws.
				unlockCanvasAndPost(canvas);
			}
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			render();
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			render();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Returning true lets the TextureView release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	}
}
