package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * The shown place, size, rotation, alpha and inner matrix of an element while it animates towards
 * its target (e.g. a swapped content flying to its new area): each frame moves the shown values a
 * part of the way.
 */
public class RenderElementAnimation
{
	private static final float STEP = 0.3f;
	private static final float EPSILON = 0.5f;

	private float mLeft;
	private float mTop;
	private float mWidth;
	private float mHeight;
	private float mRotation;
	private float mAlpha = 255;
	private float[] mInnerMatrix;

	/**
	 * Shows the values at once (no animation from the old ones).
	 */
	public void set(float left, float top, float width, float height, float rotation, float[] innerMatrix)
	{
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
		mRotation = rotation;
		mInnerMatrix = innerMatrix == null ? null : innerMatrix.clone();
	}

	public void setAlpha(float alpha)
	{
		mAlpha = alpha;
	}

	/**
	 * One frame towards the target values.
	 */
	public void computeFrame(float left, float top, float width, float height, float rotation, float alpha, float[] innerMatrix)
	{
		mLeft += (left - mLeft) * STEP;
		mTop += (top - mTop) * STEP;
		mWidth += (width - mWidth) * STEP;
		mHeight += (height - mHeight) * STEP;
		mRotation += (rotation - mRotation) * STEP;
		mAlpha += (alpha - mAlpha) * STEP;
		if (innerMatrix != null)
		{
			if (mInnerMatrix == null || mInnerMatrix.length != innerMatrix.length)
			{
				mInnerMatrix = innerMatrix.clone();
			}
			else
			{
				for (int i = 0; i < innerMatrix.length; i++)
				{
					mInnerMatrix[i] += (innerMatrix[i] - mInnerMatrix[i]) * STEP;
				}
			}
		}
		if (hasStopped(left, top, width, height, rotation, alpha, innerMatrix))
		{
			set(left, top, width, height, rotation, innerMatrix);
			mAlpha = alpha;
		}
	}

	/**
	 * Whether the shown values reached the target.
	 */
	public boolean hasStopped(float left, float top, float width, float height, float rotation, float alpha, float[] innerMatrix)
	{
		if (Math.abs(left - mLeft) > EPSILON || Math.abs(top - mTop) > EPSILON || Math.abs(width - mWidth) > EPSILON
				|| Math.abs(height - mHeight) > EPSILON || Math.abs(rotation - mRotation) > EPSILON || Math.abs(alpha - mAlpha) > EPSILON)
		{
			return false;
		}
		if (innerMatrix != null && mInnerMatrix != null)
		{
			for (int i = 0; i < Math.min(innerMatrix.length, mInnerMatrix.length); i++)
			{
				if (Math.abs(innerMatrix[i] - mInnerMatrix[i]) > 0.001f * Math.max(1, Math.abs(innerMatrix[i])))
				{
					return false;
				}
			}
		}
		return true;
	}

	public float getLeft()
	{
		return mLeft;
	}

	public float getTop()
	{
		return mTop;
	}

	public float getWidth()
	{
		return mWidth;
	}

	public float getHeight()
	{
		return mHeight;
	}

	public float getRotation()
	{
		return mRotation;
	}

	public float getAlpha()
	{
		return mAlpha;
	}

	/**
	 * The shown inner matrix, null while none was given.
	 */
	public float[] getInnerMatrix()
	{
		return mInnerMatrix;
	}
}
