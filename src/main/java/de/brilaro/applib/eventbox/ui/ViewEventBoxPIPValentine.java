/*
 * Supplies the texts, slideshow images, price and forward action for one product page with the
 * fixed article id 7996. The next button opens UIS_EventBoxAssistPhotoselection with a bundle
 * built for that id, and the bullet text ends in a link that opens a dialog with nutritional data
 * from NutritionalDataValentine.
 */
package de.brilaro.applib.eventbox.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.ViewNewPIP;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.eventbox.R;

public class ViewEventBoxPIPValentine extends ViewNewPIP {
	private Drawable[] mSlideshowPictures;
	private boolean mPicturesInited = false;
	private DialogContent mNutritionDialog;
	private ViewNutritionalInformation mNutritions;
	
	public ViewEventBoxPIPValentine(Context context) {
		super(context);
		
		// Nothing is constructed here; the step and its bundle are built only when the action
		// runs.
		super.setNextAction(
				() -> UIStates.setGoing(UIStates.UIDirection.Forward, UIController.getInstance(context), () -> new UIS_EventBoxAssistPhotoselection(
						UIController.getInstance(getContext()),
						UIS_EventBoxAssistPhotoselection.createBundle(getContext(), getArticleId()))));
		
		init();
	}
	
	@Override
	protected void init() {
		mNutritions = new ViewNutritionalInformation(getContext());
		mNutritions.load(new NutritionalDataValentine());
		// Without LinkMovementMethod the TextView does not dispatch touches to the ClickableSpan
		// added in getKeypointsText.
		mTextKeypoints.setMovementMethod(LinkMovementMethod.getInstance());
		
		DialogBuilderContent b = Dlg.buildContent(getContext());
		b.setContent(mNutritions);
		// The dialog is built once here and shown again on each link click.
		this.mNutritionDialog = b.create();
	}
	
	@Override
	protected CharSequence getNextButtonText() {
		return getContext().getText(R.string.pip_call_to_action_eventbox);
	}
	
	@Override
	protected CharSequence getNextButtonSubtext() {
		return getContext().getString(R.string.eventbox_pip_to_photoselection);
	}
	
	@Override
	protected CharSequence getHeadlineText() {
		return getContext().getResources().getString(R.string.pip_eventbox_title);
	}
	
	@Override
	protected CharSequence getSubtitleText() {
		return getContext().getString(R.string.pip_eventbox_size);
	}
	
	@Override
	protected CharSequence getInformationText() {
		return getContext().getResources().getString(R.string.pip_eventbox_text);
	}
	
	@Override
	protected CharSequence getKeypointsText() {
		SpannableStringBuilder s = new SpannableStringBuilder();
		
		// @formatter:off
		s	.append("\u2022 ")
			.append(getContext().getString(R.string.pip_eventbox_bullet_01))
			.append("\n\u2022 ")
			.append(getContext().getString(R.string.pip_eventbox_bullet_02))
			.append("\n\u2022 ")
			.append(getContext().getString(R.string.pip_eventbox_bullet_03))
			.append("\n\u2022 ")
			.append(getContext().getString(R.string.pip_eventbox_bullet_04));
		// @formatter:on
		
		s.append("\n\n ");
		// Opens the prebuilt dialog on click and draws the link in the href colour, underlined.
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				mNutritionDialog.show();
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(getContext().getResources().getColor(R.color.href));
				ds.setUnderlineText(true);
			}
		};
		// The span covers exactly the appended link text: if the builder holds 120 chars and the
		// label is 20, the span runs from 120 to 140; EXCLUSIVE_EXCLUSIVE keeps text later
		// inserted at either edge outside it.
		final int what = s.length();
		s.append(getContext().getString(R.string.pip_eventbox_nutritional_info));
		s.setSpan(clickableSpan, what, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return s;
	}
	
	@Override
	protected String getPriceText(Context context) {
		return UtilProductInfo.getPrice(getArticleId(),
				false,
				context,
				UtilArticles.getArticleProvider(context),
				true);
	}
	
	@Override
	protected Drawable[] getSlideshowPictures() {
		// Drawables are loaded on the first call only; later calls return the same array.
		if (!mPicturesInited) {
			mSlideshowPictures = new Drawable[] {
					getContext().getResources().getDrawable(R.drawable.prod_gifts_photobox_valentinesday_01),
					getContext().getResources().getDrawable(R.drawable.prod_gifts_photobox_valentinesday_02),
					getContext().getResources().getDrawable(R.drawable.prod_gifts_photobox_valentinesday_03),
					getContext().getResources().getDrawable(R.drawable.prod_gifts_photobox_valentinesday_04),
			};
			mPicturesInited = true;
		}
		return mSlideshowPictures;
	}
	
	@Override
	protected int getArticleId() {
		// Also read by the next action and by getPriceText, so both refer to this product.
		return 7996;
	}
}
