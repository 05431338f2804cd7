package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a width / height ratio. The fixed axis says which size is given:
 * 0 fits the largest such frame into both given sizes, 1 takes the width and derives the height,
 * 2 takes the height and derives the width.
 */
public class ViewFixedAspectRatio extends FrameLayout {
	public static final int AXIS_BOTH = 0;
	public static final int AXIS_WIDTH = 1;
	public static final int AXIS_HEIGHT = 2;

	/** width / height; 0 keeps the sizes measured as a plain FrameLayout */
	private float mAspectRatio = 0;
	private int mFixedAxis = AXIS_BOTH;

	public ViewFixedAspectRatio(Context context) {
		super(context);
	}

	public ViewFixedAspectRatio(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewFixedAspectRatio(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewFixedAspectRatio(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public void setAspectRatio(float aspectRatio) {
		if (aspectRatio != mAspectRatio) {
			mAspectRatio = aspectRatio;
			requestLayout();
		}
	}

	public float getAspectRatio() {
		return mAspectRatio;
	}

	public void setFixedAxis(int axis) {
		if (axis != mFixedAxis) {
			mFixedAxis = axis;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAspectRatio <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		boolean widthFree = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
		boolean heightFree = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
		if (mFixedAxis == AXIS_WIDTH || (mFixedAxis == AXIS_BOTH && heightFree)) {
			height = Math.round(width / mAspectRatio);
		} else if (mFixedAxis == AXIS_HEIGHT || widthFree) {
			width = Math.round(height * mAspectRatio);
		} else if (width / (float) height > mAspectRatio) {
			// both given: the frame is as large as fits into both
			width = Math.round(height * mAspectRatio);
		} else {
			height = Math.round(width / mAspectRatio);
		}
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
