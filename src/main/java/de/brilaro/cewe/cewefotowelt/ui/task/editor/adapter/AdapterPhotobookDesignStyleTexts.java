package de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.ITypeface;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidTypeface;

import java.util.ArrayList;
import java.util.List;

/**
 * The text boxes of the photobook's design style in the text bar: each shows its name in its own font
 * and size, and is dragged onto a page as a new text box.
 */
public class AdapterPhotobookDesignStyleTexts extends BaseAdapter {

	private final Context mContext;
	private final List<Text> mTexts;
	private final List<Typeface> mTypefaces = new ArrayList<>();
	private boolean mInited;

	public AdapterPhotobookDesignStyleTexts(UIController controller, List<Text> texts) {
		mContext = controller.getContext();
		mTexts = texts;
	}

	/**
	 * Looks up the typeface of each text (the fonts manager may read font files), so call it off the
	 * main thread before the adapter is shown.
	 *
	 * @return true once the typefaces are known
	 */
	public synchronized boolean isInited() {
		if (!mInited) {
			for (Text text : mTexts) {
				Typeface typeface = Typeface.DEFAULT;
				FontFamily family = text.getFont() == null ? null : AndroidGraphics.getInstance().getFontManager().getFontFamily(text.getFont());
				if (family != null && !family.getTypefaces().isEmpty()) {
					ITypeface first = family.getTypefaces().get(0);
					if (first instanceof AndroidTypeface) {
						typeface = ((AndroidTypeface) first).getDelegate();
					}
				}
				mTypefaces.add(typeface);
			}
			mInited = true;
		}
		return mInited;
	}

	@Override
	public int getCount() {
		return mTexts.size();
	}

	@Override
	public Text getItem(int position) {
		return mTexts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		Text text = getItem(position);
		int padding = UIProperties.dipToPix(8f);
		view.setPadding(padding, padding, padding, padding);
		view.setGravity(Gravity.CENTER);
		view.setSingleLine(true);
		view.setText(text.getFont() != null ? text.getFont() : "");
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text.getFontSizeDp());
		view.setTypeface(isInited() ? mTypefaces.get(position) : Typeface.DEFAULT);
		return view;
	}
}
