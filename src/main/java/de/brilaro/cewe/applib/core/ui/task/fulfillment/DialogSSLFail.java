/*
 * Builds the dialog content shown when an SSL connection fails, and the view that renders its HTML
 * message. The message template gets an extra text on Lollipop and later and an empty string
 * before, and the matching network issue is reported to analytics. Retry and cancel buttons are
 * added only for listeners that are non-null.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.core.concurrent.Forked;

public class DialogSSLFail {
	
	public static DialogBuilderContent createSSLFailDialog(AbsAnalyticsCewe analyticsCewe, final Context ctx, OnClickListener onConfirmed, OnClickListener onCanceled){
		String text = ctx.getResources().getString(R.string.dialog_ssl_fail_text);
		
		// The resource string takes one format argument; before Lollipop the empty string leaves
		// that part out.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			text = String.format(text, ctx.getString(R.string.dialog_ssl_fail_text_extension));
			analyticsCewe.eventIssue(IssueAction.NETWORK_SSL5PLUS);
		}
		else {
			text = String.format(text, "");
			analyticsCewe.eventIssue(IssueAction.NETWORK_SSL4);
		}
		
		final ViewSSLFail root = new ViewSSLFail(ctx, text);
		DialogBuilderContent dlgContent = Dlg.buildContent(ctx)
				.setContent(root)
				.setTitle(R.string.dialog_ssl_fail_title);
		
		// With both listeners null the dialog has no buttons; retry is added before cancel.
		if (onConfirmed != null) {
			dlgContent.addButton(TextRes.from(R.string.retry), onConfirmed);
		}
		if (onCanceled != null) {
			dlgContent.addButton(TextRes.from(R.string.cancel), onCanceled);
		}
		
		return dlgContent;
		
	}

	public static class ViewSSLFail extends FrameLayout {
		TextView mText;

		public ViewSSLFail(Context ctx, String text) {
			super(ctx);
			LayoutInflater.from(ctx).inflate(R.layout.view_ssl_fail, this, true);
			mText = (TextView) findViewById(R.id.view_ssl_fail_text);
			// Makes links in the rendered HTML clickable.
			mText.setMovementMethod(LinkMovementMethod.getInstance());
			setText(text);

		}

		public void setText(final String text) {
			// HTML is parsed on a forked thread and the result is set on the main thread, so the
			// text can appear after the constructor returns.
			Forked.fork(() -> {
				final CharSequence html = WDYHtml.fromHtml(text, Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler());
				main.run(() -> mText.setText(html));
			});
		}
	}
	
}
