package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * The first-use hint over the editor while a bar is open: drag an item from the bar onto the page.
 * It goes away when tapped or when the bar closes.
 */
public class ViewHelpInformation extends TextView {

	public ViewHelpInformation(Context context) {
		super(context);
		setText(R.string.editor_help_drag_to_page);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xB0000000);
		setGravity(Gravity.CENTER);
		final int padding = UIProperties.GetPadding() * 2;
		setPadding(padding, padding, padding, padding);
		setOnClickListener(v -> hide());
	}

	public void show() {
		setVisibility(VISIBLE);
		bringToFront();
	}

	public void hide() {
		setVisibility(GONE);
	}
}
