/*
 * Keeps a copy of the given templates. Each tile is a LayoutTile view that draws the template's
 * slots on a white square, scaled from page-relative coordinates to the tile's size. The item id
 * is the template's id rather than its position.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.resources.layout.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * The layouts bar: each layout as a small page with its photo boxes (grey) and text boxes
 * (outlined); a layout dragged onto a page rearranges it.
 */
public class AdapterLayouts extends BaseAdapter {
	private final Context mContext;
	private List<Template> mLayouts = new ArrayList<>();

	public AdapterLayouts(Context context) {
		mContext = context;
	}

	/** Shows these layouts (e.g. those the layout filter lets through). */
	public void setLayouts(List<Template> layouts) {
		// The copy means later changes to the caller's list only show through another call to this
		// method.
		mLayouts = new ArrayList<>(layouts);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mLayouts.size();
	}

	@Override
	public Object getItem(int position) {
		return mLayouts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A template's own id, so ids stay stable when the filter changes positions.
		return mLayouts.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutTile tile = convertView instanceof LayoutTile ? (LayoutTile) convertView : new LayoutTile(mContext);
		// Tiles are a fixed 80 dip square, whatever the parent's size.
		final int size = UIProperties.dipToPix(80);
		tile.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		tile.mTemplate = mLayouts.get(position);
		// onDraw reads mTemplate, so a recycled tile must be redrawn after the template is
		// swapped.
		tile.invalidate();
		return tile;
	}

	private static class LayoutTile extends View {
		private final Paint mImage = new Paint();
		private final Paint mText = new Paint();
		Template mTemplate;

		LayoutTile(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			mImage.setColor(Color.LTGRAY);
			mText.setColor(Color.GRAY);
			mText.setStyle(Paint.Style.STROKE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// A tile without a template shows only its white background.
			if (mTemplate == null) {
				return;
			}
			final int w = getWidth();
			final int h = getHeight();
			// Slot rects are fractions of the page. For example, left 0.5 on a 160 px tile gives x
			// 80. Image slots are filled grey; every other slot type is outlined.
			for (Template.Slot slot : mTemplate.getSlots()) {
				final RectF r = slot.getRect();
				canvas.drawRect(r.left * w, r.top * h, r.right * w, r.bottom * h,
						slot.getType() == Template.SlotType.IMAGE ? mImage : mText);
			}
		}
	}
}
