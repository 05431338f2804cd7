package de.brilaro.cewe.applib.core.ui.task.editor.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;

/**
 * The editor's draw mode: while it is on, a drawing layer replaces the page view and takes the
 * strokes of the finger; the listener switches the page view off and on.
 */
public class DrawController {

	public interface ListenerDrawController {
		void onDrawModeEnabled();

		void onDrawModeDisabled();
	}

	/** Whether an editor offering draw mode was opened (empty text areas then hint at handwriting). */
	private static volatile boolean sDrawingSupported;

	private final UIS_Editor mEditor;
	private final DrawView mView;
	private ListenerDrawController mListener;
	private boolean mDrawModeEnabled;

	public DrawController(UIS_Editor editor) {
		mEditor = editor;
		mView = new DrawView(editor.getContext());
		mView.setVisibility(View.GONE);
		sDrawingSupported = true;
	}

	public static boolean isDrawingSupported() {
		return sDrawingSupported;
	}

	public void setListener(ListenerDrawController listener) {
		mListener = listener;
	}

	public View getView() {
		return mView;
	}

	public boolean isDrawModeEnabled() {
		return mDrawModeEnabled;
	}

	/** Switches draw mode on (a fresh drawing) or off. */
	public void setDrawModeEnabled(boolean enabled) {
		if (enabled == mDrawModeEnabled) {
			return;
		}
		mDrawModeEnabled = enabled;
		if (enabled) {
			mView.mPath.reset();
			mView.setVisibility(View.VISIBLE);
			mView.bringToFront();
			if (mListener != null) {
				mListener.onDrawModeEnabled();
			}
		} else {
			mView.setVisibility(View.GONE);
			if (mListener != null) {
				mListener.onDrawModeDisabled();
			}
		}
		((UIController<?>) mEditor.getController()).requestLayout();
	}

	/** The strokes drawn so far, in the drawing layer's coordinates. */
	public Path getDrawing() {
		return new Path(mView.mPath);
	}

	private static class DrawView extends View {
		final Path mPath = new Path();
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		DrawView(Context context) {
			super(context);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(UIProperties.dipToPix(4));
			mPaint.setColor(Color.BLACK);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mPath.moveTo(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					for (int i = 0; i < event.getHistorySize(); i++) {
						mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
					}
					mPath.lineTo(event.getX(), event.getY());
					break;
				default:
					return true;
			}
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(mPath, mPaint);
		}
	}
}
