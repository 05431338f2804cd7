/*
 * Reads the article's refinements once in the constructor, so the list and its count stay fixed
 * for the adapter's life. The group is handed to each ViewRefinement, which uses it to mark the
 * current page's refinement. setGroup swaps the group and redraws every tile.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.RefinementData;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewRefinement;
import de.brilaro.cewe.wdyppm.v1.Group;

import java.util.List;

/**
 * The refinements bar: the refinements the article offers (foils, embossing, none), each with its
 * price; the one of the current page shows selected.
 */
public class AdapterRefinements extends BaseAdapter {
	private final Context mContext;
	private final List<RefinementData> mRefinements;
	private Group mGroup;

	public AdapterRefinements(Context context, int articleId, Group group) {
		mContext = context;
		mRefinements = UtilProductInfo.getAvailableRefinements(context, articleId);
		mGroup = group;
	}

	/** The page whose refinement shows selected. */
	public void setGroup(Group group) {
		mGroup = group;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRefinements.size();
	}

	@Override
	public Object getItem(int position) {
		// Hands out the refinement type, not the RefinementData, as the item.
		return mRefinements.get(position).getRefinementType();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RefinementData data = mRefinements.get(position);
		final ViewRefinement view;
		// A recycled view gets the type and group through setData; a new view gets them in its
		// constructor. Both then get their title, price and image below.
		if (convertView instanceof ViewRefinement) {
			view = (ViewRefinement) convertView;
			view.setData(data.getRefinementType(), mGroup);
		} else {
			final int size = UIProperties.dipToPix(80);
			view = new ViewRefinement(mContext, size, size, mGroup, data.getRefinementType());
		}
		// A refinement without a price text shows an empty price rather than null.
		view.setRefinement(data.getTitle(mContext), data.getPriceText() == null ? "" : data.getPriceText(), data.getDrawableEditorRes());
		return view;
	}
}
