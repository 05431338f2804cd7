package de.brilaro.android.core.ui.dnd;

import android.view.View;

/**
 * Joins a view to a DnD context as a place where drags start (export) and/or end (import).
 */
public abstract class DnDViewWrapper
{
	private final View mView;
	private final boolean mImportOwnExports;
	private final int mDragSlop;
	private DragSourceListener mDragSourceListener;

	/**
	 * @param importOwnExports whether a drag started here may also be dropped here
	 * @param dragSlop         pixels the finger must move before a drag starts (0: at once)
	 */
	public DnDViewWrapper(View view, DnDContext context, boolean importOwnExports, int dragSlop)
	{
		mView = view;
		mImportOwnExports = importOwnExports;
		mDragSlop = dragSlop;
		context.register(this);
	}

	public View getView()
	{
		return mView;
	}

	public boolean isImportOwnExports()
	{
		return mImportOwnExports;
	}

	public int getDragSlop()
	{
		return mDragSlop;
	}

	public void setDragSourceListener(DragSourceListener listener)
	{
		mDragSourceListener = listener;
	}

	public DragSourceListener getDragSourceListener()
	{
		return mDragSourceListener;
	}

	public abstract boolean canExport();

	public abstract ExportHandler getExportHandler();

	public abstract boolean canImport();

	public abstract ImportHandler getImportHandler();
}
