package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.IViewNavigation;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.List;

/**
 * The storyboard: all pages in a row under the editor, as previews with their page numbers. A tap
 * goes to the page; a long press picks a movable page up and the next tap on another page swaps
 * the two; removable pages have a remove button. The handle on top brings the storyboard over the
 * editor and back.
 */
public class ViewFlowNavigation extends LinearLayout implements IViewNavigation {

	/** What the storyboard asks the editor. */
	public interface ViewFlowNavigationProvider {
		/** Whether the editor's page takes the touch (e.g. on a selected area). */
		boolean isTouchEventHandledByViewEngine(MotionEvent event, int maxAreaCount);

		boolean isEmptyDoublePageAppendedAfterPageDelete();

		boolean shouldShowStoryboardHints();
	}

	/** Told when the storyboard comes over the editor (true) or goes back (false). */
	public interface ForegroundListener {
		void onForeground(boolean foreground);
	}

	private final UIS_Editor.IProjectNavigation mPrjNav;
	private final ViewFlowNavigationProvider mProvider;
	private final ForegroundListener mForegroundListener;
	private final LinearLayout mPages;
	private final TextView mHandle;
	private ListenerNavBar mListener;
	private IGroupPreviewEngine mPreviewEngine;
	private OnTouchListener mTouchListener;
	private GroupId mCurrent;
	private GroupId mPickedUp;
	private boolean mForeground;
	private boolean mHintShown;
	private boolean mRespectInLayout = true;
	private boolean mDnDMode;

	public ViewFlowNavigation(UIController controller, UIS_Editor.IProjectNavigation prjNav, ViewFlowNavigationProvider provider, ForegroundListener foregroundListener) {
		super(controller.getContext());
		mPrjNav = prjNav;
		mProvider = provider;
		mForegroundListener = foregroundListener;
		setOrientation(VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.light_background));

		mHandle = new TextView(getContext());
		mHandle.setGravity(Gravity.CENTER);
		mHandle.setText(R.string.editor_storyboard);
		mHandle.setOnClickListener(v -> setForeground(!mForeground));
		addView(mHandle, new LayoutParams(LayoutParams.MATCH_PARENT, UIProperties.dipToPix(24)));

		final HorizontalScrollView scroll = new HorizontalScrollView(getContext());
		mPages = new LinearLayout(getContext());
		scroll.addView(mPages);
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// the pages come with the editor's engine (UIS_Editor updates all group states then)
		setVisibility(GONE);
	}

	private void setForeground(boolean foreground) {
		mForeground = foreground;
		mForegroundListener.onForeground(foreground);
	}

	@Override
	public void setListener(ListenerNavBar listener) {
		mListener = listener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		mTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mTouchListener != null && mTouchListener.onTouch(this, ev)) {
			return true;
		}
		// behind the editor, a touch the page takes (e.g. on the selected area) is left to it
		if (!mForeground && ev.getActionMasked() == MotionEvent.ACTION_DOWN && mProvider.isTouchEventHandledByViewEngine(ev, 1)) {
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Rebuilds the page row from the project (order, previews, numbers, states). */
	@Override
	public void updateAllGroupStates() {
		if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
			// told from a worker (an undo snapshot taken behind the waiting dialog): the views change on the main thread
			post(this::updateAllGroupStates);
			return;
		}
		mPages.removeAllViews();
		final List<GroupId> ids = mPrjNav.getGroupIdsOrdered();
		for (int i = 0; i < ids.size(); i++) {
			mPages.addView(createPage(ids.get(i), i));
		}
	}

	private View createPage(GroupId gid, int index) {
		final int size = UIProperties.dipToPix(72);
		final FrameLayout page = new FrameLayout(getContext());
		page.setTag(gid);
		final int margin = UIProperties.GetMarginMin();
		page.setPadding(margin, margin, margin, margin);

		final ImageView preview = new ImageView(getContext());
		preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		final IBitmap bmp = mPreviewEngine == null ? null : mPreviewEngine.getGroupPreview(gid);
		if (bmp != null) {
			preview.setImageBitmap(AndroidBitmap.createAndroidBitmap(bmp).getDelegate());
		}
		final UIS_Editor.IProjectNavigation.GroupState state = mPrjNav.getGroupState(gid);
		preview.setBackgroundColor(state == UIS_Editor.IProjectNavigation.GroupState.EMPTY ? Color.LTGRAY : Color.WHITE);
		page.addView(preview, new FrameLayout.LayoutParams(size, size));

		final TextView number = new TextView(getContext());
		number.setText(mPrjNav.getFormattedPageNumber(index));
		page.addView(number, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		if (mPrjNav.isGroupRemovable(gid)) {
			final TextView remove = new TextView(getContext());
			remove.setText("×");
			remove.setOnClickListener(v -> removeGroup(gid));
			page.addView(remove, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		}

		page.setSelected(gid.equals(mCurrent));
		page.setAlpha(gid.equals(mPickedUp) ? 0.5f : 1f);
		page.setOnClickListener(v -> onPageClicked(gid));
		page.setOnLongClickListener(v -> {
			if (mDnDMode || !mPrjNav.isGroupMovable(gid)) {
				return false;
			}
			mPickedUp = gid;
			updateAllGroupStates();
			return true;
		});
		return page;
	}

	private void onPageClicked(GroupId gid) {
		if (mPickedUp != null) {
			final GroupId moved = mPickedUp;
			mPickedUp = null;
			if (!moved.equals(gid) && mPrjNav.isGroupMovable(gid) && mListener != null) {
				mListener.onSwapGroup(moved, gid);
			}
			updateAllGroupStates();
			return;
		}
		if (mListener != null) {
			mListener.onGroupIndexChange(gid);
		}
	}

	private void removeGroup(GroupId gid) {
		if (mListener == null) {
			return;
		}
		mListener.onRemoveGroup(gid);
		if (mProvider.isEmptyDoublePageAppendedAfterPageDelete()) {
			Toast.makeText(getContext(), R.string.editor_storyboard_empty_page_appended, Toast.LENGTH_LONG).show();
		}
		updateAllGroupStates();
	}

	private View findPage(GroupId grpId) {
		for (int i = 0; i < mPages.getChildCount(); i++) {
			if (grpId.equals(mPages.getChildAt(i).getTag())) {
				return mPages.getChildAt(i);
			}
		}
		return null;
	}

	@Override
	public RectF getViewRectOfNavElement(GroupId grpId) {
		final View page = findPage(grpId);
		if (page == null) {
			return null;
		}
		final Rect r = new Rect();
		page.getDrawingRect(r);
		offsetDescendantRectToMyCoords(page, r);
		return new RectF(r.left, r.top, r.right, r.bottom);
	}

	@Override
	public void onGroupAdded(GroupId grpId) {
		updateAllGroupStates();
	}

	@Override
	public void onGroupRemoved(GroupId grpId) {
		if (mPreviewEngine != null) {
			mPreviewEngine.invalidateGroupPreview(grpId);
		}
		updateAllGroupStates();
	}

	@Override
	public void setGroupId(GroupId grpId) {
		mCurrent = grpId;
		for (int i = 0; i < mPages.getChildCount(); i++) {
			mPages.getChildAt(i).setSelected(grpId.equals(mPages.getChildAt(i).getTag()));
		}
	}

	@Override
	public void setPreviewEngine(IGroupPreviewEngine engine) {
		mPreviewEngine = engine;
		updateAllGroupStates();
	}

	@Override
	public int getSolidHeight() {
		// the handle and the page row: the page is laid out above them
		return mHandle.getMeasuredHeight() + getChildAt(1).getMeasuredHeight();
	}

	/** While an area is dragged, the pages are drop targets: no picking up then. */
	@Override
	public void disableDnDMode() {
		mDnDMode = false;
	}

	@Override
	public void enableDnDMode() {
		mDnDMode = true;
		mPickedUp = null;
	}

	@Override
	public void setStartOfViewTools(int startY) {
		// the storyboard in front reaches up to the tools
		if (mForeground) {
			setMinimumHeight(Math.max(0, getBottom() - startY));
		}
	}

	@Override
	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	@Override
	public void show() {
		// the hint when the storyboard first shows (the editor's engine is not built with this view)
		if (getVisibility() != VISIBLE && !mHintShown && mProvider.shouldShowStoryboardHints()) {
			mHintShown = true;
			Toast.makeText(getContext(), R.string.editor_storyboard_hint, Toast.LENGTH_LONG).show();
		}
		setVisibility(VISIBLE);
	}

	@Override
	public void hide() {
		setVisibility(GONE);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean getRespectInLayout() {
		return mRespectInLayout;
	}

	@Override
	public void setRespectInLayout(boolean respectInLayout) {
		mRespectInLayout = respectInLayout;
	}

	@Override
	public void setPageDotsVisible(boolean visible) {
		mHandle.setVisibility(visible ? VISIBLE : GONE);
	}

	@Override
	public void destroy() {
		mPages.removeAllViews();
		if (mPreviewEngine != null) {
			mPreviewEngine.destroy();
		}
	}
}
