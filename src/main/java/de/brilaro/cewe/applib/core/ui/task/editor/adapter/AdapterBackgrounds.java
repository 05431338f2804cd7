/*
 * Builds the bar's items from two lists. The optional list is filled once in the constructor from
 * the background provider's colours. The mandatory list is replaced through
 * insertMandatoryBackgrounds. Every change to either list, or to the show flag, goes through
 * update(), which rebuilds the inherited mBackgrounds list and notifies the bar. Colour tiles show
 * their colour; resource tiles are grey and show the last segment of their id.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.CWColor;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * The backgrounds bar's backgrounds: the ones the design style requires (first) and the optional
 * one-colour backgrounds, which can be hidden (the bar's filter button).
 */
public class AdapterBackgrounds extends AbsAdapterBackgrounds {
	private final List<IBackground> mMandatory = new ArrayList<>();
	private final List<IBackground> mOptional = new ArrayList<>();
	private boolean mShowOptional = true;

	public AdapterBackgrounds(UIController controller, float columnWidthRelative, int backgroundHeight) {
		super(controller, columnWidthRelative, backgroundHeight);
		final CWMResources res = controller.getCEWE().getModule(CWMResources.class);
		// The optional list is only filled here, so isReducedBackgrounds gives the same answer for
		// the adapter's whole life.
		for (CWColor color : res.getFactory().getBackgroundProvider().getMultiColorBackgrounds()) {
			mOptional.add(new ColorBackground(color));
		}
		// The base class starts with an empty list, so without this call the colours would not
		// show until the first insert or filter change.
		update();
	}

	/** Puts the backgrounds (ids of background resources) first, in their order. */
	public void insertMandatoryBackgrounds(List<Id> ids) {
		// Replaces the previous mandatory set rather than adding to it; an empty list leaves only
		// the optional backgrounds.
		mMandatory.clear();
		for (Id id : ids) {
			mMandatory.add(new ResourceBackground(id));
		}
		update();
	}

	public void showOptionalBackgrounds(boolean show) {
		mShowOptional = show;
		update();
	}

	public boolean isShowingOptionalBackgrounds() {
		return mShowOptional;
	}

	/** Whether there are no optional backgrounds, so hiding them changes nothing. */
	public boolean isReducedBackgrounds() {
		return mOptional.isEmpty();
	}

	private void update() {
		// Builds a fresh list with the mandatory backgrounds first. For example, 2 mandatory and 5
		// colours give 7 items while the optional ones are shown, and 2 while they are hidden.
		final List<IBackground> all = new ArrayList<>(mMandatory);
		if (mShowOptional) {
			all.addAll(mOptional);
		}
		mBackgrounds = all;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled tile may have shown the other kind of background, so size, colour and text
		// are all set again below.
		final TextView tile = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		tile.setLayoutParams(new ViewGroup.LayoutParams(getViewWidth(), mBackgroundHeight));
		tile.setGravity(Gravity.CENTER);
		final IBackground bg = mBackgrounds.get(position);
		if (bg instanceof ColorBackground) {
			tile.setBackgroundColor(((ColorBackground) bg).mColor.getColor());
			// Clears the name a recycled resource tile may still carry.
			tile.setText("");
		} else {
			tile.setBackgroundColor(Color.LTGRAY);
			tile.setText(bg.getUri().getLastSegment());
		}
		return tile;
	}

	/** A one-colour background. */
	public static class ColorBackground implements IBackground {
		final CWColor mColor;

		ColorBackground(CWColor color) {
			mColor = color;
		}

		@Override
		public boolean isForAllPages() {
			return false;
		}

		@Override
		public Id getUri() {
			// The id is built again on each call from the colour's id; it is not stored.
			return Id.create("cw", "backgrounds", mColor.getId());
		}
	}

	/** A background resource the design style names. */
	public static class ResourceBackground implements IBackground {
		private final Id mId;

		ResourceBackground(Id id) {
			mId = id;
		}

		@Override
		public boolean isForAllPages() {
			return false;
		}

		@Override
		public Id getUri() {
			return mId;
		}
	}
}
