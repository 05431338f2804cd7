/*
 * Creates one Effect per EffectType constant, in declaration order, once in the constructor. A
 * tile's position is its index in that array, and its item id is that position. getView only picks
 * the label for each tile.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.EffectType;

/**
 * The effects bar: the image effects the editor offers; an effect dragged onto a photo is added to
 * the photo's effects.
 */
public class AdapterEffects extends BaseAdapter {

	/** An effect as dragged onto a photo. */
	public static class Effect {
		private final EffectType mType;

		public Effect(EffectType type) {
			mType = type;
		}

		public EffectType getType() {
			return mType;
		}
	}

	private final Context mContext;
	private final Effect[] mEffects;

	public AdapterEffects(Context context) {
		mContext = context;
		// The tile count follows the enum, so a new constant gets a tile without changes here.
		final EffectType[] types = EffectType.values();
		mEffects = new Effect[types.length];
		for (int i = 0; i < types.length; i++) {
			mEffects[i] = new Effect(types[i]);
		}
	}

	@Override
	public int getCount() {
		return mEffects.length;
	}

	@Override
	public Object getItem(int position) {
		return mEffects[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled TextView; gravity, padding and text are set again each time.
		final TextView tile = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		tile.setGravity(Gravity.CENTER);
		final int padding = UIProperties.GetPadding();
		tile.setPadding(padding, padding, padding, padding);
		// Only these two types have their own label; every other type, including any added later,
		// is shown with the auto label.
		switch (mEffects[position].getType()) {
			case PerfectlyClearFixDark:
				tile.setText(R.string.editor_effect_fix_dark);
				break;
			case PerfectlyClearFixTint:
				tile.setText(R.string.editor_effect_fix_tint);
				break;
			default:
				tile.setText(R.string.editor_effect_auto);
		}
		return tile;
	}
}
