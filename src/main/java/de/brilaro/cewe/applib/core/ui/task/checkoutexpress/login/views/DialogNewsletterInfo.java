/*
 * Builds a dialog that shows a title above an HTML-formatted newsletter text assembled from string
 * resources, with a single OK button. createNewsletterDialog gets the markup from
 * constructHtmlText and places it with the title in a vertical ViewNewsletterInfo. It caps the
 * dialog width and returns the builder without showing it, so the caller still has to create and
 * show the dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;

public class DialogNewsletterInfo
{
	public static DialogBuilderContent createNewsletterDialog(Context context)
	{
		String infoText = constructHtmlText(context);
		// The 800 dip width cap is converted to pixels, so the limit scales with screen density;
		// narrower screens keep their own width.
		DialogBuilderContent.SizeSpecDlg sizeSpecDlg = DialogBuilderContent.SizeSpecDlg.contentMaxWidth(UIProperties.dipToPix(800.0F));
		DialogBuilderContent builder = Dlg.buildContent(context).setContent(new ViewNewsletterInfo(context, context.getResources()
				.getString(R.string.newsletter_info_title), infoText)).setSizeSpec(sizeSpecDlg);
		
		// OK only dismisses the dialog, and it has no other effect.
		builder.addButtonOk(dialog -> {
			dialog.dismiss();
		});
		
		return builder;
	}
	
	/**
	 * Concatenates in a fixed order: the bold status heading, the benefit intro, a four-item
	 * bulleted list, the unsubscribe note and the disclaimer, separated by <br> pairs. Resource
	 * text is inserted without escaping, so any markup inside the strings stays markup.
	 */
	private static String constructHtmlText(Context context)
	{
		String currentSatusHead = "<b>" + context.getString(R.string.newsletter_current_status) + "</b><br><br>";
		String giveBenefitsHead = context.getString(R.string.newsletter_subscribe_benefit) + "<br><br>";
		String benefitList = "<ul>" + "<li>" + context.getString(R.string.newsletter_offers) + "</li>" + "<li>"
				+ context.getString(R.string.newsletter_products) + "</li>" + "<li>"
				+ context.getString(R.string.newsletter_photography) + "</li>" + "<li>"
				+ context.getString(R.string.newsletter_voucher) + "</li>" + "</ul><br>";
		String disclaimer = context.getString(R.string.newsletter_unsubscribe) + "<br><br>" +
				context.getString(R.string.newsletter_disclaimer);
		return currentSatusHead + giveBenefitsHead + benefitList + disclaimer;
	}
	
	private static class ViewNewsletterInfo extends LinearLayout
	{
		private HtmlTextView mTitleView;
		
		private HtmlTextView mTextView;
		
		
		/**
		 * The title uses the medium appearance and the text the small one, and both get the same
		 * margin on all four sides.
		 */
		public ViewNewsletterInfo(Context context, String title, String DEBUGText)
		{
			super(context);
			setOrientation(VERTICAL);
			
			mTitleView = new HtmlTextView(context);
			mTitleView.setTextAppearance(getContext(), R.style.TextAppearance_Medium);
			mTitleView.setPadding(UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties
					.GetMargin(), UIProperties.GetMargin());
			mTitleView.setText(title);
			addView(mTitleView);
			
			mTextView = new HtmlTextView(context);
			mTextView.setText(DEBUGText);
			mTextView.setPadding(UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties
					.GetMargin(), UIProperties.GetMargin());
			mTextView.setTextAppearance(getContext(), R.style.TextAppearance_Small);
			addView(mTextView);
		}
	}
}
