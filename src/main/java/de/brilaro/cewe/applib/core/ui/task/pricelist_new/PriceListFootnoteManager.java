/*
 * Numbers price-list footnotes in the order they are first asked for and renders them as small
 * HTML superscripts. getFootnoteAddon gives a type its number the first time it is requested and
 * returns the marker to place after a price. createFootnoteText then builds one line per numbered
 * footnote, in number order. Footnotes that were never requested have no number and are left out.
 * reset rebuilds the list, which clears all numbers so that counting starts again at 1.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;

import java.util.ArrayList;
import java.util.List;

public class PriceListFootnoteManager {
	public enum FootnoteType {
		QUANTITY_SURCHARGE,
		SHIPPING_COSTS,
		DELIVERY_DAYS,
		DELIVERY_WILL_GET_LONGER
	}


	List<Footnote> mFootnotes;
	Context mController;


	public PriceListFootnoteManager(Context context) {
		mController = context;
		reset();
	}

	/**
	 * A new list of four unnumbered footnotes replaces the old one, so numbers from an earlier
	 * pass are dropped instead of carried over.
	 */
	public void reset() {
		mFootnotes = new ArrayList<>();

		mFootnotes.add(new Footnote(FootnoteType.QUANTITY_SURCHARGE, R.string.pl_footnote_quantity_surcharge));
		mFootnotes.add(new Footnote(FootnoteType.SHIPPING_COSTS, R.string.pl_footnote_shipping_costs));
		mFootnotes.add(new Footnote(FootnoteType.DELIVERY_DAYS, R.string.pl_footnote_delivery_days));
		mFootnotes.add(new Footnote(FootnoteType.DELIVERY_WILL_GET_LONGER, R.string.pl_footnote_adds_to_delivery_days));
	}

	/**
	 * Despite the name, this returns one more than the highest number given out so far. With none
	 * assigned it returns 1; after 1 and 2 have been given out it returns 3. The numbers therefore
	 * stay unique and run without gaps.
	 */
	private int getLowestAvailableFootnote() {
		int lowestNumber = 0;
		for (Footnote footnote : mFootnotes) {
			if ((footnote.getNumber() != -1) && (footnote.getNumber() > lowestNumber)) {
				lowestNumber = footnote.getNumber();
			}
		}
		return lowestNumber + 1;
	}


	/**
	 * The number is fixed on the first call, so later calls for the same type return the same
	 * marker. A type that is not in the list gives an empty string.
	 */
	public String getFootnoteAddon(FootnoteType type) {
		for (Footnote footnote : mFootnotes) {
			if (footnote.getType() == type) {
				if (footnote.getNumber() == -1) {
					footnote.setNumber(getLowestAvailableFootnote());
				}
				return "<small><small><sup>&nbsp;" + footnote.getNumber() + "</sup></small></small>";
			}
		}
		return "";
	}


	public String createFootnoteText() {
		String footnotes = "";
		List<Footnote> sortedFootnotes = mFootnotes;

		// Numbers can only range from 1 up to the list size, because each footnote gets at most
		// one unique number. The inner loop finds the footnote holding each number, so the output
		// follows the numbering, not the order of the list.
		for (int i = 1; i <= sortedFootnotes.size(); i++) {

			for (Footnote footnote : mFootnotes) {
				if ((footnote.getNumber() != -1) && (footnote.getNumber() == i)) {
					footnotes += ("<small><small><sup>" + footnote.getNumber() + "</sup></small></small>&nbsp;" + mController.getResources().getString(footnote.getStringRes()) + "<br>");
				}
			}
		}

		return footnotes;
	}


	static class Footnote {

		/**
		 * A value of -1 means the footnote has not been requested yet.
		 */
		private int mNumber = -1;
		private int mStringRes;
		private FootnoteType mType;


		public Footnote(FootnoteType type, int stringRes) {
			mStringRes = stringRes;
			mType = type;
		}


		public int getNumber() {
			return mNumber;
		}


		public void setNumber(int mNumber) {
			this.mNumber = mNumber;
		}


		public int getStringRes() {
			return mStringRes;
		}


		public FootnoteType getType() {
			return mType;
		}
	}
}
