/*
 * Shows a full-screen picker in which the user chooses exactly one photo: a ViewGroup that holds a
 * file-selection view and one of two bottom bars. Selection events from the file selection are
 * narrowed to a single id in mIdSelected, and updateUI then refreshes the dialog title and the
 * bottom bar state. Confirming passes that id to the OnIdSelectedListener and dismisses the parent
 * dialog. createDialog wraps the view in a FullscreenDialog and routes back, next, close and
 * dismiss to dispatchBackButtonClick or onClose. onClose reports a cancel, dismisses and drops its
 * references, so an instance serves one dialog only.
 */
package de.brilaro.cewe.applib.core.ui.task.editor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.views.ViewSingleBigButtonBottomBar;
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import std.datasource.abstractions.dao.Id;

public class DialogFilepicker extends ViewGroup
{
	private UIController                    mController;
	/**
	 * The single chosen id, or null when nothing is selected; it decides the title text, whether
	 * Next is enabled and whether the action bar is visible.
	 */
	private Id                              mIdSelected           = null;
	private List<Id>                        mIdsInProject;
	private ViewNewFileSelection            mFilePicker;
	private ViewSingleBigButtonBottomBar    mViewBottomActionBar;
	private ViewButtonNavigationBottomBar   mNewBottomBar;
	private OnIdSelectedListener            mOnIdSelectedListener;
	/**
	 * Stays null until setParentDialog is called, so title updates and dismissals before that do
	 * nothing; onClose clears it again.
	 */
	private FullscreenDialog mParentDialog;


	/**
	 * Both callbacks get the hosting dialog, which is null if setParentDialog was never called.
	 */
	public interface OnIdSelectedListener
	{
		public void onIdSelected(Id id, Dialog dialog);
		public void onCancel(Dialog dialog);
	}

	public DialogFilepicker(UIController uiController, OnIdSelectedListener onIdSelectedListener)
	{
		// Uses the navigation bottom bar, opens at no particular id and starts with an empty
		// project list.
		this(uiController,onIdSelectedListener, null, new ArrayList<>(), true);
	}

	/**
	 * Used by createDialog; selects the single big-button bottom bar instead of the navigation
	 * bar.
	 */
	private DialogFilepicker(UIController uiController, OnIdSelectedListener onIdSelectedListener, Id idToShow, List<Id> idsInProject)
	{
		this(uiController, onIdSelectedListener, idToShow, idsInProject, false);
	}

	private DialogFilepicker(UIController uiController, OnIdSelectedListener onIdSelectedListener, Id idToShow, List<Id> idsInProject, boolean useNavigationBottomBar)
	{
		super(uiController.getContext());
		mIdsInProject = idsInProject;
		mOnIdSelectedListener = onIdSelectedListener;
		mController = uiController;

		mFilePicker = new ViewNewFileSelection(getContext());
		mFilePicker.addOnSelectionChanged(new AllSourcesAdapter.IChangeRunnable()
		{
			@Override
			public void onNewSelection(List<Id> newIds, String name) {
				// Rebuilds the activity's options menu so it matches the new selection.
				mController.getActivity().invalidateOptionsMenu();
			}
		});
		mFilePicker.setFileLimit(1);
		mFilePicker.getFileSelection().registerListener(new IFileSelection.FileSelectionListener()
		{
			@Override
			public void onFilesSelected(IFileSelection source, List<DTOContainer> files)
			{
				// With the limit of one, the previous pick is deselected first so the new one
				// replaces it: with A held and B tapped, A is deselected, the set becomes {B}, and
				// the else branch stores B.
				if (mIdSelected != null)
				{
					source.deselect(mIdSelected);
				}
				Set<Id> ids = source.getSelectedFiles();
				// If the old id is still in the set after deselect, the first id that differs from
				// it is taken as the new pick.
				if (mIdSelected != null && ids.size() > 1)
				{
					for (Id id : ids)
					{
						if (!id.equals(mIdSelected))
						{
							mIdSelected = id;
							break;
						}
					}
				}
				else
				{
					if (ids.size() > 0)
					{
						mIdSelected = ids.iterator().next();
					}
					else
					{
						mIdSelected = null;
					}
				}
				updateUI(mIdSelected);
			}

			@Override
			public void onFilesDeselected(IFileSelection source, List<DTOContainer> files)
			{
				// Clears the pick only when nothing at all remains selected; a partial deselect
				// keeps the current id.
				if (source.getSelectedFiles().size() == 0)
					mIdSelected = null;

				updateUI(mIdSelected);
			}

			@Override
			public void onAllFilesDeselected(IFileSelection source, List<Id> ids)
			{
				if (source.getSelectedFiles().size() == 0)
					mIdSelected = null;

				updateUI(mIdSelected);
			}

			@Override
			public void onPredictionChanged(IFileSelection source)
			{
			}
		});
		addView(mFilePicker);

		if (useNavigationBottomBar)
		{
			mNewBottomBar = new ViewButtonNavigationBottomBar(getContext());
			addView(mNewBottomBar);
			// Next starts disabled; updateUI enables it once an id is chosen.
			mNewBottomBar.setNextButtonEnabled(false);

			mNewBottomBar.setNextButtonClickListener(v -> {
				// The listener is not cleared on this path, unlike the single-button path below.
				mOnIdSelectedListener.onIdSelected(mIdSelected, mParentDialog);
				if (mParentDialog != null)
				{
					mParentDialog.dismiss();
				}
			});

		}
		else
		{
			mViewBottomActionBar = new ViewSingleBigButtonBottomBar(uiController.getContext());
			mViewBottomActionBar.setOnClickActionButton(view -> {
				mOnIdSelectedListener.onIdSelected(mIdSelected, mParentDialog);
				// Nulling the listener stops a later onClose, such as one from the dialog's
				// dismiss listener, from also reporting onCancel.
				mOnIdSelectedListener = null;
				if (mParentDialog != null)
				{
					mParentDialog.dismiss();
				}
			});

			mViewBottomActionBar.setText(getContext().getString(R.string.photoselection_btn_title_overview));
			addView(mViewBottomActionBar);
		}



		// mParentDialog is still null during construction, so this call only logs; the first title
		// comes from the builder in createDialog.
		setActionBar(mIdSelected);

		openLocationOfId(idToShow);
	}

	public void setSelectedImages(List<Id> selectedIds)
	{
		mFilePicker.getFileSelection().select(selectedIds);
	}

	public final void openLocationOfId(Id id)
	{
		mFilePicker.jumpTo(id);
	}

	public void setPriceText(CharSequence text)
	{
		// Only the public constructor creates mNewBottomBar, so dialogs from createDialog throw
		// here.
		if (mNewBottomBar == null) {
			throw new IllegalStateException("New Toolbar is not available");
		}
		else
		{
			mNewBottomBar.setInfoText(text);
		}
	}

	public static Dialog createDialog(UIController uiController,DialogFilepicker.OnIdSelectedListener onPhotoSelectionChangedListener, int gridColumnWidthForScreenSize, Id thumbnailId, List<Id> idsInProject)
	{

		DialogFilepicker filePicker = new DialogFilepicker(uiController, onPhotoSelectionChangedListener, thumbnailId, idsInProject);

		// getActionBarTitle with a null id yields the "please select" text, matching the empty
		// starting selection.
		FullscreenDialogBuilder fullscreenDialogBuilder = FullscreenDialogBuilder.buildAlwaysFullscreenDialog(
				uiController.getContext(),
				getActionBarTitle(uiController.getContext(), null),
				filePicker,
				Gravity.LEFT | Gravity.TOP | Gravity.RIGHT | Gravity.BOTTOM,
				DialogBuilderContent.SizeSpecDlg.weightWidth(.9f));

		fullscreenDialogBuilder.setBackButtonListener(dialog -> {
			filePicker.dispatchBackButtonClick();
			return;
		});
		fullscreenDialogBuilder.setNextButtonListener(dialog -> {
			filePicker.onClose();
			return;
		});
		// Button presses do not close the dialog on their own; dismissal happens through onClose
		// or the bottom bar handlers.
		fullscreenDialogBuilder.setAutoDismiss(false);
		fullscreenDialogBuilder.setCancelable(true);
		fullscreenDialogBuilder.setPaddings(0, 0, 0, 0);
		fullscreenDialogBuilder.setRespectToolbarInLayout(false);
		fullscreenDialogBuilder.setOnDismissListener(new Dialog.ListenerOnDismiss()
		{
			@Override
			public void onDismiss(Dialog dialog, boolean wasCanceled)
			{
				filePicker.onClose();
			}
		});

		// The close icon is scaled to half the grid column width, so a width of 200 gives a size
		// of 100.
		Drawable closeIconDrawable = UtilDrawable.getSizedDrawable(uiController.getContext(), R.drawable.global_icon_menu_close, gridColumnWidthForScreenSize / 2);
		fullscreenDialogBuilder.setCustomActionBarOkButton(UtilDialog.createDialogActionButton(uiController.getContext(), closeIconDrawable, filePicker::onClose));

		FullscreenDialog fullscreenDialog = fullscreenDialogBuilder.create();
		// This must follow create(), because the title updates, confirm handlers and onClose all
		// work through mParentDialog.
		filePicker.setParentDialog(fullscreenDialog);

		return fullscreenDialog.show();
	}



	private void updateUI(Id idSelected)
	{
		setActionBar(idSelected);

		if (mNewBottomBar != null) {
			mNewBottomBar.setNextButtonEnabled(idSelected != null);
		}
		// if the bottombar have to show up...
		if (idSelected != null)
		{
			if (mViewBottomActionBar != null) {
				mViewBottomActionBar.show();
			}
		}
		else
		{
			if (mViewBottomActionBar != null) {
				mViewBottomActionBar.hide();
			}
		}
	}

	/**
	 * Centres the picker horizontally within the controller's width, pins whichever bottom bar
	 * exists to bottom edge b, and starts the picker below the toolbar height.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		UIController uiController = mController;
		if (uiController != null)
		{
			int controllerMeasuredWidth = uiController.getWidth();
			FrameLayout filePicker = mFilePicker;
			if (filePicker != null)
			{

				int left = controllerMeasuredWidth / 2 - (filePicker.getMeasuredWidth() / 2);

				if (mViewBottomActionBar != null){
					int top = b - mViewBottomActionBar.getMeasuredHeight();
					mViewBottomActionBar.layout(left,
							top,
							left + mViewBottomActionBar.getMeasuredWidth(),
							top + mViewBottomActionBar.getMeasuredHeight());

				}
				if (mNewBottomBar != null){
					int top = b - mNewBottomBar.getMeasuredHeight();
					mNewBottomBar.layout(left,
							top,
							left + mNewBottomBar.getMeasuredWidth(),
							top + mNewBottomBar.getMeasuredHeight());
				}

				int top = t + uiController.getActionbarConfigurator().getToolbarHeight();

				if (filePicker != null)
				{
					filePicker.layout(left, top, left + filePicker.getMeasuredWidth(), top + filePicker.getMeasuredHeight());
				}

			}

		}
	}

	/**
	 * The picker gets the full width and the remaining height: with a height of 1000 and a
	 * navigation bar of 120, it is measured at exactly 880.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		UIController uiController = mController;
		if (uiController != null)
		{
			int controllerMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			int controllerMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);

			if (mViewBottomActionBar != null) {
				mViewBottomActionBar.measure(MeasureSpec.makeMeasureSpec(controllerMeasuredWidth, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(controllerMeasuredHeight, MeasureSpec.AT_MOST));
			}

			if (mNewBottomBar != null) {
				mNewBottomBar.measure(MeasureSpec.makeMeasureSpec(controllerMeasuredWidth, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(controllerMeasuredHeight, MeasureSpec.AT_MOST));
			}

			if (mFilePicker != null)
			{
				if (mNewBottomBar != null) {
					controllerMeasuredHeight -= mNewBottomBar.getMeasuredHeight();
				}
				if (mViewBottomActionBar != null)
				{
					// The single-button bar is not subtracted, so it overlays the picker's lower
					// part; only the toolbar height is removed.
					controllerMeasuredHeight -= mController.getActionbarConfigurator()
							.getToolbarHeight();
				}
				mFilePicker.measure(MeasureSpec.makeMeasureSpec(controllerMeasuredWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(controllerMeasuredHeight, MeasureSpec.EXACTLY));
			}


		}
		// Always reports the full spec sizes, even when the controller is gone after onClose.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * The picker first tries to step back in its own navigation, and the dialog closes only when
	 * nothing is left to go back to; in both cases the press counts as handled.
	 */
	public boolean dispatchBackButtonClick()
	{
		if (mFilePicker.navigateBackwards())
		{
			return true;
		}
		onClose();
		return true;
	}

	/**
	 * After this call the listener, controller and children are gone, so the instance cannot be
	 * shown or used again.
	 */
	public void onClose()
	{
		if (mOnIdSelectedListener != null)
			mOnIdSelectedListener.onCancel(mParentDialog);
		if (mParentDialog != null){
			mParentDialog.dismiss();
		}
		mParentDialog = null;
		mViewBottomActionBar = null;
		mOnIdSelectedListener = null;
		mController = null;
		removeAllViews();
	}

	protected void setActionBar(Id idSelected)
	{
		final String title = mController.getContext().getResources().getString(R.string.choose_source);


		Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_Photoselection! (Title: " + title + ")");
		if (mParentDialog != null) {
			mParentDialog.setTitle(getActionBarTitle(mController.getContext(), idSelected));
		}
	}

	/**
	 * With nothing selected, the plural string is chosen with a count of 1, which is used both for
	 * quantity and as the format argument; otherwise the finish label is shown.
	 */
	private static String getActionBarTitle(Context context, Id selectedId) {
		int counter = 1;
		if (selectedId == null)
			return context.getResources().getQuantityString(R.plurals.photoselection_please_select_x_photos_plural, counter, counter);
		else
			return context.getString(R.string.actionbar_finish);

	}

	public void setParentDialog(FullscreenDialog parentDialog) {
		mParentDialog = parentDialog;
	}

	/**
	 * A selection decoration with an extra checked state that shows its own drawable when the item
	 * is checked but not selected.
	 */
	static class ImageDecorations extends ViewImage2.SelectionDecoration
	{
		protected boolean  mChecked;
		protected Drawable mCheckedDrawable;
		protected static int sDefaultCheckedDrawable = R.drawable.ic_check_used_off;

		public ImageDecorations(Context context)
		{
			super(context);
			mCheckedDrawable = context.getResources()
			                          .getDrawable(sDefaultCheckedDrawable);
		}

		public boolean isChecked()
		{
			return mChecked;
		}

		/**
		 * Selected wins over checked; the checked drawable goes into mImage only when the item is
		 * checked and not selected.
		 */
		public void setState(boolean checked, boolean selected)
		{
			if (selected)
			{
				super.setSelected(selected);

			}
			else
			{

				if (checked)
				{
					super.setSelected(false);
					mImage.setImageDrawable(mCheckedDrawable);
				}
				else
				{
					super.setSelected(false);
				}
			}
		}

		public void setChecked(boolean checked)
		{
			mChecked = checked;
			setState(checked, isSelected());
		}

		/**
		 * Routed through setState so that changing selection keeps the checked state.
		 */
		@Override
		public void setSelected(boolean selected)
		{
			setState(isChecked(), selected);


		}
	}
}
