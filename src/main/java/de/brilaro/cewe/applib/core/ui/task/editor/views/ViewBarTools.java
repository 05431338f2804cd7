package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The editor's tool bar under the action bar: one item per tool (photos, layouts, backgrounds,
 * texts ...), each opening its bar. The bar controller adds the items; the item of the open bar
 * shows selected.
 */
public class ViewBarTools extends LinearLayout {

	/** A kind of tool; its class names the tool's item and bar. */
	public interface ToolType {
	}

	private final Map<Class<? extends ToolType>, TextView> mItems = new LinkedHashMap<>();

	public ViewBarTools(UIController controller) {
		super(controller.getContext());
		setOrientation(HORIZONTAL);
		setBackgroundColor(getResources().getColor(R.color.light_background));
		// taps between the items reach the editor's own click listener
		setClickable(true);
	}

	/**
	 * Adds the tool's item, or replaces its title and action if the tool has one already.
	 */
	public void addMenuItem(Class<? extends ToolType> type, int titleRes, View.OnClickListener onClick) {
		TextView item = mItems.get(type);
		if (item == null) {
			item = new TextView(getContext());
			item.setGravity(Gravity.CENTER);
			// a title too long for its share of the row shrinks instead of being cut or broken
			item.setMaxLines(1);
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(item, 8, 14, 1, TypedValue.COMPLEX_UNIT_SP);
			final int padding = UIProperties.GetPadding() / 4;
			item.setPadding(padding, 0, padding, 0);
			addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT));
			mItems.put(type, item);
		}
		item.setText(titleRes);
		// each item's share of the row follows its title's length, so all titles keep one size
		((LayoutParams) item.getLayoutParams()).weight = item.getText().length();
		item.setOnClickListener(onClick);
	}

	/** The tools that have an item (a copy the caller may change). */
	public Set<Class<? extends ToolType>> getToolTypeSet() {
		return new LinkedHashSet<>(mItems.keySet());
	}

	public void setMenuItemHidden(Class<? extends ToolType> type, boolean hidden) {
		final TextView item = mItems.get(type);
		if (item != null) {
			item.setVisibility(hidden ? GONE : VISIBLE);
		}
	}

	/** Shows the tool's item selected and all others not; null selects none. */
	public void setSelectedItem(Class<? extends ToolType> type) {
		for (Map.Entry<Class<? extends ToolType>, TextView> e : mItems.entrySet()) {
			final boolean selected = e.getKey() == type;
			e.getValue().setSelected(selected);
			e.getValue().setTextColor(selected ? getResources().getColor(R.color.cd_main) : Color.DKGRAY);
		}
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
