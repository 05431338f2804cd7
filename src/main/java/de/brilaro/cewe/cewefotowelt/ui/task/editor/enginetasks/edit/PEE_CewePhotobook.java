/*
 * Draws and drives the editing controls for one photobook double page on top of the shared
 * page-editing engine. The drawing pass positions the add-pages and remove-pages buttons (only on
 * the registered last double page) and the two shuffle-layout buttons beside the pages, and those
 * same drawable bounds are handed back to the touch side as hit rectangles. Enabled flags are
 * changed through the setters, which then refresh the drawable states through setToolMode. Dropped
 * templates and backgrounds are fanned out to the pages picked by the current drop section and
 * applied in a background future, while text styles and cover-text refinement are handled
 * directly. Refinement checks combine multiplicative error codes. The content-changed callback
 * runs after every setContent and removeContent.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.widget.Toast;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.TextStyle;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.RefinementData;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.RefinementErrorsAndInfos;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.UtilEmojiCleaner;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePhotobook;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.BackgroundProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.resources.designstyle.V2.model.Rulesets;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaRefinement;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;
import de.brilaro.html.Unit;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * Engine for photobook double pages that also serves as the PageButtons source the touch engine
 * queries for button positions and states.
 */
public class PEE_CewePhotobook extends PEE_Cewe implements PTE_CewePhotobook.PageButtons {

	/**
	 * Child indexes passed to DrawableContainer.selectDrawable; setToolMode chooses among these
	 * three per button.
	 */
	private static final int BTN_ENABLED = 0;
	private static final int BTN_DISABLED = 1;
	private static final int BTN_PRESSED = 2;

	/**
	 * Shuffle buttons are square, with each side equal to the add/remove button height.
	 */
	private final int mBtnShuffleHeight;
	private final int mBtnShuffleWidth;
	private final ArtworkDrawerPhotobook mArtworkDrawer;

	/**
	 * The bounds these drawables get during drawing are also the hit rectangles returned by the
	 * getViewHitRect methods, so touch handling follows the last drawn position.
	 */
	private DrawableContainer mBtnAddPages;
	private DrawableContainer mBtnRemovePages;
	private DrawableContainer mBtnShufflePageRight;
	private DrawableContainer mBtnShufflePageLeft;
	private Drawable mShuffleIcon;
	private final BookEditor mBookEditor;
	/**
	 * Changed only through the setters, and each setter refreshes the selected drawables
	 * afterwards.
	 */
	private boolean mBtnRemEnabled;
	private boolean mBtnAddEnabled;
	private boolean mBtnShufflePageLayoutRightEnabled;
	private boolean mBtnShufflePageLayoutLeftEnabled;

	// Called whenever content was set or removed
	private Runnable mOnContentChanged;

	/**
	 * Read from the photoworld configuration; when true, areaRefinementRequirements reports no
	 * errors and markAreaAsRefined only sets the refinement flag.
	 */
	private boolean mRefinementCheatActive;

	private BackgroundProvider mBackgroundProvider;
	/**
	 * Compared with the current group in isPageButtonsVisible; before setLastPageGrpId is called
	 * it is null.
	 */
	private GroupId mGrpIdLastPage;

	/**
	 * Width is 230dp when a page price could be found (room for the price suffix), else 200dp.
	 */
	private int mBtnAddRemHeight;
	private int mBtnAddRemWidth;
	private String mBtnAddText;
	private String mBtnRemText;
	private Resources mResources;
	/**
	 * Shared paint whose flags, size and colour are reset on every draw of the page buttons.
	 */
	private Paint mBtnAddRemTextPaint;
	private int mBtnAddRemTextSize;
	private float mBtnAddTextWidth;
	private float mBtnRemTextWidth;
	private int mBtnAddRemTextPaddingTop;

	/**
	 * Sizes the buttons for the screen class, loads their drawables, looks up the article's page
	 * step and add-on price for the labels, and measures the label widths once.
	 */
	public PEE_CewePhotobook(UIController controller, ImageController imageController, int projectGroupId, float viewRatio, AreaHelper areaHelper, BookEditor bookEditor, SnapController snapController,
							 ImagePreviewsCallbacks imagePreviewsCallbacks, ArtworkDrawerPhotobook artworkDrawerPhotobook, Runnable onContentChanged) {
		super(controller, controller.getGraphicsForEngines(), imageController, projectGroupId, viewRatio, areaHelper, snapController, imagePreviewsCallbacks);

		mOnContentChanged = onContentChanged;

		mResources = controller.getResources();

		// Button height in dp: 30 on smartphones, 48 on big tablets, 40 otherwise.
		final float w = UIProperties.IsScreenSmarphone() ? 30 : UIProperties.IsScreenTabletBig() ? 48 : 40;
		mBtnAddRemHeight = UIProperties.dipToPix(w);
		mBtnShuffleHeight = mBtnAddRemHeight;
		mBtnShuffleWidth = mBtnShuffleHeight;
		mArtworkDrawer = artworkDrawerPhotobook;

		// The cast holds only for container drawables such as state lists; width starts at 0 and
		// real bounds are set when drawn.
		mBtnAddPages = (DrawableContainer) mResources.getDrawable(android.R.drawable.btn_default_small);
		mBtnAddPages.setBounds(0, 0, 0, mBtnAddRemHeight);
		mBtnAddPages.selectDrawable(BTN_ENABLED);

		mBtnRemovePages = (DrawableContainer) mResources.getDrawable(android.R.drawable.btn_default);
		mBtnRemovePages.setBounds(0, 0, 0, mBtnAddRemHeight);
		mBtnRemovePages.selectDrawable(BTN_ENABLED);

		// The blank button resource has to be a container drawable as well, since selectDrawable
		// is used on it.
		mBtnShufflePageRight = (DrawableContainer) mResources.getDrawable(R.drawable.btn_blank);
		mBtnShufflePageRight.setBounds(0, 0, 0, mBtnShuffleHeight);
		mBtnShufflePageRight.selectDrawable(BTN_ENABLED);

		mBtnShufflePageLeft = (DrawableContainer) mResources.getDrawable(R.drawable.btn_blank);
		mBtnShufflePageLeft.setBounds(0, 0, 0, mBtnShuffleHeight);
		mBtnShufflePageLeft.selectDrawable(BTN_ENABLED);

		mShuffleIcon = mResources.getDrawable(R.drawable.uis_editor_btn_page_shuffle);
		mShuffleIcon.setBounds(0, 0, 0, mBtnShuffleHeight);

		mBookEditor = bookEditor;

		// The refinement font test switch decides mRefinementCheatActive for the lifetime of this
		// engine.
		CWMConfiguration config = controller.getCEWE().getModule( CWMConfiguration.class);
		mRefinementCheatActive = config.getPhotoworldConfiguration().isRefinementFontTestEnabled();

		mBackgroundProvider = controller.getCEWE().getModule( CWMResources.class).getFactory().getBackgroundProvider();

		// Defaults to 8 pages per step; it stays at 8 only if the article lookup itself throws.
		int pages = 8;
		Money pagePrice = null;
		try {
			ArticleProvider ap = controller.getCEWE().getModule( CWMResources.class).getFactory().getArticleProvider();
			pages = ap.getArticleById(bookEditor.getDocument().getArticleIdAsInt()).getPageStep();
			// Looks for the page add-on matching the page step and, if there is one, prices a
			// quantity of 1 with the first delivery type.
			List<AddOn> addOns = ap.getAddOnsByArticle(bookEditor.getDocument().getArticleIdAsInt(),
					AddonCategory.getAddonPagesForPageStep(pages));
			if(addOns.size() > 0) {
				DeliveryType deliveryType = ap.getDeliveryTypes().get(0);
				pagePrice = ap.getAddonPrice(bookEditor.getDocument().getArticleIdAsInt(), addOns.get(0).getId(), 1, deliveryType);
			}
		} catch(EntityNotFoundException e) {
			// A missing article or add-on leaves pagePrice null, so the labels are built without a
			// price.
			LoggerFactory.getLogger(PEE_CewePhotobook.class).warn("failed to get additional Pages price for "+ bookEditor.getDocument().getArticleIdAsInt());
		}

		mBtnAddRemTextSize = UIProperties.dipToPix(16);

		// Example: page step 4 and a price formatted as 2,00 give the labels "add 4 pages (+2,00)"
		// and "remove 4 pages (-2,00)", with the wording from the string resources.
		if(pagePrice != null) {
			mBtnAddRemWidth = UIProperties.dipToPix(230);
			String price = Formatter.formatMoney(controller.getContext(), pagePrice);
			mBtnAddText = mResources.getString(R.string.pb_button_add_pages_variable_count, pages) + " (+" + price + ")";
			mBtnRemText = mResources.getString(R.string.pb_button_remove_pages_variable_count, pages) + " (-" + price + ")";
		} else {
			mBtnAddRemWidth = UIProperties.dipToPix(200);
			mBtnAddText = mResources.getString(R.string.pb_button_add_pages_variable_count, pages);
			mBtnRemText = mResources.getString(R.string.pb_button_remove_pages_variable_count, pages);
		}
		mBtnAddRemTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		mBtnAddRemTextPaint.setFilterBitmap(true);
		mBtnAddRemTextPaint.setColor(Color.BLACK);
		mBtnAddRemTextPaint.setTextSize(mBtnAddRemTextSize);
		// Measured at the unscaled size; drawing multiplies these widths by the same scale as the
		// text size, so centering stays correct.
		mBtnAddTextWidth = mBtnAddRemTextPaint.measureText(mBtnAddText);
		mBtnRemTextWidth = mBtnAddRemTextPaint.measureText(mBtnRemText);
		mBtnAddRemTextPaddingTop = UIProperties.dipToPix(4);
	}

	/**
	 * Draws the shuffle buttons on every double page and, only when this is the last double page,
	 * the remove and add buttons below the right page, shrunk to fit; always finishes with the
	 * base class drawing.
	 */
	@Override
	protected boolean drawViewToolCustom(Canvas canvas, boolean forPrint) {

		// Position of the current double page within the book, in a range [0...1]
		final float bookPos = (float) getProjectGroupId().getLogicalPageNumber() / (float) mBookEditor.getLastDoublePage().getLogicalPageNumber();
		// Maps the position to 1..5, e.g. bookPos 0.25 gives round(3.75)=4, and the last page
		// (bookPos 1) gives 0, raised to the minimum of 1.
		final int mulSquare = Math.max(Math.round((1f - bookPos) * 5f), 1);

		RuntimeContext.Screen primary = RuntimeContext.getInstance().getScreens().get( 0);
		float scale;

		RectF r = getFullRectCut();
		// Buttons may take at most 40% of the visible page width; e.g. a 400px-wide rect at view
		// scale 1 allows 160px, so a 460px button is drawn at scale about 0.35.
		float maxSize = r.width()* 0.4f * mViewMatrixS;

		if(mBtnAddRemWidth > maxSize) {
			scale = maxSize / (float) mBtnAddRemWidth;
		} else {
			scale = 1f;
		}
		float l;
		float t;

		// Drawn before the visibility check so shuffle buttons appear on every double page.
		drawShuffleButtons(canvas, r, mViewMatrixS);

		if(!isPageButtonsVisible()) {
			return super.drawViewToolCustom(canvas, forPrint);
		}
		// draw remove button
		l = (int) (r.left + r.width() * 0.75f * mViewMatrixS - mBtnAddRemWidth /2*scale);
		// The remove button is centered at 75% of the page width (middle of the right page), with
		// its bottom edge at 75% of the height.
		t = (int) (r.height() * 0.75 * mViewMatrixS - mBtnAddRemHeight * scale);
		// These bounds become the remove-pages hit rectangle.
		mBtnRemovePages.setBounds((int) (l), (int) t, (int) (l + mBtnAddRemWidth*scale), (int) (t + mBtnAddRemHeight*scale));
		mBtnRemovePages.draw(canvas);
		// Centers the label: e.g. a 200px button and 120px text shift the text start by 40px times
		// scale.
		l += (mBtnAddRemWidth / 2 - mBtnRemTextWidth / 2f)*scale;
		// The two half text sizes cancel out, so the baseline lies half a button height plus the
		// top padding below the button top.
		t+= (mBtnAddRemHeight/2 - mBtnAddRemTextSize/2 + mBtnAddRemTextSize/2 + mBtnAddRemTextPaddingTop)*scale;
		// setFlags replaces the flags set in the constructor, which is why anti-aliasing is
		// switched on again right after.
		mBtnAddRemTextPaint.setFlags(Paint.LINEAR_TEXT_FLAG);
		mBtnAddRemTextPaint.setAntiAlias(true);
		mBtnAddRemTextPaint.setTextSize(mBtnAddRemTextSize*scale);
		// Grey text marks a disabled button; the drawable state itself is set in setToolMode.
		mBtnAddRemTextPaint.setColor(mBtnRemEnabled?Color.BLACK:0xFFAAAAAA);
		canvas.drawText(mBtnRemText, (int) l, (int) t, mBtnAddRemTextPaint);

		// draw add pages button
		l = (int) (r.left + r.width() * 0.75f * mViewMatrixS - mBtnAddRemWidth /2*scale);
		t = (int) (r.height() * 0.75 * mViewMatrixS - mBtnAddRemHeight * scale);
		// The add button sits one button height plus the standard margin below the remove button,
		// both scaled.
		t = (int) (t + (UIProperties.GetMargin() + mBtnAddRemHeight)*scale);
		mBtnAddPages.setBounds((int) l, (int) t, (int) (l + mBtnAddRemWidth*scale), (int) (t + mBtnAddRemHeight*scale));
		mBtnAddPages.draw(canvas);
		l += (mBtnAddRemWidth / 2 - mBtnAddTextWidth / 2f)*scale;
		t+= (mBtnAddRemHeight/2 - mBtnAddRemTextSize/2 + mBtnAddRemTextSize/2 + mBtnAddRemTextPaddingTop)*scale;
		// Text size stays at the scaled value set for the remove label, so only the colour changes
		// here.
		mBtnAddRemTextPaint.setColor(mBtnAddEnabled?Color.BLACK:0xFFAAAAAA);
		canvas.drawText(mBtnAddText, (int) l, (int) t, mBtnAddRemTextPaint);
		return super.drawViewToolCustom(canvas, forPrint);
	}
	
	/**
	 * Places each enabled shuffle button just outside its page edge with the icon inset on top;
	 * the scale argument moves the positions but the button size stays unscaled.
	 */
	private void drawShuffleButtons(Canvas canvas, RectF r, float scale) {
		// draw shuffle page left/right buttons
		int paddingHorizontal = UIProperties.dipToPix(4);
		int paddingVertical = UIProperties.dipToPix(4);
		// Button right
		int l = (int) ((r.width() * scale) + (mArtworkDrawer.getPaddingRight()*scale));
		// Bottom of the button lines up with the bottom of the cut rect, shifted 4dp further down.
		int t = (int) ((r.height() * scale) - mBtnShuffleHeight + paddingVertical);
		
		// When disabled nothing is drawn and the bounds keep their previous values, which the
		// right hit-rect getter still returns.
		if(mBtnShufflePageLayoutRightEnabled) {
			mBtnShufflePageRight.setBounds(l, t, l + mBtnShuffleWidth, t + mBtnShuffleHeight);
			mBtnShufflePageRight.draw(canvas);
			// Icon inset of 1.5 times 4dp per side, e.g. a 30dp button leaves an 18dp icon.
			float buffer = paddingHorizontal * 1.5f;
			// One icon drawable serves both buttons, so its bounds are set right before each draw.
			mShuffleIcon.setBounds((int) (l + buffer), (int) (t + buffer), (int) (l + mBtnShuffleWidth - buffer), (int) (t + mBtnShuffleHeight - buffer));
			mShuffleIcon.draw(canvas);
		}
		// Button left
		l = (int) ((r.left * scale) - mBtnShuffleWidth - (mArtworkDrawer.getPaddingLeft()*scale));
		t = (int) ((r.height() * scale) - mBtnShuffleHeight + paddingVertical);
		if(mBtnShufflePageLayoutLeftEnabled) {
			mBtnShufflePageLeft.setBounds(l, t, l + mBtnShuffleWidth, t + mBtnShuffleHeight);
			mBtnShufflePageLeft.draw(canvas);
			float buffer = paddingHorizontal * 1.5f;
			mShuffleIcon.setBounds((int) (l + buffer), (int) (t + buffer), (int) (l + mBtnShuffleWidth - buffer), (int) (t + mBtnShuffleHeight - buffer));
			mShuffleIcon.draw(canvas);
		}

	}

	/**
	 * Moves the area onto the right page if it spans both pages.
	 */
	@Override
	public void moveQRAreaIfNeeded(Area area) {
		// The base adjustment runs first; the straddle check then uses the area's updated
		// position.
		super.moveQRAreaIfNeeded(area);
		RectF r = getFullRectCut();

		// Corner coordinates stored as x,y pairs; the loop below steps by 2 and reads only the x
		// values.
		float[] points = { area.getLeft(), area.getTop(), area.getLeft() + area.getWidth(), area.getTop(), area.getLeft(), area.getTop() + area.getHeight(),
				area.getLeft() + area.getWidth(), area.getTop() + area.getHeight() };

		boolean left = false;
		boolean right = false;
		// A corner lying exactly on the page middle counts for neither side.
		for(int a = 0; a < points.length; a += 2) {
			if(points[a] < (r.right / 2f)) {
				left = true;
			} else if(points[a] > (r.right / 2f)) {
				right = true;
			}
		}

		// Example: r.right 1000 puts the middle at 500; an area at left 450 with width 100 has
		// corners at 450 and 550, so its left becomes 501 and its width is kept.
		if(left && right) {
			area.setLeft((r.right / 2f) + 1f);
		}
	}

	/**
	 * Returns the drawable's bounds Rect, which the platform may hand out as the drawable's own
	 * instance, so callers should not modify it.
	 */
	@Override
	public Rect getViewHitRectBtnAddPages() {
		return mBtnAddPages.getBounds();
	}

	@Override
	public Rect getViewHitRectBtnRemPages() {
		return mBtnRemovePages.getBounds();
	}

	@Override
	public Rect getViewHitRectBtnShufflePageLayoutRight() {
		return mBtnShufflePageRight.getBounds();
	}

	@Override
	public Rect getViewHitRectBtnShufflePageLayoutLeft() {
		return mBtnShufflePageLeft.getBounds();
	}

	/**
	 * Registers which group shows the add/remove page buttons.
	 */
	public void setLastPageGrpId(GroupId grpId) {
		mGrpIdLastPage = grpId;
	}

	/**
	 * Shows the button for the given mode as pressed and every other button as enabled or disabled
	 * by its flag; null leaves all states unchanged and NONE shows no pressed button.
	 */
	@Override
	public void setToolMode(PTE_CewePhotobook.ToolModePhotobook mode) {
		if(mode == null) {
			return;
		}
		switch(mode) {
			case NONE:
				mBtnRemovePages.selectDrawable(mBtnRemEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnAddPages.selectDrawable(mBtnAddEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnShufflePageRight.selectDrawable(mBtnShufflePageLayoutRightEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnShufflePageLeft.selectDrawable(mBtnShufflePageLayoutLeftEnabled ? BTN_ENABLED : BTN_DISABLED);
				break;
			case ADD_PAGES:
				mBtnRemovePages.selectDrawable(mBtnRemEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnShufflePageRight.selectDrawable(mBtnShufflePageLayoutRightEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnShufflePageLeft.selectDrawable(mBtnShufflePageLayoutLeftEnabled ? BTN_ENABLED : BTN_DISABLED);
				// The pressed state is chosen without checking mBtnAddEnabled.
				mBtnAddPages.selectDrawable(BTN_PRESSED);
				break;
			case REM_PAGES:
				mBtnAddPages.selectDrawable(mBtnAddEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnShufflePageRight.selectDrawable(mBtnShufflePageLayoutRightEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnShufflePageLeft.selectDrawable(mBtnShufflePageLayoutLeftEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnRemovePages.selectDrawable(BTN_PRESSED);
				break;
			case SHUFFLE_PAGE_LAYOUT_RIGHT:
				mBtnRemovePages.selectDrawable(mBtnRemEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnAddPages.selectDrawable(mBtnAddEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnShufflePageLeft.selectDrawable(mBtnShufflePageLayoutLeftEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnShufflePageRight.selectDrawable(BTN_PRESSED);
				break;
			case SHUFFLE_PAGE_LAYOUT_LEFT:
				mBtnRemovePages.selectDrawable(mBtnRemEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnAddPages.selectDrawable(mBtnAddEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnShufflePageRight.selectDrawable(mBtnShufflePageLayoutRightEnabled ? BTN_ENABLED : BTN_DISABLED);
				mBtnShufflePageLeft.selectDrawable(BTN_PRESSED);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isPageButtonsVisible() {
		// Compares group ids by reference with the one set in setLastPageGrpId.
		return mPrjGroupId == mGrpIdLastPage;
	}

	@Override
	public boolean isButtonRemoveEnabled() {
		return mBtnRemEnabled;
	}

	@Override
	public boolean isButtonAddEnabled() {
		return mBtnAddEnabled;
	}

	@Override
	public boolean isButtonShufflePageLayoutRightEnabled() {
		return mBtnShufflePageLayoutRightEnabled;
	}

	@Override
	public boolean isButtonShufflePageLayoutLeftEnabled() {
		return mBtnShufflePageLayoutLeftEnabled;
	}

	/**
	 * Switching back to NONE refreshes the drawable state and also clears any pressed button.
	 */
	public void setBtnRemEnabled(boolean enabled) {
		mBtnRemEnabled = enabled;
		setToolMode(PTE_CewePhotobook.ToolModePhotobook.NONE);
	}

	public void setBtnAddEnabled(boolean enabled) {
		mBtnAddEnabled = enabled;
		setToolMode(PTE_CewePhotobook.ToolModePhotobook.NONE);
	}

	/**
	 * leftPage true updates the left shuffle button, false the right one.
	 */
	public void setBtnShufflePageLayoutEnabled(boolean leftPage, boolean enabled) {
		if(leftPage)
			mBtnShufflePageLayoutLeftEnabled = enabled;
		else
			mBtnShufflePageLayoutRightEnabled = enabled;

		setToolMode(PTE_CewePhotobook.ToolModePhotobook.NONE);
	}

	/**
	 * Chooses the right page when the plane's center lies right of the full cut rect's center; an
	 * exactly centered plane counts as the left page.
	 */
	@Override
	protected String getCurrentBackgroundId(RectF planeRect) {
		String bgId;
		final boolean targetRightPage = planeRect.centerX() > getFullRectCut().centerX();
		if(targetRightPage)
			bgId = mBookEditor.getRightBackgroundAreaId(getProjectGroupId());
		else
			bgId = mBookEditor.getLeftBackgroundAreaId(getProjectGroupId());

		return bgId;
	}

	/**
	 * Runs the change on the GCD queue labelled "setBackground"; the cover has its own call, other
	 * groups use the same left/right center test as getCurrentBackgroundId.
	 */
	@Override
	protected ListenableFuture<List<String>> setBackground(final Object background, final RectF planeRect) {
		return GCD.submit("setBackground", new Callable<List<String>>() {
			@Override
			public List<String> call() throws Exception {
				Id uri = ((AbsAdapterBackgrounds.IBackground) background).getUri();
				if(mPrjGroupId == GroupId.Cover) {
					return mBookEditor.setProductionBackgroundCover(uri);
				} else {
					final boolean targetRightPage = planeRect.centerX() > getFullRectCut().centerX();
					if(targetRightPage)
						return mBookEditor.setProductionBackgroundRight(mPrjGroupId, uri);
					else
						return mBookEditor.setProductionBackgroundLeft(mPrjGroupId, uri);
				}
			}
		});

	}

	/**
	 * Delegates to BookEditor's marked-plane test instead of the base class geometry.
	 */
	@Override
	protected boolean isAreaInPlane(Area area, RectF planeRectCut) {
		return BookEditor.isAreaInMarkedPlane(area, planeRectCut);
	}

	/**
	 * After the base defaults, BookEditor applies its own area properties with null for both extra
	 * arguments; failures are only logged, so area creation goes on.
	 */
	@Override
	protected void setAreaPropertiesForNewArea(Area area) {
		super.setAreaPropertiesForNewArea(area);
		try {
			mBookEditor.setAreaProperties(area, null, null);
		} catch(InterruptedException ex) {
			ex.printStackTrace();
		} catch(ApplicationException ex) {
			Log.e(getClass(), "Failed to set area properties", ex);
		}
	}

	/**
	 * After a template is set, BookEditor fills properties into the group's empty areas;
	 * exceptions are printed, not rethrown.
	 */
	@Override
	protected void setAreaPropertiesAfterSetTemplate(String[] newAreaIds) {
		super.setAreaPropertiesAfterSetTemplate(newAreaIds);
		try {
			mBookEditor.applyPropertiesToEmptyAreas(getProjectGroupId());
		} catch(InterruptedException ex) {
			ex.printStackTrace();
		} catch(ApplicationException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pass-through hook; the template branch of setContent calls it once per page with the new
	 * area ids.
	 */
	@Override
	protected void onSetTemplate(String[] newIds) {
		super.onSetTemplate(newIds);
	}

	/**
	 * Routes a dropped item by type: templates and backgrounds fan out over the pages of the drop
	 * section, text applies a design style, refinement data adds or removes refinement; anything
	 * else goes to the base class.
	 */
	@Override
	public boolean setContent(final Object firstItem, final Vec2f pos, final IProjectEditEngine.OnSetContentListener done) {
		// Stays null unless a template or background was dropped onto a known section, and null
		// later sends the item to super.setContent.
		List<ToApply> applyTo = null;
		boolean result;
		try {
			if((firstItem instanceof Template || firstItem instanceof AbsAdapterBackgrounds.IBackground) && mSetContentSection != null) {

				switch(mSetContentSection) {
					case APPLY_TO_LEFT_PAGE:
						applyTo = new LinkedList<ToApply>();
						// Empty pages are skipped, so dropping on an empty page leaves an empty
						// list and the future has nothing to apply.
						if(!mBookEditor.isLeftPageEmpty(getProjectGroupId()))
							applyTo.add(new ToApply(getProjectGroupId(), PlaneType.LeftPageCut));
						break;
					case APPLY_TO_RIGHT_PAGE:
						applyTo = new LinkedList<ToApply>();
						if(!mBookEditor.isRightPageEmpty(getProjectGroupId()))
							applyTo.add(new ToApply(getProjectGroupId(), PlaneType.RightPageCut));
						break;
					case APPLY_TO_CURRENT_PAGE:
						applyTo = new LinkedList<ToApply>();
						if(!mBookEditor.isLeftPageEmpty(getProjectGroupId()))
							applyTo.add(new ToApply(getProjectGroupId(), PlaneType.LeftPageCut));
						if(!mBookEditor.isRightPageEmpty(getProjectGroupId()))
							applyTo.add(new ToApply(getProjectGroupId(), PlaneType.RightPageCut));
						break;
					// Every group except the cover contributes its non-empty left and right pages,
					// e.g. three full double pages give six entries.
					case APPLY_TO_ALL_PAGES:
						LinkedList<ToApply> toApplyList = new LinkedList<ToApply>();
						ProjectDocument doc = (ProjectDocument) mProject.getModel().get();

						for(Group g : doc.getGroups()) {
							if(g.getId().equals(GroupId.Cover)) {
								continue;
							}
							GroupId gid = g.getId();

							if(!mBookEditor.isLeftPageEmpty(gid))
								toApplyList.add(new ToApply(gid, PlaneType.LeftPageCut));
							if(!mBookEditor.isRightPageEmpty(gid))
								toApplyList.add(new ToApply(gid, PlaneType.RightPageCut));

						}
						applyTo = toApplyList;
						break;
					default:
						// The finally block still runs the content-changed callback when this is
						// thrown.
						throw new NotYetImplementedException("Unknown dropsection!");
				}
			} else if(firstItem instanceof Text) {
				// Without a marked area a new text area is created at pos; with one, the style is
				// applied to the marked area.
				if(mObjMarked == null) {
					AreaHtml areaHtml = createAreaHtml(pos);
					final Text text = (Text) firstItem;
					boolean result2;
					result2 = setDesignStyleTextProperties(areaHtml.getArea(), text, done);
					// Auto refinement happens only when the book has a refinement type, no cover
					// text area is refined yet and the new area meets the requirements.
					if(UtilProject.getRefinementType((ProjectDocumentBook) getData()) != RefinementType.NONE) {
						boolean qualifies = autoRefineArea((ProjectDocumentBook) getData(), areaHtml);
						if(qualifies) {
							markAreaAsRefined(areaHtml.getArea(), UtilProject.getRefinementType((ProjectDocumentBook) getData()));
						}
					}
					return result2;
				} else {
					return setDesignStyleTextProperties(mObjMarked, (Text) firstItem, done);
				}

			} else if(firstItem instanceof RefinementData) {
				// A non-zero add-on id asks to refine the marked area; id 0 asks to remove
				// refinement.
				if(((RefinementData) firstItem).getAddOnId() != 0) {
					// 0 means all requirements are met; otherwise the value is a product of error
					// factors.
					int errorCode = areaRefinementRequirements(mObjMarked);
					if(errorCode != 0) {
						// For codes made only of font, size or emoji factors the first branch does
						// nothing and execution continues, since markAreaAsRefined corrects those;
						// any other factor shows its error text and aborts.
						if(RefinementErrorsAndInfos.ErrorCode.containsOnlyThisErrorCodes(errorCode, RefinementErrorsAndInfos.ErrorCode.FontNotOnWhitelist,
								RefinementErrorsAndInfos.ErrorCode.TextSizeTooSmall, RefinementErrorsAndInfos.ErrorCode.TextContainsEmoji));
						else {
							// The toast is posted to the main thread because this may run off it.
							main.runLater(new Runnable() {
								@Override
								public void run() {
									String err = RefinementErrorsAndInfos.getErrorText(mController.getContext(), errorCode);
									Toast.makeText(mController.getContext(), err, Toast.LENGTH_LONG).show();
								}
							});
							return false;
						}
					}
					// Read before marking, because marking can rewrite the text; only non-empty
					// areas get the adjustment toast.
					boolean newArea = mObjMarked.getAbstraction(AreaHtml.class).isEmpty();
					markAreaAsRefined(mObjMarked, ((RefinementData) firstItem).getRefinementType());
					mBookEditor.setRefinement(((RefinementData) firstItem).getRefinementType(), ((RefinementData) firstItem).getAddOnId());
					if(errorCode != 0 && !newArea)
						main.runLater(new Runnable() {
							@Override
							public void run() {
								String adj = RefinementErrorsAndInfos.getAdjustmentText(mController.getContext(), errorCode);
								Toast.makeText(mController.getContext(), adj, Toast.LENGTH_LONG).show();
							}
						});
					result = true;
					if(done != null)
						done.onSetContent(Optional.<String>none(), HistoryAction.SET_CONTENT);
					return result;
				} else if((mObjMarked != null && mObjMarked.getType() == AreaType.Html && mObjMarked.getAbstraction(AreaHtml.class).willBeRefined())) {
					mObjMarked.getAbstraction(AreaHtml.class).setWillBeRefined(false);
					mObjMarked.getAbstraction(AreaHtml.class).setMinAutoTextSize(0);
					mBookEditor.setRefinement(((RefinementData) firstItem).getRefinementType(), ((RefinementData) firstItem).getAddOnId());
					result = true;
					if(done != null)
						done.onSetContent(Optional.<String>none(), HistoryAction.SET_CONTENT);
					return result;
				} else {
					return false;
				}
			}

			// Reached only by items not handled above; clears the section so a later drop does not
			// reuse it.
			mSetContentSection = null;
			if(applyTo == null) {
				return super.setContent(firstItem, pos, done);
			}

			ListenableFuture<Boolean> setContentFuture = null;

			result = true;

			if(firstItem instanceof Template) {
				final Template template = (Template) firstItem;

				// The template listener hears about the template now and again through
				// onTemplateSet when the future ends, on success or failure.
				if(mListenerOnTemplate != null) {
					mListenerOnTemplate.onTemplate(template);
				}

				// The lambda runs once per page entry; each page gets the layout inside its plane
				// inset, and the returned area ids go to onSetTemplate.
				setContentFuture = applyToEach(item -> {
					RectF rectF = ((ProjectDocument) mProject.getModel().get()).getPlane(item.group, item.plane).getInset().asRectF();
					onSetTemplate(setLayout(template, rectF));

					return true;
				}, applyTo);
			} else if(firstItem instanceof AbsAdapterBackgrounds.IBackground) {
				final AbsAdapterBackgrounds.IBackground iBackground = (AbsAdapterBackgrounds.IBackground) firstItem;
				setContentFuture = applyToEach(item -> {
					// The group can be the cover when the section refers to the current page and
					// that page is the cover.
					if(item.group == GroupId.Cover) {
						mBookEditor.setProductionBackgroundCover(iBackground.getUri());
					} else {
						if(item.plane == PlaneType.LeftPageCut)
							mBookEditor.setProductionBackgroundLeft(item.group, iBackground.getUri());
						else if(item.plane == PlaneType.RightPageCut)
							mBookEditor.setProductionBackgroundRight(item.group, iBackground.getUri());
					}

					return true;
				}, applyTo);
			} else {
				// Other item types with a section set yield false and start no future.
				result = false;
			}

			if(setContentFuture != null) {
				final List<ToApply> finalApplyTo = applyTo;
				// Shows progress at once and cannot be cancelled, so the user waits until every
				// page is updated.
				DefaultFutureManager.getInstance(mController.getContext()).prepare(setContentFuture).setCancelable(false).setProgressDelay(0).attach()
						.addCallback(new FutureCallback<Boolean>() {

							@Override
							public void onSuccess(Boolean val) {
								if(firstItem instanceof Template && mListenerOnTemplate != null) {
									mListenerOnTemplate.onTemplateSet((Template) firstItem);
								}
								mController.post(new Runnable() {
									@Override
									public void run() {
										dispatchOnDirtyObjectsAll();
									}
								});
								// More than two entries (more than one double page) are recorded
								// as a multi-background change, e.g. 6 entries; one or two are a
								// single content change.
								if(finalApplyTo.size() > 2) {
									if(done != null) {
										done.onSetContent(Optional.<String>none(), HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED);
									}
								} else {
									if(done != null) {
										done.onSetContent(Optional.<String>none(), HistoryAction.SET_CONTENT);
									}
								}
								// Each entry invalidates its group's preview, so a double page
								// with both sides changed is invalidated twice.
								for(ToApply item : finalApplyTo) {
									onPreviewInvalidated(item.group);
								}
							}

							@Override
							public void onFailure(Throwable err) {
								if(firstItem instanceof Template && mListenerOnTemplate != null) {
									mListenerOnTemplate.onTemplateSet((Template) firstItem);
								}
								mController.post(new Runnable() {
									@Override
									public void run() {
										dispatchOnDirtyObjectsAll();
									}
								});
								if(done != null) {
									done.onSetContent(Optional.<String>none(), HistoryAction.SET_CONTENT);
								}
							}
						});
			}

			// Returned before the future finishes: true means the work was scheduled.
			return result;
		} finally {
			// Runs on every return and exception, so listeners hear of each attempt, including
			// failed ones.
			mOnContentChanged.run();
		}
	}

	/**
	 * Text items dropped onto a given area get the design style; other items go to the base class,
	 * and the content-changed callback runs either way.
	 */
	@Override
	protected boolean setContent(Area area, Object firstItem, IProjectEditEngine.OnSetContentListener done) {
		try {
			if(firstItem instanceof Text) {
				return setDesignStyleTextProperties(area, (Text) firstItem, done);
			} else {
				return super.setContent(area, firstItem, done);
			}
		} finally {
			mOnContentChanged.run();
		}
	}

	/**
	 * Copies the text rule onto the area's html content, marks all objects dirty and reports the
	 * area id to the listener; always returns true.
	 */
	protected boolean setDesignStyleTextProperties(Area area, Text textProperties, IProjectEditEngine.OnSetContentListener done) {
		AreaProperties.applyTextRule(area.getAbstraction(AreaHtml.class), textProperties);
		dispatchOnDirtyObjectsAll();
		if(done != null) {
			done.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
		}
		return true;

	}

	/**
	 * Keeps at most one refined cover area: refines only if none is flagged yet and this area
	 * qualifies.
	 */
	protected boolean autoRefineArea(ProjectDocumentBook doc, AreaHtml html) {
		return !hasRefinedArea(doc) && areaQualifiesForRefinement(html.getArea());
	}

	/**
	 * Only cover areas are searched, since refinement is tied to the cover.
	 */
	protected boolean hasRefinedArea(ProjectDocumentBook doc) {
		for(Area a : doc.getGroup(GroupId.Cover).getSortedAreas()) {
			if(a.getType() == AreaType.Html && a.getAbstraction(AreaHtml.class).willBeRefined()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wrapped so the content-changed callback runs even if removal throws.
	 */
	@Override
	public String removeContent() {
		try {
			return super.removeContent();
		} finally {
			mOnContentChanged.run();
		}
	}

	/**
	 * Flags a text area for refinement, first fixing its font, size and emoji problems, and clears
	 * the flag on every other cover text area; in test mode it only sets the flag.
	 */
	@Override
	public void markAreaAsRefined(Area area, RefinementType type) {
		if(mRefinementCheatActive && area.hasAbstraction(AreaRefinement.class)) {
			area.getAbstraction(AreaRefinement.class).setWillBeRefined(true);
			return;
		}
		if(area.getType() == AreaType.Html) {
			AreaHtml areaHtml = area.getAbstraction(AreaHtml.class);

			int err;
			err = areaRefinementTextRequirements(areaHtml);

			// error codes are products of factors, 1 means no error
			if(err != 1) {
				HtmlTextEditorPPM edit = HtmlTextEditorPPM.editHTML(areaHtml);
				// Each correction tests divisibility by its error code, e.g. a product of the size
				// and emoji codes sets 20pt and strips emojis but leaves the font unchanged.
				if(err % RefinementErrorsAndInfos.ErrorCode.FontNotOnWhitelist.getCode() == 0)
					edit.setFont(AndroidGraphics.getInstance().getFontManager().getFontFamily(getTitleFont()).getTypefaces().get(0));
				if(err % RefinementErrorsAndInfos.ErrorCode.TextSizeTooSmall.getCode() == 0)
					edit.setTextSize(20f, Unit.POINT);
				if(err % RefinementErrorsAndInfos.ErrorCode.TextContainsEmoji.getCode() == 0)
					edit.setText(UtilEmojiCleaner.withoutEmojis(edit.getText()));
				edit.invalidate();
			}
			// Refined areas keep an automatic text size of at least 20; removing refinement lifts
			// that limit.
			areaHtml.setMinAutoTextSize(type == RefinementType.NONE ? 0 : 20f);
			// Removing refinement also resets the book-level refinement with add-on id 0.
			if(type == RefinementType.NONE) {
				mBookEditor.setRefinement(RefinementType.NONE, 0);
			}
		}
		// Only the given area keeps the flag, and only when type is not NONE; other cover text
		// areas lose it.
		for(Group g : area.getParentDocument().getGroups()) {
			if(g.getId().equals(GroupId.Cover)) {
				for(Area a : g.getSortedAreas()) {
					if(a.getType() == AreaType.Html) {
						a.getAbstraction(AreaHtml.class).setWillBeRefined((a.equals(area)) && type != RefinementType.NONE);
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the area can be refined, a hint code for a null area, otherwise the product
	 * of failed checks; test mode always returns 0.
	 */
	@Override
	public int areaRefinementRequirements(Area area) {
		if(area == null) {
			return RefinementErrorsAndInfos.getCode(RefinementErrorsAndInfos.ErrorCode.DragNDropHint);
		}
		if(mRefinementCheatActive) {
			return 0;
		}
		int errCode = 1;
		if(!area.getParentGroup().getId().equals(GroupId.Cover)) {
			errCode *= RefinementErrorsAndInfos.getCode(RefinementErrorsAndInfos.ErrorCode.NotOnCover);
		}
		if(area.getType() != AreaType.Html) {
			errCode *= RefinementErrorsAndInfos.getCode(RefinementErrorsAndInfos.ErrorCode.WrongAreaType);
		}
		errCode *= areaRefinementTextRequirements(area.getAbstraction(AreaHtml.class));

		// Maps the neutral product 1 to 0 so callers can test for 0, unlike
		// areaRefinementTextRequirements which returns 1 for no error.
		errCode = errCode == 1 ? 0 : errCode;

		return errCode;
	}

	/**
	 * Multiplies factors for text below the minimum point size from resources, fonts off the
	 * whitelist and emoji content; 1 means no error.
	 */
	public int areaRefinementTextRequirements(AreaHtml areaContent) {
		HtmlTextEditorPPM edit = HtmlTextEditorPPM.editHTML(areaContent);
		int errCode = 1;

		if(edit.getTextSize(Unit.POINT) < mResources.getInteger(R.integer.refinement_min_size)) {
			errCode *= RefinementErrorsAndInfos.getCode(RefinementErrorsAndInfos.ErrorCode.TextSizeTooSmall);
		}
		// Every font family in the text must be listed; text with no font families passes.
		if(!fontOnWhitelist(edit.getFontFamilies())) {
			errCode *= RefinementErrorsAndInfos.getCode(RefinementErrorsAndInfos.ErrorCode.FontNotOnWhitelist);
		}
		errCode *= areaRefinementTextContentRequirements(areaContent);

		return errCode;
	}

	/**
	 * Returns the emoji factor when the text contains emojis, else 1.
	 */
	public int areaRefinementTextContentRequirements(AreaHtml areaContent) {
		HtmlTextEditorPPM edit = HtmlTextEditorPPM.editHTML(areaContent);
		int errCode = 1;
		if(UtilEmojiCleaner.hasEmojis(edit.getText()))
			errCode *= RefinementErrorsAndInfos.getCode(RefinementErrorsAndInfos.ErrorCode.TextContainsEmoji);
		return errCode;
	}

	/**
	 * The resource whitelist always admits the design style's title font too, and null is added
	 * when there is none.
	 */
	private boolean fontOnWhitelist(List<String> fonts) {
		List<String> whitelist = new ArrayList<String>(Arrays.asList(mResources.getStringArray(R.array.refinement_whitelist)));
		whitelist.add(getTitleFont());
		return whitelist.containsAll(fonts);
	}

	/**
	 * Chooses the default ruleset's "title" text, then "headline", then its first text; returns
	 * null when there are no rulesets, no default ruleset, or the lookup is interrupted.
	 */
	@Override
	public String getTitleFont() {
		Text textFromRuleset;
		try {
			Rulesets rulesets = mBookEditor.getDesignStyle().getRulesets();
			if(rulesets.getRulesets().isEmpty())
				return null;
			Ruleset ruleSet = rulesets.getRuleset("default");
			if(ruleSet == null)
				return null;
			textFromRuleset = ruleSet.getTexts().getText("title");
			if(textFromRuleset == null)
				textFromRuleset = ruleSet.getTexts().getText("headline");
			if(textFromRuleset == null)
				textFromRuleset = (Text) ruleSet.getTexts().getTexts().toArray()[0];
		} catch(InterruptedException e) {
			LoggerFactory.getLogger(PEE_CewePhotobook.class).warn("Couldn't fetch title-font from designstyle to add to refinement-whitelist");
			return null;
		}

		return textFromRuleset.getFont();
	}

	/**
	 * No template font configuration is supplied for photobooks.
	 */
	@Override
	public TextStyle getTemplateFontConfig() {
		return null;
	}

}
