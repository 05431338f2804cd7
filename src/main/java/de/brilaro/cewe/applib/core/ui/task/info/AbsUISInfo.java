package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;

/**
 * Base of the info screens: up goes back to the screen before, and texts can be shared.
 */
public abstract class AbsUISInfo extends AbsUIS<UIController<?>, WDYActivity> {

	public AbsUISInfo(UIController controller, String name) throws SwitchingException {
		super(controller, name);
	}

	/**
	 * Offers the HTML text to the apps that can send text (mail, messengers), with the title as
	 * subject.
	 */
	public static void sendHtml(Context context, String html, String title) {
		final Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/html");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
		send.putExtra(Intent.EXTRA_HTML_TEXT, html);
		final Intent chooser = Intent.createChooser(send, title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
