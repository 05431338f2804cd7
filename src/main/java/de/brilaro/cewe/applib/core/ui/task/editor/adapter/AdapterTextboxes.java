package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.ITypeface;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.html.BlockElement;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.List;

/**
 * The text bar's text boxes: the project's title font in a few sizes; a box dragged onto the page
 * becomes a text area in that style.
 */
public class AdapterTextboxes extends BaseAdapter {
	/** The offered sizes in points, small to large. */
	private static final float[] SIZES = {12f, 18f, 28f};

	protected final UIS_Editor mEditor;
	protected final List<FontSettings> mFonts = new ArrayList<>();

	public AdapterTextboxes(UIS_Editor editor) {
		mEditor = editor;
	}

	/**
	 * Builds the text boxes from the project's title font (none if it is not installed); called
	 * once the adapter (and a subclass) is constructed.
	 */
	public void setupFonts() {
		mFonts.clear();
		final String titleFont = mEditor.getPrjEngineCtrl().getEngineEdit().getTitleFont();
		final FontFamily family = titleFont == null ? null : AndroidGraphics.getInstance().getFontManager().getFontFamily(titleFont);
		if (family != null && !family.getTypefaces().isEmpty()) {
			final ITypeface typeface = family.getTypefaces().get(0);
			for (float size : SIZES) {
				final FontSettings fs = new FontSettings();
				fs.typeface = typeface;
				fs.size = size;
				fs.color = Color.BLACK;
				fs.modeAlignment = BlockElement.InlineElementLayouter.Mode.LEFT;
				mFonts.add(fs);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFonts.size();
	}

	@Override
	public Object getItem(int position) {
		return mFonts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TextView tile = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
		final FontSettings fs = mFonts.get(position);
		tile.setText(R.string.editor_textbox_sample);
		tile.setTextSize(TypedValue.COMPLEX_UNIT_PT, fs.size);
		tile.setTextColor(fs.color);
		tile.setGravity(Gravity.CENTER);
		final int padding = UIProperties.GetPadding();
		tile.setPadding(padding, padding, padding, padding);
		return tile;
	}
}
