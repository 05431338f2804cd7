/*
 * Photobook touch engine that adds page buttons to the editor view: add pages, remove pages, and
 * shuffle layout right or left. On touch down, containsToolViewCustom records which button was
 * hit; moves keep that gesture only while the finger stays over the same button. onToolModeChanged
 * turns the recorded button into the active tool and reports it to PageButtons, and touch up calls
 * the matching listener. In portrait, the view centres on a single page plane, and the code picks
 * the left or right plane by comparing its centred x translation with the current one. The reset
 * width and left offset are widened by the shuffle button widths plus a margin, and the snap
 * overrides treat areas that cross the middle of the spread as overlapping.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch;

import android.content.Context;
import android.graphics.Rect;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

public class PTE_CewePhotobook extends PTE_Cewe {
	
	/**
	 * 15 dip converted to pixels once, when the engine is constructed.
	 */
	private final int buttonMargin = UIProperties.dipToPix(15.0f);

	private final PageButtons mPagesButtons;
	private ListenerOnClick mListenerOnClickAddPages;
	private ListenerOnClick mListenerOnClickRemPages;
	private ListenerOnClickShuffle mListenerOnShufflePageLayout;
	
	/**
	 * Button found on touch down; it becomes mToolMode only when the tool mode switches to
	 * VIEW_CUSTOM.
	 */
	private ToolModePhotobook mToolModeTouchDown;
	/**
	 * Active button; touch up dispatches on it, and it is reset to NONE by any tool mode other
	 * than VIEW_CUSTOM.
	 */
	private ToolModePhotobook mToolMode = ToolModePhotobook.NONE;


	public PTE_CewePhotobook(Context context, IGraphics graphics, ImageController imageController,
			int maxTexSize, float dpi, AreaHelper areaHelper, PageButtons pagesButtons,
			SnapController snapController, ImagePreviewsCallbacks imageCtrlCallbacks) {
		super(context, graphics, maxTexSize, dpi, areaHelper, snapController,
		      imageCtrlCallbacks);

		mPagesButtons = pagesButtons;
	}



	@Override
	protected boolean containsToolViewCustom(float x, float y) {
		// Reset first so that a button from an earlier gesture cannot carry over when nothing is
		// hit.
		mToolModeTouchDown = ToolModePhotobook.NONE;
		// Touch coordinates are multiplied by mViewMatrixS before they are tested against the
		// button hit rects.
		ToolModePhotobook hitTool = getHitTool((int) (x * mViewMatrixS), (int) (y * mViewMatrixS));
		
		// A shuffle hit is always captured, while add and remove hits count only when the page
		// buttons are visible; otherwise the base class decides.
		if (hitTool == ToolModePhotobook.SHUFFLE_PAGE_LAYOUT_RIGHT || hitTool == ToolModePhotobook.SHUFFLE_PAGE_LAYOUT_LEFT || mPagesButtons.isPageButtonsVisible()) {
			mToolModeTouchDown = hitTool;
			return mToolModeTouchDown != ToolModePhotobook.NONE || super.containsToolViewCustom(x, y);
		}
		return super.containsToolViewCustom(x, y);
	}

	/**
	 * The checks run in a fixed order, add, remove, shuffle right, then shuffle left, so
	 * overlapping rects resolve to the earlier button, and a disabled button is never hit.
	 */
	private ToolModePhotobook getHitTool(int x, int y) {
		if (mPagesButtons.isButtonAddEnabled() && mPagesButtons.getViewHitRectBtnAddPages().contains(x, y)) {
			return ToolModePhotobook.ADD_PAGES;
		} else if (mPagesButtons.isButtonRemoveEnabled() && mPagesButtons.getViewHitRectBtnRemPages().contains(x, y)) {
			return ToolModePhotobook.REM_PAGES;
		} else if (mPagesButtons.isButtonShufflePageLayoutRightEnabled() && mPagesButtons.getViewHitRectBtnShufflePageLayoutRight().contains(x, y)) {
			return ToolModePhotobook.SHUFFLE_PAGE_LAYOUT_RIGHT;
		} else if (mPagesButtons.isButtonShufflePageLayoutLeftEnabled() && mPagesButtons.getViewHitRectBtnShufflePageLayoutLeft().contains(x, y)) {
			return ToolModePhotobook.SHUFFLE_PAGE_LAYOUT_LEFT;
		}
		return ToolModePhotobook.NONE;
	}

	@Override
	protected boolean onTouchMoveViewToolCustom(float x, float y) {
		if (mToolModeTouchDown != ToolModePhotobook.NONE) {
			// Returns false once the finger leaves the button it went down on, or moves onto a
			// different button.
			return mToolModeTouchDown == getHitTool((int) (x * mViewMatrixS), (int) (y * mViewMatrixS));
		}
		return true;
	}

	@Override
	protected void onToolModeChanged(ToolMode toolMode) {
		// On entering VIEW_CUSTOM with a button captured, the base handling is skipped; without a
		// button, the base runs and mToolMode ends up NONE.
		if (toolMode == ToolMode.VIEW_CUSTOM) {
			if (mToolModeTouchDown == ToolModePhotobook.NONE) {
				super.onToolModeChanged(toolMode);
			}
			mToolMode = mToolModeTouchDown;
		} else {
			super.onToolModeChanged(toolMode);
			mToolMode = ToolModePhotobook.NONE;
		}
		mPagesButtons.setToolMode(mToolMode);
	}

	@Override
	protected void onTouchUpViewToolCustom(float x, float y) {
		// Null listeners are skipped, and the base touch-up runs afterwards in every case.
		switch (mToolMode) {
		case ADD_PAGES:
			if (mListenerOnClickAddPages != null)
				mListenerOnClickAddPages.onClick();
			break;
		case REM_PAGES:
			if (mListenerOnClickRemPages != null)
				mListenerOnClickRemPages.onClick();
			break;
		case SHUFFLE_PAGE_LAYOUT_RIGHT:
			// Shuffling right passes reverseOrder false, and shuffling left passes true.
			if (mListenerOnShufflePageLayout != null)
				mListenerOnShufflePageLayout.onClickShuffle(false);
			break;
		case SHUFFLE_PAGE_LAYOUT_LEFT:
			if (mListenerOnShufflePageLayout != null)
				mListenerOnShufflePageLayout.onClickShuffle(true);
			break;
		default:
			break;
		}
		super.onTouchUpViewToolCustom(x, y);
	}

	public enum ToolModePhotobook { NONE, ADD_PAGES, REM_PAGES, SHUFFLE_PAGE_LAYOUT_RIGHT, SHUFFLE_PAGE_LAYOUT_LEFT }

	public interface PageButtons {
		Rect getViewHitRectBtnShufflePageLayoutRight();
		Rect getViewHitRectBtnShufflePageLayoutLeft();
		Rect getViewHitRectBtnAddPages();
		Rect getViewHitRectBtnRemPages();
		void setToolMode(ToolModePhotobook toolModePhotobook);
		boolean isPageButtonsVisible();
		boolean isButtonAddEnabled();
		boolean isButtonRemoveEnabled();
		boolean isButtonShufflePageLayoutRightEnabled();
		boolean isButtonShufflePageLayoutLeftEnabled();
	}

	@Override
	protected boolean setMinMaxZoomAndCenterView(float prjBaseW, float prjBaseH,
												 int viewPortWidth, int viewPortHeight,
												 boolean includeLastZoom, Runnable runnable, boolean focusOnArea) {
		// A square viewport counts as landscape, which keeps the base zoom and centring.
		boolean landscape = viewPortWidth >= viewPortHeight;

		if (landscape) { // landscape
			return super.setMinMaxZoomAndCenterView(prjBaseW, prjBaseH, viewPortWidth,
			                                        viewPortHeight, includeLastZoom, runnable,
			                                        focusOnArea);
		} else {
			// When the view is nearer the left page and focusOnArea is set, Cover and DoublePage0
			// jump to the right page; from the right page, every other group jumps to the left
			// page. All of these calls pass false for centerOnPlane's focusOnArea, so no side
			// shift is applied here.
			if (isOnLeftPage(prjBaseH, viewPortWidth, viewPortHeight)) {
				if (focusOnArea && currentGroupHasMainSubgroupOnTheRight()) {//auto focus the new opened right subgroup
					return centerOnPlane(prjBaseH, viewPortWidth, viewPortHeight, includeLastZoom, runnable, PlaneType.RightPageCut, false);
				} else {
					return centerOnPlane(prjBaseH, viewPortWidth, viewPortHeight,
					                     includeLastZoom, runnable, PlaneType.LeftPageCut, false);
				}
			} else {
				if (focusOnArea && !currentGroupHasMainSubgroupOnTheRight()) {
					return centerOnPlane(prjBaseH, viewPortWidth, viewPortHeight, includeLastZoom, runnable, PlaneType.LeftPageCut, false);
				} else {
					return centerOnPlane(prjBaseH, viewPortWidth, viewPortHeight,
					                     includeLastZoom, runnable, PlaneType.RightPageCut,
					                     false);
				}
			}
		}
	}

	private boolean isOnLeftPage(float prjBaseH, int viewPortWidth, int viewPortHeight) {
		float diffLeft = getDiffToPlane(prjBaseH, viewPortWidth, viewPortHeight, PlaneType.LeftPageCut);
		float diffRight = getDiffToPlane(prjBaseH, viewPortWidth, viewPortHeight, PlaneType.RightPageCut);

		// On a tie, including both distances being 0 when there is no group, the view counts as
		// being on the right page.
		return diffLeft < diffRight;
	}

	/**
	 * Computes the same targetX that centerOnPlane would produce for the given plane and returns
	 * its distance from the current x translation.
	 */
	private float getDiffToPlane(float prjBaseH, int viewPortWidth, int viewPortHeight, PlaneType plane) {
		Group group = getGroup();
		if (group == null)
			return 0;

		float prjWidthPlane = group.getPlane(plane).getWidth();
		float prjInsetLeftPlane = group.getPlane(plane).getInset().getLeft();

		final float scaleXY = computeFillScale(prjWidthPlane, prjBaseH, viewPortWidth, viewPortHeight, true);

		final float targetX = getPaddingLeft() + (viewPortWidth - getPaddingLeft() - getPaddingRight()) / 2f - getPrjLeftToResetViewMatrix(prjWidthPlane) * scaleXY - prjInsetLeftPlane * scaleXY;

		return Math.abs(targetX - mViewMatrixX);
	}


	/**
	 * Scales so that the plane's width fills the viewport, then centres it between the paddings,
	 * offset by the reset left edge and the plane's left inset. Returns false without moving when
	 * there is no group.
	 */
	private boolean centerOnPlane(float prjHeightToResetViewMatrix, int viewPortWidth, int viewPortHeight, boolean animate, Runnable animRunnable, PlaneType plane, boolean focusOnArea) {

		Group group = getGroup();
		if (group == null)
			return false;

		float prjWidthPlane = group.getPlane(plane).getWidth();
		float prjInsetLeftPlane = group.getPlane(plane).getInset().getLeft();

		final float scaleXY = computeFillScale(prjWidthPlane, prjHeightToResetViewMatrix, viewPortWidth, viewPortHeight, true);

		float targetX = getPaddingLeft() + (viewPortWidth - getPaddingLeft() - getPaddingRight()) / 2f - getPrjLeftToResetViewMatrix(prjWidthPlane) * scaleXY
				- prjInsetLeftPlane * scaleXY;

		float targetY = getPaddingTop() + (viewPortHeight - getPaddingTop() - getPaddingBottom()) / 2f
				- getPrjTopToResetViewMatrix(prjHeightToResetViewMatrix) * scaleXY;

		// shift by one plane width to show the area beside the book
		if (focusOnArea && plane == PlaneType.LeftPageCut) {
			// For example, with a plane width of 300 and scaleXY of 2, targetX moves by 600, which
			// is one scaled page.
			targetX += prjWidthPlane * scaleXY;
		} else if (focusOnArea && plane == PlaneType.RightPageCut) {
			targetX -= prjWidthPlane * scaleXY;
		}

		return mGDviewMatrix.setScaleTranslate(scaleXY, scaleXY, targetX, targetY, animate,
		                                            animRunnable);
	}


	/////////////////////////// LISTENER /////////////////////////////
	public interface ListenerOnClick {
		void onClick();
	}

	public interface ListenerOnClickShuffle {
		void onClickShuffle(boolean reverseOrder);
	}

	public void setListenerOnClickAddPages(ListenerOnClick listenerOnClickAddPages) {
		mListenerOnClickAddPages = listenerOnClickAddPages;
	}

	public void setListenerOnShufflePageLayout(
			ListenerOnClickShuffle listenerOnShufflePageLayout) {
		mListenerOnShufflePageLayout = listenerOnShufflePageLayout;
	}

	public void setListenerOnClickRemPages(ListenerOnClick listenerOnClickRemPages) {
		mListenerOnClickRemPages = listenerOnClickRemPages;
	}


	/////////////////////////// SNAPS /////////////////////////////
	@Override
	protected boolean borderSnap_move(float[] coords, RectF calculatedRect, Area area) {
		// For a QR code area that straddles the centre line, coords[0] is shifted by half the
		// width minus the left edge; with a width of 1000 and left at 480, coords[0] grows by 20.
		if (area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
			if (calculatedRect.left < getFullRectCut().width()/2f &&
					calculatedRect.right > getFullRectCut().width()/2f)
				coords[0] -= calculatedRect.left - getFullRectCut().width()/2f;
		}
		return super.borderSnap_move(coords, calculatedRect, area);
	}

	@Override
	protected boolean isAreaCollidingWithPlane(float[] coords, boolean overlap) {
		boolean hasLeft = false;
		boolean hasRight = false;

		RectF fullRectCut = getFullRectCut();
		// Checks the even entries of coords against half the width; a point exactly on the middle
		// sets neither flag.
		for (int n=0;n<8;n+=2) {
			//we use the complete prj-dimensions, so that areas on the spine are excluded
			if (coords[n] < fullRectCut.right/2) {
				hasLeft = true;
			} else if (coords[n] > fullRectCut.right/2) {
				hasRight = true;
			}
		}

		// An area with corners on both sides of the middle is forced to count as overlapping, and
		// this is combined with the incoming flag.
		overlap |= (hasLeft && hasRight);
		return super.isAreaCollidingWithPlane(coords, overlap);
	}

	/**
	 * True only for the Cover and DoublePage0 groups.
	 */
	private boolean currentGroupHasMainSubgroupOnTheRight() {
		Group group = getGroup();
		if (group == null)
			return false;
		switch (group.getId()) {
			case Cover:
			case DoublePage0:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Acts only in portrait and only from the left page; in every other case it returns false
	 * without moving.
	 */
	public boolean switchToRightPage(boolean animate) {
		boolean landscape = mViewPortWidth >= mViewPortHeight;
		if (landscape) { // landscape
			// no page switching in landscape
		} else if (isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
			return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.RightPageCut, false);
		}
		return false;
	}

	/**
	 * From the left page, centres on the left plane shifted by one page width so that the space
	 * left of the book is shown.
	 */
	public boolean focusOnAreaLeftOfBook(boolean animate) {
		boolean landscape = mViewPortWidth >= mViewPortHeight;
		if (landscape) { // landscape
			// no page switching in landscape
		} else if (isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
			return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.LeftPageCut, true);
		}
		return false;
	}
	
	/**
	 * From the right page, centres on the right plane shifted the other way, so that the space
	 * right of the book is shown.
	 */
	public boolean focusOnAreaRightOfBook(boolean animate) {
		final boolean landscape = mViewPortWidth >= mViewPortHeight;
		if (landscape) { // landscape
			// no page switching in landscape
		} else if (!isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
			return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, 
					PlaneType.RightPageCut, true);
		}
		return false;
	}
	
	/**
	 * Acts only in portrait and only from the right page; in every other case it returns false.
	 */
	public boolean switchToLeftPage(boolean animate) {
		boolean landscape = mViewPortWidth >= mViewPortHeight;
		if (landscape) { // landscape
			// no page switching in landscape
		} else if (!isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
			return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animate, null, PlaneType.LeftPageCut, false);
		}
		return false;
	}

	@Override
	protected float getPrjLeftToResetViewMatrix(float prjWidthToResetViewMatrix) {
		// Half the width, reduced by both shuffle button widths and the margin; with a width of
		// 1000, buttons 60 wide and a margin of 45, this gives 335.
		return prjWidthToResetViewMatrix / 2f - mPagesButtons.getViewHitRectBtnShufflePageLayoutLeft().width() -
				mPagesButtons.getViewHitRectBtnShufflePageLayoutRight().width() - buttonMargin; // a margin for the addpages button
	}

	@Override
	protected float getPrjWidthToResetViewMatrix() {
		// Adds room for the buttons and margin on both sides; with the same numbers, 1000 + (60 +
		// 60 + 45) * 2 gives 1330.
		return getFullRectCut().width() + (mPagesButtons.getViewHitRectBtnShufflePageLayoutLeft().width() +
				mPagesButtons.getViewHitRectBtnShufflePageLayoutRight().width() + buttonMargin) * 2;// a margin for the addpages button
	}
	
}
