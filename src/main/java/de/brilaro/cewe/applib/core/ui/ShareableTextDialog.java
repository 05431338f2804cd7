/*
 * Shows text as HTML in an always-fullscreen dialog with a share action. The share icon in the
 * action bar and the dialog's next button both call AbsUISInfo.sendHtml with the same text and
 * title. The views are built on the calling thread, while the dialog itself is created and shown
 * inside main.runNow.
 */
package de.brilaro.cewe.applib.core.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.AbsUISInfo;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;

public class ShareableTextDialog {
	public static void showShareableText(Context context, final String title, String text) {
		View textView = new HtmlTextView(context);
		((HtmlTextView) textView).setText(text);

		final int padding = context.getResources().getDimensionPixelSize(R.dimen.defaultPadding);
		textView.setPadding(padding, padding, padding, padding);

		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.ic_share_white_48dp);

		// A 24dp share icon is centred in a frame of the minimum click size, so the whole frame is
		// the touch target for sharing.
		final FrameLayout layout = new FrameLayout(context);
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(UIProperties.dipToPix(24f), UIProperties.dipToPix(24f));
		imageParams.gravity = Gravity.CENTER;
		layout.addView(image, imageParams);
		layout.setOnClickListener((c) -> AbsUISInfo.sendHtml(context, text, title));
		int minSize = context.getResources().getDimensionPixelSize(R.dimen.minClickSize);
		layout.setLayoutParams(new ViewGroup.LayoutParams(minSize, minSize));

		main.runNow(() -> {
			FullscreenDialogBuilder builder = FullscreenDialogBuilder.buildAlwaysFullscreenDialog(context, title, textView, Gravity.CENTER,
												 DialogBuilderContent.SizeSpecDlg.weightWidth(1f));
			builder.setCancelable(true);
			builder.setCancelButtonVisible(true);
			// Auto-dismiss is off, so sharing from the next button leaves the dialog open. The
			// back listener therefore has to dismiss it explicitly.
			builder.setAutoDismiss(false);
			builder.setCustomActionBarOkButton(layout);
			builder.setNextButtonListener(new OnClickListener() {
				@Override
				public void onClick(Dialog dlg) {
					AbsUISInfo.sendHtml(context, text, title);
				}
			});
			builder.setBackButtonListener(new OnClickListener() {
				@Override
				public void onClick(Dialog dlg) {
					dlg.dismiss_2();
				}
			});
			Dialog dlg = builder.create();
			dlg.show_2();
		});
	}
}
