package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * A thin bar under the editor's tool bar that fills while the pages render; it shows only while
 * rendering runs (progress between 0 and 1).
 */
public class ViewBarLoading extends View {
	private final Paint mPaint = new Paint();
	private float mProgress = 1.0f;

	public ViewBarLoading(Context context) {
		super(context);
		mPaint.setColor(context.getResources().getColor(R.color.cd_main));
		setVisibility(GONE);
	}

	/** @param progress 0 (started) to 1 (done) */
	public void setProgress(float progress) {
		mProgress = Math.max(0f, Math.min(1f, progress));
		setVisibility(mProgress < 1.0f ? VISIBLE : GONE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), UIProperties.dipToPix(3));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth() * mProgress, getHeight(), mPaint);
	}
}
