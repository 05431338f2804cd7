/*
 * Provides the photobook title input view: it inflates the title layout, wires the text field with
 * an emoji-deleting watcher controlled by a shared flag, and switches the placeholder hint with
 * focus. initRefinementView first applies the current refinement (emoji handling and price)
 * through updateView. It then, asynchronously, sets the cover preview's aspect ratio from the
 * article's cover bounds and builds one selectable tile per available refinement. Choosing a tile
 * writes the refinement into the settings and runs updateView again. The refinement list and its
 * divider are shown only when tiles exist and the keyboard is hidden, and this is re-checked on
 * every measure pass.
 */
package de.brilaro.cewe.applib_book.assistent.photobook;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.ViewProjectTitle;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.RefinementData;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.ViewRefinementSelectionTile;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.UtilEmojiCleaner;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.applib.core.utils.refinement.UtilTextViewRefinementKt;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.RefObject;

public class ViewProjectTitlePB extends ViewProjectTitle {

	/**
	 * Mutable flag shared with the emoji-deleting text watcher; updateView sets it to true
	 * whenever the refinement is not NONE.
	 */
	private RefObject<Boolean> mEmojiDeletionEnabled;
	private ViewButtonNavigationBottomBar mBottomBar;
	private LinearLayout mRefinementLayout;
	private View mRefinementsScrollView;
	private View mDividerView;
	private ArrayList<ViewRefinementSelectionTile> mRefinementSelectionTiles;
	/**
	 * First holds the text with emojis removed, second the original text. It lets emojis come back
	 * when the refinement returns to NONE.
	 */
	private Pair<String, String> mTextWithEmojiBackup;

	private ViewThreads priceUpdater = new ViewThreads(this);


	public ViewProjectTitlePB(Context context) {
		super(context);


        LinearLayout.inflate(getContext(), R.layout.photobook_assist_titlescreen, this);

		mBottomBar = (ViewButtonNavigationBottomBar) findViewById(R.id.pb_assist_title_bottombar);

		editTextTitle = (EditText) findViewById(R.id.pb_assist_title_input);

		// Starts false, so emojis are allowed until a refinement other than NONE is applied.
		mEmojiDeletionEnabled = new RefObject<>(false);
		editTextTitle.addTextChangedListener(UtilEmojiCleaner.getEmojiDeletingTextWatcher(mEmojiDeletionEnabled));

		final View container = findViewById(R.id.pb_assist_title_layout);
		// Tapping anywhere in the container focuses the field and asks for the soft keyboard,
		// posted to run later on the main thread.
		container.setOnClickListener((v) -> main.runLater(() -> {
		    editTextTitle.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editTextTitle, InputMethodManager.SHOW_IMPLICIT);
		}));



		editTextTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editTextTitle.setRawInputType(InputType.TYPE_CLASS_TEXT);

		mRefinementLayout = (LinearLayout) findViewById(R.id.pb_assist_title_refinement_selection);
		mDividerView = findViewById(R.id.pb_assist_title_divider);
		mRefinementsScrollView = findViewById(R.id.pb_assist_title_scroll);

		// The hint is hidden while the field has focus and reset to the placeholder when focus
		// leaves.
		editTextTitle.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				editTextTitle.setHint(null);
			} else {
				editTextTitle.setHint(R.string.as_title_project_placeholder);
			}
		});
	}

	private void updateView(final InfoAssistent settings) {

		RefinementType refinementType = settings.getRefinementType();
		UtilTextViewRefinementKt.setRefinementType(editTextTitle, refinementType);
		// Restores the emoji version only if the field still equals the stripped text. Once the
		// user has edited the text after the emojis were removed, the backup is ignored.
		if (refinementType.equals(RefinementType.NONE)) {
			if (mTextWithEmojiBackup != null && mTextWithEmojiBackup.getFirst().equals(editTextTitle.getText().toString())) {
				editTextTitle.setText(mTextWithEmojiBackup.getSecond());
			}
		} else {
			Editable editText = editTextTitle.getText();
			// For a refinement other than NONE, any emojis are removed in place and a toast is
			// shown. The pre-removal text is backed up first so that switching back can undo the
			// removal.
			if (editText != null && UtilEmojiCleaner.hasEmojis(editText)) {
				mTextWithEmojiBackup = new Pair<>(UtilEmojiCleaner.withoutEmojis(editText), editText.toString());
				UtilEmojiCleaner.deleteAllEmojis(editText);
				UtilEmojiCleaner.showEmojiNotSupportedToast(getContext());
			}
		}
		mEmojiDeletionEnabled.set(!settings.getRefinementType().equals(RefinementType.NONE));

		// The price lookup runs off the main thread through priceUpdater, and its results are
		// applied to the bottom bar via priceUpdater.main.
		priceUpdater.switchThreadIgnoreInterrupt(() -> {
			QuantitativePriceDetails priceDetails = UtilPhotobook.getPriceDetails(getContext(),
					settings.getIdArticle(), null, settings.getRefinementId());
			priceUpdater.main(() -> {
				mBottomBar.setInfoText(priceDetails.getTotalPrice());
				// The info icon appears only when a total price string is present.
				if (!priceDetails.getTotalPrice().isEmpty()) {
					mBottomBar.showInfoIcon();
				}
				mBottomBar.setPopupView(priceDetails.getSimplePopupView(getContext()));
				// Tapping the price popup opens the price list in the forward direction, limited
				// to the photobook category and the settings' category.
				mBottomBar.setPopupClickListener((v) -> {
                    UIController controller = UIController.getInstance(getContext());
					ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, controller, "pricelist", Collections.singletonList(PriceListCategories.PHOTOBOOK), settings.getCategory(), null);
				});
			});
		});
	}

	/**
	 * Builds "total<br>description" as HTML and styles the two lines. The offsets assume that
	 * totalPrice keeps its length through Html.fromHtml, e.g. "9,99" gives the range 0..4 for the
	 * total, the line break at 4, and the description from 5 to the end at two thirds size.
	 */
	private CharSequence createFormattedPriceText(String totalPrice, String priceDescription) {
		String pricePlusCopies = String.format("%s<br>%s", totalPrice, priceDescription);
		Spanned spanned = Html.fromHtml(pricePlusCopies);
		int length = spanned.length();

		int index = totalPrice.length();

		SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
		builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new StyleSpan(Typeface.NORMAL), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Skips the line-break character produced by <br>, so the second span starts at the
		// description.
		index++;
		builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), index, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new RelativeSizeSpan(2f / 3f), index, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	public void initRefinementView(InfoAssistent settings) {
		updateView(settings);

		// UI changes inside this async block are marshalled to the main thread with main.runNow.
		UIController.asyncViewInit(() -> {
			final long startMeasure = PerfCtr.startMeasure();
			try {
				final UIController controller = UIController.getInstance(getContext());
				final RectF cover = controller.getCEWE().getModule(CWMResources.class).getFactory()
						.getConstructionManualsProvider().getConstructionManualPhotobook(settings.getIdArticle())
						.getPPMManual().getBoundsCover(PlaneType.SinglePageCut, 26);
				PerfCtr.stopMeasure("ViewProjectTitlePB::initRefinementView: retrieved cover constraints", startMeasure);
				// The height uses the full cover bounds and the width half of them, truncated to
				// int. For example, bounds 600 wide and 300 high give the ratio "300:300".
				final int height = (int) (cover.bottom - cover.top);
				final int width = (int) ((cover.right - cover.left) / 2f);
				final String ratioW_H = width + ":" + height;

				ConstraintSet constraintSet = new ConstraintSet();
				// Clones the live constraints of the title layout, changes only the ratio of the
				// book shade view, and applies the result on the main thread.
				constraintSet.clone((ConstraintLayout) findViewById(R.id.pb_assist_title_layout));
				constraintSet.setDimensionRatio(R.id.pb_assist_title_book_shade_full, ratioW_H);
				PerfCtr.stopMeasure("ViewProjectTitlePB::initRefinementView: updated cover constraints", startMeasure);

				main.runNow(() -> {
					constraintSet.applyTo((ConstraintLayout) findViewById(R.id.pb_assist_title_layout));
				});
			} catch (EntityNotFoundException e) {
				e.printStackTrace();
			}
			PerfCtr.stopMeasure("ViewProjectTitlePB::initRefinementView: get available refinements", startMeasure);
			List<RefinementData> availableRefinements = UtilProductInfo.getAvailableRefinements(getContext(), settings.getIdArticle());
			PerfCtr.stopMeasure("ViewProjectTitlePB::initRefinementView: retrieved available refinements", startMeasure);
			PerfCtr.stopMeasure("ViewProjectTitlePB::initRefinementView: starting tile creation for available refinements", startMeasure);
			// A new list is created on each call; the selection listeners iterate over this field.
			mRefinementSelectionTiles = new ArrayList<>();
			for (final RefinementData refinement : availableRefinements) {
				final ViewRefinementSelectionTile view = new ViewRefinementSelectionTile(getContext());
				view.setViewData(refinement.getTitle(getContext()), refinement.getPlusPriceText(getContext()), refinement.getDrawableRes(), refinement.getAddOnId(), refinement.getRefinementType());
				// The tile that matches the refinement already in the settings starts checked.
				view.setChecked(refinement.getRefinementType() == settings.getRefinementType());
				// Acts like a radio group: only the tapped tile stays checked. The settings get
				// its id and type, and updateView refreshes the price and emoji handling.
				view.setOnRefinementTypeSelectedListener(() -> {
					for (ViewRefinementSelectionTile tile : mRefinementSelectionTiles) {
						tile.setChecked(tile == view);
					}
					settings.setRefinementId(view.getRefinementId());
					settings.setRefinementType(view.getRefinementType());
					updateView(settings);
				});
				mRefinementSelectionTiles.add(view);
				// Each tile is added on the main thread and visibility is re-evaluated, so the
				// list appears as soon as the first tile exists.
				main.runNow(() -> {
					mRefinementLayout.addView(view);
					updateRefinementViewsVisibility();
				});
				PerfCtr.stopMeasure("ViewProjectTitlePB::initRefinementView: added tile for refinement " + refinement.getRefinementType(), startMeasure);
			}
			PerfCtr.stopMeasure("ViewProjectTitlePB::initRefinementView: finished tile creation for available refinements", startMeasure);
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Visibility is adjusted before super.onMeasure, so showing or hiding the keyboard hides
		// or shows the refinements within the same measure pass.
		updateRefinementViewsVisibility();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private boolean hasRefinementTiles() {
		return mRefinementLayout != null && mRefinementSelectionTiles != null && mRefinementSelectionTiles.size() > 0;
	}

	private int suggestedRefinementsVisibility() {
		// The refinements are visible only with at least one tile and the keyboard hidden;
		// otherwise they are GONE, so they take no space.
		return hasRefinementTiles() && !isKeyboardShown() ? View.VISIBLE : View.GONE;
	}

	private void updateRefinementViewsVisibility() {
		if (mRefinementLayout == null) return; // refinement views not bound yet
		int suggestedVisibility = suggestedRefinementsVisibility();
		// Both views change only when the suggested value differs, which avoids redundant
		// setVisibility calls during measuring.
		if (mRefinementsScrollView.getVisibility() != suggestedVisibility) {
			mRefinementsScrollView.setVisibility(suggestedVisibility);
			mDividerView.setVisibility(suggestedVisibility);
		}
	}

	public ViewButtonNavigationBottomBar getBottomBar() {
		return mBottomBar;
	}
}
