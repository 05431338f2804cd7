package de.brilaro.android.sourcemanager;

import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.UIProperties;

import std.None;
import std.Result;
import std.concurrent.Exec;

/**
 * The settings row of a source: its icon and name, and a button that logs in when the source is
 * offline and logs out when it is online; the settings close once that is done.
 */
public class BaseViewSettings extends LinearLayout {

	public BaseViewSettings(ContextProvider contextProvider, ISourceManager.ISource source, ISourceManager.SettingsOwner settingsOwner) {
		super(contextProvider.getContext());
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = UIProperties.dipToPix(10);
		setPadding(pad, pad, pad, pad);

		ImageView icon = new ImageView(getContext());
		icon.setImageResource(source.getResIdIcon());
		addView(icon, new LayoutParams(UIProperties.dipToPix(32), UIProperties.dipToPix(32)));

		TextView name = new TextView(getContext());
		name.setText(source.getResIdName());
		name.setPadding(pad, 0, pad, 0);
		addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		boolean online = source.isOnlineLastKnown().isPresent() && source.isOnlineLastKnown().get();
		Button button = new Button(getContext());
		button.setText(online ? R.string.sc_button_logout : R.string.button_login);
		button.setOnClickListener(v -> {
			settingsOwner.enabledLoading(true);
			(online ? source.logout(contextProvider) : source.login(contextProvider)).whenDone(Exec.inMain(), (Result<None, ?> r) -> {
				settingsOwner.closeSettings();
				return Result.none();
			});
		});
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
