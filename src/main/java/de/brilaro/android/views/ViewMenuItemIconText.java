/*
 * Holds a menu entry as data and builds its row: createView makes a horizontal row with a 24 dp
 * icon and 16 sp text, and a click on the row calls the entry's onClick, which runs the action
 * only while the entry is enabled. The row's look (enabled state, icon alpha) is taken from the
 * enabled flag once, when the view is built. Changing the flag later changes what a click does,
 * but not how the row looks.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IOnClickRunnable;

/**
 * A menu entry: an icon and a text in a row; clicking it runs the entry's action.
 */
@SuppressLint("ViewConstructor")
public class ViewMenuItemIconText extends LinearLayout {

	/** The entry: icon, text, action and whether it is enabled. */
	public static class MenuItemIconText implements IOnClickRunnable {
		public final int icon;
		public final int textRes;
		public final String text;
		public final Runnable action;
		/**
		 * Mutable, and read by onClick at click time, so it can block the action after the view
		 * exists.
		 */
		public boolean enabled = true;

		public MenuItemIconText(int icon, int textRes, Runnable action) {
			this.icon = icon;
			this.textRes = textRes;
			// With no literal text, the view falls back to textRes.
			this.text = null;
			this.action = action;
		}

		public MenuItemIconText(int icon, String text, Runnable action) {
			this.icon = icon;
			// With text null as well, textRes 0 leaves the row without text.
			this.textRes = 0;
			this.text = text;
			this.action = action;
		}

		@Override
		public ViewMenuItemIconText createView(Context context) {
			return new ViewMenuItemIconText(context, this);
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public void onClick() {
			if (enabled && action != null) {
				action.run();
			}
		}
	}

	public ViewMenuItemIconText(Context context, MenuItemIconText item) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		final int pad = UIProperties.dipToPix(16);
		setPadding(pad, pad / 2, pad, pad / 2);

		final ImageView icon = new ImageView(context);
		// Icon 0 leaves the image empty; its 24 dp slot is still added, so texts stay aligned.
		if (item.icon != 0) {
			icon.setImageResource(item.icon);
		}
		final int size = UIProperties.dipToPix(24);
		addView(icon, new LayoutParams(size, size));

		final TextView text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// a disabled entry: grey text that stays readable, a pale icon
		text.setTextColor(context.getResources().getColorStateList(de.brilaro.android.core.R.color.menu_item_text_color, null));
		// A literal text wins over a resource id.
		if (item.text != null) {
			text.setText(item.text);
		} else if (item.textRes != 0) {
			text.setText(item.textRes);
		}
		final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = pad;
		addView(text, lp);

		// The children are disabled too, so the text's color state list shows its disabled color;
		// the icon is dimmed by alpha instead.
		setEnabled(item.enabled);
		icon.setEnabled(item.enabled);
		text.setEnabled(item.enabled);
		icon.setAlpha(item.enabled ? 1f : 0.4f);
		// onClick checks enabled itself, so a disabled entry never runs its action from this
		// listener.
		setOnClickListener(v -> item.onClick());
	}
}
