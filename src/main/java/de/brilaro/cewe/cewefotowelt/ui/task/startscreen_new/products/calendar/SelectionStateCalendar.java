/*
 * Tracks a calendar selection as a flat sequence of ArticleCategory values, one Option's
 * categories appended per step, and answers navigation questions about it from the static
 * sPossibleFlows table. Flows, Flow, Options and Option match that sequence step by step to find
 * either the alternatives for the next step or the option chosen last. getChoices turns the next
 * alternatives into child states, looks up their articles and lowest prices through the
 * ArticleProvider, and drops options with no articles. prevChoice walks back by removing the
 * categories of the last matched option, and the views use the last matched option for tiles and
 * titles.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.content.Context;
import android.view.View;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.Money;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.TextList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SelectionStateCalendar implements ISelectionState {

	/**
	 * Starts as CALENDAR; the public constructor may replace it with whatever Product.fromName
	 * returns, including null.
	 */
	private Product mProduct = Product.CALENDAR;

	/**
	 * The categories chosen so far, in flow order, e.g. [WallCalendar, SizeA4, Portrait] after
	 * picking wall calendar and A4 portrait; OptionEntry.fetchData also reads it to build each
	 * child sequence.
	 */
	ArticleCategory[]             mChoicesMade                  = new ArticleCategory[0];
	/**
	 * Set only when the product name resolves to CALENDAR; prevChoice then returns null instead of
	 * a state with no choices.
	 */
	private boolean               mIsProductOnFirstStartscreenPage = false;

	/**
	 * An empty name keeps CALENDAR with the flag false; a null name fails on isEmpty.
	 */
	public SelectionStateCalendar(String productName) {
		if (!productName.isEmpty()) {
			mProduct = Product.fromName(productName);
			if (mProduct != null && mProduct.equals(Product.CALENDAR)) {
				mIsProductOnFirstStartscreenPage = true;
			}
		}
	}

	private SelectionStateCalendar(boolean isProductOnFirstStartscreenPage,
								   ArticleCategory[] choicesMade, Product product) {
		// Copies the array so the new state never shares its sequence with the caller, which clone
		// and prevChoice rely on.
		this.mChoicesMade = java.util.Arrays.copyOf(choicesMade, choicesMade.length);
		this.mIsProductOnFirstStartscreenPage = isProductOnFirstStartscreenPage;
		this.mProduct = product;
	}

	@Override
	public Product getProduct() {
		return mProduct;
	}

	/**
	 * Replaces mChoicesMade with the result of Arrays.cow, whose callback adds the given
	 * categories in order to the list it is handed.
	 */
	public void choose(ArticleCategory... choices) {
		mChoicesMade = de.brilaro.core.collections.Arrays.cow(mChoicesMade,
				list -> list.addAll(java.util.Arrays.asList(choices)));
	}

	@Override
	public SelectionStateCalendar nextChoice() {
		// Null means no flow offers a further step: either every step is used up (empty array) or
		// no flow matches (null); otherwise this same instance is returned.
		Option[] possibleNextOptions = sPossibleFlows.getOptions(mChoicesMade);
		if (possibleNextOptions == null || possibleNextOptions.length == 0) {
			return null;
		}
		return this;
	}

	@Override
	public ISelectionState prevChoice() {
		if (this.mChoicesMade.length == 0) {
			return null;
		}

		// For the advent product a one-element sequence holds only the top tile, so there is no
		// earlier state to go back to.
		if (getProduct() == Product.CALENDAR_ADVENT && mChoicesMade.length == 1) {
			return null;
		}

		// One option can contribute several categories, so its length decides how many entries are
		// removed: [WallCalendar, SizeA4, Portrait] matches the A4 portrait option of length 2 and
		// becomes [WallCalendar].
		Option found = sPossibleFlows.getLastMatchedOption(mChoicesMade);
		if (found == null) {
			throw new IllegalStateException("should not happen");
		}
		ArticleCategory[] copy = java.util.Arrays.copyOf(mChoicesMade,
				mChoicesMade.length - found.categories.length);

		if (copy.length == 0 && mIsProductOnFirstStartscreenPage) {
			return null;
		}
		return new SelectionStateCalendar(mIsProductOnFirstStartscreenPage, copy, mProduct);
	}

	@Override
	public SelectionStateCalendar clone() {
		return new SelectionStateCalendar(mIsProductOnFirstStartscreenPage, mChoicesMade, mProduct);
	}

	@Override
	public String getActionBarTitle(ViewContext ctx) {
		// With no choices no flow can match, since every option has at least one category, so the
		// product's own title is used.
		Option o = getOptionSelectedLast();
		if (o != null) {
			return ctx.getContext().getResources().getString(o.title);
		}
		return getProduct().getTitle(ctx);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SelectionStateCalendar that = (SelectionStateCalendar) o;

		if (mIsProductOnFirstStartscreenPage != that.mIsProductOnFirstStartscreenPage) return false;
		return java.util.Arrays.equals(mChoicesMade, that.mChoicesMade);

	}

	@Override
	public String getPageTitle(ViewContext ctx) {
		return getActionBarTitle(ctx);
	}

	@Override
	public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
		// if we are displayed in a tile
		Option option = sPossibleFlows.getLastMatchedOption(mChoicesMade);
		// A tile needs the option chosen last, so a sequence that does not end exactly on a
		// matched option, such as an empty one, is rejected.
		if (option == null) {
			throw new IllegalStateException();
		}
		return new CalendarTile(ctx, this, listener, option);
	}

	@Override
	public AbsViewStart createFullView(ViewContext ctx, int stateIndexOffset) {
		return new ViewSelStateFullChoicePage(ctx, this, stateIndexOffset);
	}

	@Override
	public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
		return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.Calendar,
				PriceListCategories.allCategories());
	}

	@Override
	public List<ISelectionState> getChoices(ViewContext ctx) {
		List<OptionEntry> entries = new ArrayList<>();
		// At the root the sequence is empty but not null, so each flow yields its first step: five
		// options, three of them the shared advent top tile.
		Option[] possibleOptions = sPossibleFlows.getOptions(mChoicesMade);
		for (Option option : possibleOptions) {
			OptionEntry opt = new OptionEntry(option);
			// contains uses OptionEntry.equals, which compares category arrays, so the three
			// advent top tiles collapse into one entry and only that first one is priced.
			if(!entries.contains(opt)) {
				opt.fetchData(ctx.getContext());
				// Options for which the ArticleProvider reports no articles are never shown.
				if (!opt.empty) {
					entries.add(opt);
				}
			}
		}

		// Choices are sorted by ascending lowest price only below the table calendar; the wall and
		// advent paths and the root keep the order declared in sPossibleFlows.
		if (mChoicesMade.length > 0 && mChoicesMade[0] != ArticleCategory.AdventCalendar &&
				mChoicesMade[0] != ArticleCategory.WallCalendar) {
			Collections.sort(entries);
		}

		// Each child state carries the entry's extended sequence, i.e. the current choices plus
		// that option's categories, and inherits the flag and product.
		return std.Collections.map(entries, option -> new SelectionStateCalendar(mIsProductOnFirstStartscreenPage,
				option.categories, mProduct));
	}

	public Option getOptionSelectedLast() {
		return sPossibleFlows.getLastMatchedOption(mChoicesMade);
	}

	@Override
	public View createFooter(ViewContext ctx) {
		return null;
	}

	@Override
	public View createTeaser(ViewContext ctx, IParentScrollController parentController) {
		return null;
	}

	/**
	 * Pairs a candidate option with the sequence it would produce and the lowest price among the
	 * matching articles; being an inner class, it reads mChoicesMade of the enclosing state.
	 */
	class OptionEntry implements Comparable<OptionEntry> {

		Option            option;
		ArticleCategory[] categories;
		float             price;
		boolean           empty;

		public OptionEntry(Option opt) {
			option = opt;
		}

		public void fetchData(Context ctx) {
			// Builds the would-be sequence, e.g. [TableCalendar] plus Size14x14 gives
			// [TableCalendar, Size14x14].
			categories = de.brilaro.core.collections.Arrays.cow(mChoicesMade,
					e -> e.addAll(Arrays.asList(option.categories)));

			ArticleProvider articleProvider = AbsApplicationCewe.getCeweResourcesInMain(ctx).getArticleProvider();
			List<Integer> articleIdsForThisCategory = articleProvider.getArticlesByCategories(categories);

			// With no matching articles the entry is marked empty and getChoices leaves it out.
			if (articleIdsForThisCategory.isEmpty()) {
				empty = true;
				price = 0;
				return;
			}

			// get the articles for one entry and set the lowest price as return
			price = Float.MAX_VALUE;
			// price starts at Float.MAX_VALUE, so after the loop it holds the minimum of the
			// lowest prices of all matching articles.
			for (int articleId : articleIdsForThisCategory) {
				try {
					//get the lowest price of this product (which has at this time the selectionCategories)
					Money lowestPrice = UtilProductInfo.getLowestPrice(articleProvider.getArticleById(articleId),
							articleProvider, false);

					price = Math.min(price, lowestPrice.floatValue());

				} catch (EntityNotFoundException e) {
					// An id returned by the provider that it then cannot resolve is rethrown
					// unchecked, aborting getChoices.
					throw new RuntimeException(e);
				}
			}
		}

		@Override
		public int compareTo(OptionEntry o) {
			// Ascending by price, so Collections.sort puts the cheapest option first.
			return Float.valueOf(price).compareTo(o.price);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof OptionEntry) {
				// Entries are equal when their options have identical category arrays, which is
				// what lets getChoices drop duplicates across flows.
				return option.canJoin(((OptionEntry) o).option);
			}
			return super.equals(o);
		}
	}

	/**
	 * One shared instance is the first step of all three advent flows, so each of them matches a
	 * sequence starting with AdventCalendar.
	 */
	static Option sAdventcalendarTopTile = new Option(R.drawable.prod_kal_adv_all_01,
			R.string.pl_product_adventcalendar, R.string.st_tile_cal_advent_category_teaser,
			0, false, true,
			ArticleCategory.AdventCalendar);

	/**
	 * Each Flow is an ordered list of steps and each step an Options list of alternatives; one
	 * option per step is chosen and its categories appended, e.g. [WallCalendar, SizeA3,
	 * Landscape, GlossyPrint] completes the first flow. Within a step the first matching option
	 * wins, so declaration order matters. Option arguments are image, title, subtext, infoText,
	 * useSubProduct, showPrice, then categories.
	 */
	static Flows sPossibleFlows = new Flows(
			new Flow(
					// Wand
					new Options(
							new Option(R.drawable.prod_kal_all_01,
									R.string.pl_product_wall_calendars, R.string.st_tile_cal_wall_category_teaser,
									0, false, true, ArticleCategory.WallCalendar)
					),

					// Format
					new Options(
					// calendar portrait a4
							new Option(R.drawable.prod_kal_hoch_a4_01,
									R.string.pl_product_calendar_a4, R.string.st_tile_subtitle_a4,
									0, true, true, ArticleCategory.SizeA4, ArticleCategory.Portrait),
							// calendar landscape a4
							new Option(R.drawable.prod_kal_pano_a4_01,
									R.string.pl_product_calendar_a4across, R.string.st_tile_subtitle_a4across,
									0, true, true, ArticleCategory.SizeA4, ArticleCategory.Landscape),
							// calendar portrait A3
							new Option(R.drawable.prod_kal_hoch_a3_01,
									R.string.pl_product_calendar_a3, R.string.st_tile_subtitle_a3,
									0, true, true, ArticleCategory.SizeA3, ArticleCategory.Portrait),
							// calendar landscape A3
							new Option(R.drawable.prod_kal_pano_a3_01,
									R.string.pl_product_calendar_a3across, R.string.st_tile_subtitle_a3across,
									0, true, true, ArticleCategory.SizeA3, ArticleCategory.Landscape),
							// calendar quad XL
							new Option(R.drawable.prod_kal_quad_xl_01,
									R.string.pl_product_calendar_30_quad, R.string.st_tile_cal_wall_30x30_teaser,
									0, true, true, ArticleCategory.Size30x30),
							// calendar quad XXL
							new Option(R.drawable.prod_kal_quad_xxl_01,
									R.string.pl_product_calendar_45_quad, R.string.st_tile_cal_wall_45x45_teaser,
									0, true, true, ArticleCategory.Size45x45)), new Options(
							// normal print
							new Option(
									R.drawable.prod_kal_paper_digi_matt_01,
									R.string.as_paper_print, 0, 0, false, true, ArticleCategory.NormalPrint),
							// mat print
							new Option(
									R.drawable.prod_kal_paper_digi_prem_matt_01,
									R.string.as_paper_print_premium, 0, 0, false, true, ArticleCategory.MatPrint),
							// glossy print
							new Option(
									R.drawable.prod_kal_paper_digi_glanz_01,
									R.string.as_paper_print_glossy, 0, 0, false, true, ArticleCategory.GlossyPrint),
							// real photo paper
							new Option(
									R.drawable.prod_kal_paper_fp_glanz_01,
									R.string.as_paper_photopaper_glossy, 0, 0, false, true, ArticleCategory.FotoPaperPrint))),

			// Adventkalender Ferrero
			new Flow(
					new Options(
							// Kategorie des Adventkalenders
							sAdventcalendarTopTile), // icon, title, subtext, small print
					// Kategorievariante = calendar content
					new Options(
							// Kalenderinhalt Ferrero
							new Option(R.drawable.prod_kal_adv_praline_xxl_01,
									R.string.st_tile_cal_advent_ferrero_category_title, R.string.st_tile_cal_advent_ferrero_category_teaser,
									0, false, true, ArticleCategory.ChocoFerrero)),

					// Variante des Inhalt = calendar type
					new Options(
							// calendar ferrero a3 upright
							new Option(R.drawable.prod_kal_adv_praline_hoch_xxl_01,
									R.string.st_tile_cal_advent_ferrero_xxl_upright_title, R.string.st_tile_cal_advent_ferrero_xxl_upright_teaser,
									R.string.st_tile_cal_advent_ferrero_xxl_infotext,
									false, true, ArticleCategory.SizeA3, ArticleCategory.Portrait),
							// calendar ferrero a3 landscape
							new Option(R.drawable.prod_kal_adv_praline_xxl_01,
									R.string.st_tile_cal_advent_ferrero_xxl_title, R.string.st_tile_cal_advent_ferrero_xxl_teaser,
									R.string.st_tile_cal_advent_ferrero_xxl_infotext,
									false, true, ArticleCategory.SizeA3, ArticleCategory.Landscape),
							// calendar ferrero a4 upright
							new Option(R.drawable.prod_kal_adv_praline_hoch_01,
									R.string.st_tile_cal_advent_ferrero_upright_title, R.string.st_tile_cal_advent_ferrero_upright_teaser,
									R.string.st_tile_cal_advent_ferrero_infotext,
									false, true, ArticleCategory.SizeA4, ArticleCategory.Portrait),
							// calendar ferrero a4 landscape
							new Option(R.drawable.prod_kal_adv_praline_01,
									R.string.st_tile_cal_advent_ferrero_title, R.string.st_tile_cal_advent_ferrero_teaser,
									R.string.st_tile_cal_advent_ferrero_infotext,
									false, true, ArticleCategory.SizeA4, ArticleCategory.Landscape))
			),

			// Adventkalender kinder
			new Flow(
					new Options(
							// Produktseite Übersicht Adventkalender
							sAdventcalendarTopTile),

					// Kalenderinhalt Kinder
					new Options(
							// Kalenderinhalt kinder
							new Option(R.drawable.prod_kal_adv_kinder_xxl_01,
									R.string.st_tile_cal_advent_kinder_category_title, R.string.st_tile_cal_advent_kinder_category_teaser,
									0, false, true, ArticleCategory.ChocoKinder)),

					// Variante des Kalendermotives
					new Options(
							// calendar kinder portrait A3
							new Option(R.drawable.prod_kal_adv_kinder_hoch_xxl_01,
									R.string.st_tile_cal_advent_kinder_xxl_upright_title, R.string.st_tile_cal_advent_kinder_xxl_upright_teaser,
									R.string.st_tile_cal_advent_kinder_xxl_infotext, false, true, ArticleCategory.SizeA3, ArticleCategory.Portrait),
							// calendar kinder landscape A3
							new Option(R.drawable.prod_kal_adv_kinder_xxl_01,
									R.string.st_tile_cal_advent_kinder_xxl_title, R.string.st_tile_cal_advent_kinder_xxl_teaser,
									R.string.st_tile_cal_advent_kinder_xxl_infotext, false, true, ArticleCategory.SizeA3, ArticleCategory.Landscape),
							// calendar kinder upright A4
							new Option(R.drawable.prod_kal_adv_kinder_hoch_01,
									R.string.st_tile_cal_advent_kinder_upright_title, R.string.st_tile_cal_advent_kinder_upright_teaser,
									R.string.st_tile_cal_advent_kinder_infotext, false, true, ArticleCategory.SizeA4, ArticleCategory.Portrait),
							// calendar kinder landscape A4
							new Option(R.drawable.prod_kal_adv_kinder_01,
									R.string.st_tile_cal_advent_kinder_title, R.string.st_tile_cal_advent_kinder_teaser,
									R.string.st_tile_cal_advent_kinder_infotext, false, true, ArticleCategory.SizeA4, ArticleCategory.Landscape))
			),

			// Adventkalender self filling
			new Flow(
					new Options(
							// Produktseite Übersicht Adventkalender
							sAdventcalendarTopTile),

					// Kalenderinhalt self filling
					new Options(
							// Kalenderinhalt self filling
							new Option(R.drawable.prod_kal_adv_self_01,
									R.string.st_tile_cal_advent_self_filling_category_title, R.string.st_tile_cal_advent_self_filling_category_teaser,
									0, false, true, ArticleCategory.ChocoSelfFilling)),

					// Variante des Kalendermotives self filling
					new Options(
							// calendar self filling upright
							new Option(R.drawable.prod_kal_adv_self_hoch_01,
									R.string.st_tile_cal_advent_22_self_filling_title, R.string.st_tile_cal_advent_22_self_filling_teaser,
									R.string.st_tile_cal_advent_self_filling_category_infotext_upright,
									false, true, ArticleCategory.Portrait),
							// calendar self filling landscape
							new Option(R.drawable.prod_kal_adv_self_01,
									R.string.st_tile_cal_advent_15_self_filling_title, R.string.st_tile_cal_advent_15_self_filling_teaser,
									R.string.st_tile_cal_advent_self_filling_category_infotext,
									false, true, ArticleCategory.Landscape))
			),

			// tisch
			new Flow(
					new Options(new Option(R.drawable.prod_kal_tisch_quad_all_01,
							R.string.pl_product_table_calendars, R.string.st_tile_cal_desktop_category_teaser,
							0, false, true, ArticleCategory.TableCalendar)),

					new Options(new Option(R.drawable.prod_kal_tisch_quad_01,
							R.string.pl_product_calendar_table_planer_quad, R.string.st_tile_subtitle_cal_table_planner_quad,
							0, true, true, ArticleCategory.Size14x14),
					new Option(R.drawable.prod_kal_tisch_quad_big_01,
							R.string.pl_product_calendar_table_planer_big, R.string.st_tile_subtitle_cal_table_planner_big,
							0, true, true, ArticleCategory.Size21x21)))
	);

	/**
	 * Serialized as an option element through the reflection annotations; image, title, subtext
	 * and infoText hold Android resource ids.
	 */
	@Root(name = "option")
	static class Option {

		@TextList(entry = "category")
		ArticleCategory[] categories = null;
		@Attribute
		int               image;
		@Attribute
		int               title;
		@Attribute
		int               subtext;
		@Attribute
		boolean           showPrice;
		@Attribute
		boolean           useSubProductInfo;
		@Attribute
		int               infoText;

		/**
		 * Leaves categories null; matches, canJoin and equals are only meaningful once categories
		 * is set.
		 */
		public Option() {
		}

		public Option(int image, int title, int subtext, int infoText, boolean useSubProduct,
					  boolean showPrice, ArticleCategory... desiredCats) {
			super();
			// A null varargs array is rejected, while an empty one is accepted.
			if (desiredCats == null) {
				throw new IllegalArgumentException();
			}
			this.image = image;
			this.title = title;
			this.subtext = subtext;
			this.showPrice = showPrice;
			this.categories = desiredCats;
			this.useSubProductInfo = useSubProduct;
			this.infoText = infoText;
		}

		/**
		 * returns -1 or the number of categories which match the candidates from the given start position
		 */
		public int matches(ArticleCategory[] candidates, int startsAt) {
			// Example: categories [SizeA4, Portrait] against [WallCalendar, SizeA4, Portrait] at 1
			// gives 1+2=3, not beyond 3, both compare equal, so 2 is returned; at 2 it would need
			// index 3 and returns -1.
			if (startsAt + categories.length > candidates.length) {
				return -1;
			}
			for (ArticleCategory cur : categories) {
				// startsAt is a local copy, so advancing it does not affect the caller's position.
				if (cur != candidates[startsAt++]) {
					return -1;
				}
			}
			return categories.length;
		}

		/**
		 * Order-sensitive: [SizeA4, Portrait] joins only another [SizeA4, Portrait], not
		 * [Portrait, SizeA4].
		 */
		public boolean canJoin(Option option) {
			ArticleCategory[] a = categories;
			ArticleCategory[] b = option.categories;
			return Arrays.equals(a, b);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Option) {
				return Arrays.equals(((Option) o).categories, categories);
			}
			return super.equals(o);
		}

	}

	static class Options {

		Option[] options;

		public Options(Option... options) {
			super();
			if (options == null) {
				throw new IllegalArgumentException();
			}
			this.options = options;
		}

		/**
		 * Returns the first option in declaration order whose categories match at startsAt, or
		 * null when none does.
		 */
		public Option getMatchingOption(ArticleCategory[] desired, int startsAt) {
			for (Option current : options) {
				int hit = current.matches(desired, startsAt);
				if (hit >= 0) {
					return current;
				}
			}
			return null;
		}

	}

	static class Flow {

		/**
		 * The steps of this flow in the order they must be chosen.
		 */
		Options[] choices;

		public Flow(Options... choices) {
			super();
			if (choices == null) {
				throw new IllegalArgumentException();
			}
			this.choices = choices;
		}

		/**
		 * Returns the option matching the end of the given desired sequence or null, if the sequence is not
		 * matched completely
		 */
		public Option getLastMatchedOption(ArticleCategory[] desiredSequence) {
			// Example with [TableCalendar, Size21x21] in the table flow: step one matches and
			// startAt becomes 1, step two matches and startAt becomes 2, which equals the length,
			// so the Size21x21 option is returned.
			Option lastFound = null;
			int startAt = 0;
			for (Options cur : choices) {
				lastFound = cur.getMatchingOption(desiredSequence, startAt);
				if (lastFound == null) {
					// A step that does not match ends the walk; in the wall flow, TableCalendar
					// fails the first step at once.
					break;
				}
				startAt += lastFound.categories.length;
				// we have matched all and will not test the next options
				if (startAt == desiredSequence.length) {
					return lastFound;
				}
			}
			// Reached after a mismatch or after all steps with categories left over; only an exact
			// length match counts, and for an empty sequence this returns the still-null
			// lastFound.
			if (startAt == desiredSequence.length) {
				return lastFound;
			}
			return null;
		}

		/**
		 * Returns the possible options using the user selection and comparing it in the flow or null, if the user
		 * selection is invalid.
		 */
		public Option[] getNextOptions(ArticleCategory[] desiredSequence) {
			// Null means no selection, so the first step's alternatives are offered.
			if (desiredSequence == null) {
				// return the first possible options for this flow
				return choices[0].options;
			}
			int startAt = 0;
			for (Options cur : choices) {
				// we cannot handle deeper iterations
				if (startAt > desiredSequence.length) {
					return null;
				}
				// if startAt matches length, we have matched everything
				if (startAt == desiredSequence.length) {
					return cur.options;
				}

				Option o = cur.getMatchingOption(desiredSequence, startAt);
				if (o == null) {
					// A sequence that diverges from this flow yields null, telling Flows to skip
					// the flow.
					return null;
				}
				startAt += o.categories.length;
			}
			// Every step is used up: an empty array means complete, unlike null, which means no
			// match.
			return new Option[]{};
		}
	}

	static class Flows {

		/**
		 * Searched in this order; the first match decides getLastMatchedOption.
		 */
		Flow[] flows;

		public Flows(Flow... flows) {
			super();
			this.flows = flows;
		}

		/**
		 * For [AdventCalendar] each advent flow matches the top tile, and the Ferrero flow, listed
		 * first, supplies it.
		 */
		public Option getLastMatchedOption(ArticleCategory[] sequence) {
			for (Flow cur : flows) {
				Option o = cur.getLastMatchedOption(sequence);
				if (o != null) {
					return o;
				}
			}
			return null;
		}

		/**
		 * Merges the next options of every matching flow: [AdventCalendar] yields the Ferrero,
		 * Kinder and self filling content options, while the wall and table flows return null and
		 * add nothing.
		 */
		public Option[] getOptions(ArticleCategory[] sequence) {
			List<Option> result = new ArrayList<Option>(8);

			boolean empty = true;

			for (Flow cur : flows) {
				Option[] next = cur.getNextOptions(sequence);
				if (next != null) {
					result.addAll(Arrays.asList(next));
					// A flow counts as matching even if it returns an empty array, so a completed
					// sequence gives an empty array rather than null.
					empty = false;
				}
			}

			// Null only when no flow matches the sequence at all.
			if (empty) {
				return null;
			}

			return result.toArray(new Option[result.size()]);
		}
	}

}
