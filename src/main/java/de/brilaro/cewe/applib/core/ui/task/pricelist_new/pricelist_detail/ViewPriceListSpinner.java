/*
 * Shows a two-spinner control, with delivery options in the first spinner and quantity tiers in
 * the second, and reports each selection to an IViewSpinner listener. The constructor only builds
 * the container. initLazy creates and fills both adapters, wires the change handler and, after 100
 * ms, reselects the first entries and notifies the listener, so setListener must be called before
 * then. The delivery list merges delivery types with non-standard shipment methods and puts mail
 * order first. The quantity list holds the sorted starting quantities of discount tiers for the
 * selected delivery type, plus 1. Changing the delivery option rebuilds the quantity list.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.ShipmentMethodExcluded;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

public class ViewPriceListSpinner extends LinearLayout
{


	private static final int                                     SIZE_TEXT        = 15;
	private              ViewPriceListSpinnerAndroidStyle        mSpinner;
	private              AdapterArray<Integer>                   mAdapterQuantity;
	private              IViewSpinner                            mListener;
	private              Context                                 mController;
	private              CWResources                             mCWResources;
	private              ArticleCategory[]                       mSelectedCategory;
	private              AdapterArray<Pair<String, DeliverySpinnerType>> mAdapterDelivery;
	/**
	 * Article id. A value above 0 restricts every lookup to that one article; otherwise all
	 * articles of the selected categories are used.
	 */
	private              int                                     mArticle;
	/**
	 * When set, a spinner with at most one entry is hidden after each change.
	 */
	private              boolean                                 mHideUnnecassarySpinners;

	public ViewPriceListSpinner(Context context, int article, ArticleCategory[] selectedCategory, boolean hideUnnecassarySpinners)
	{
		super(context);
		mController = context;
		// The resources factory is resolved once from the module manager and serves all article
		// lookups.
		mCWResources = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMResources.class).getFactory();
		mSelectedCategory = selectedCategory;
		mArticle = article;
		mHideUnnecassarySpinners = hideUnnecassarySpinners;
		initUI();
	}

	private void initUI()
	{

		Context context = getContext();

		setOrientation(VERTICAL);

		mSpinner = new ViewPriceListSpinnerAndroidStyle(context);
		mSpinner.setGravity(Gravity.FILL);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		addView(mSpinner, new LayoutParams(-1, -2));

	}

	/**
	 * Adapters do not exist until this runs, so no selection handling or quantity building can
	 * happen before it.
	 */
	public void initLazy()
	{
		Context context = getContext();
		mAdapterQuantity = new AdapterArray<Integer>(context, new ArrayList<Integer>())
		{


			@Override
			protected void setText(Integer item, TextView textView, int position)
			{
				int value = item;
				String label;
				// Each entry is labelled as the range up to the next entry. For [1, 10, 50],
				// position 0 gives the interval 1–9. For [1, 2], position 0 gives the unique label
				// 1 because the end value equals the value. The last entry, 50, gets the
				// open-ended "of" label.
				if ((position + 1) < mAdapterQuantity.getCount())
				{
					// Get next value, to display an interval
					int nextQuantity = mAdapterQuantity.getItem(position + 1);
					int endValue = nextQuantity - 1;
					if (value == endValue)
					{
						label = ViewPriceListSpinner.this.getResources().getString(R.string.pl_amount_unique, (value));

					}
					else
					{
						label = ViewPriceListSpinner.this.getResources().getString(R.string.pl_amount_interval, value, endValue);
					}
				}
				else
				{
					label = ViewPriceListSpinner.this.getResources().getString(R.string.pl_amount_of, value);
				}
				textView.setText(label);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
				tv.setTextColor(ViewPriceListSpinner.this.getContext().getResources().getColor(R.color.text_color_pricelist_light));
				tv.setGravity(Gravity.START);
				tv.setTextSize(SIZE_TEXT);
				return tv;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setTextColor(ViewPriceListSpinner.this.getContext().getResources().getColor(R.color.href));
				tv.setGravity(Gravity.START);
				tv.setTextSize(SIZE_TEXT);
				return tv;
			}

			// A single view type makes recycled views always come from this adapter's TextViews,
			// which the casts above rely on.
			@Override
			public int getViewTypeCount()
			{
				return 1;
			}

		};

		mAdapterQuantity.setTextSize(SIZE_TEXT);
		mAdapterDelivery = new AdapterArray<Pair<String, DeliverySpinnerType>>(context, new ArrayList<Pair<String, DeliverySpinnerType>>())
		{
			@Override
			protected void setText(Pair<String, DeliverySpinnerType> item, TextView textView, int position)
			{
				// The first element of the pair holds the numeric id as a string, and the second
				// says whether to decode it as a delivery type or a shipment method.
				switch (item.getSecond())
				{
					case DeliveryType:
						textView.setText(Formatter.formatDeliveryType(mContext, mCWResources, DeliveryType.fromId(Integer.valueOf(item.getFirst()))));
						break;
					case ShipmentMethod:
						textView.setText(Formatter.formatShipmentMethod(mContext, mCWResources, ShipmentMethod.fromId(Integer.valueOf(item.getFirst()))));
				}
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
				tv.setTextColor(ViewPriceListSpinner.this.getContext().getResources().getColor(R.color.text_color_pricelist_light));
				tv.setGravity(Gravity.START);
				tv.setTextSize(SIZE_TEXT);
				return tv;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setTextColor(ViewPriceListSpinner.this.getContext().getResources().getColor(R.color.href));
				tv.setGravity(Gravity.START);
				tv.setTextSize(SIZE_TEXT);
				return tv;
			}

			@Override
			public int getViewTypeCount()
			{
				return 1;
			}

		};
		// Title order matches adapter order: index 0 is delivery and index 1 is quantity, and
		// getSpinner(i) and setBackgroundForSpinner rely on that.
		String[] tiles = new String[2];
		tiles[0] = getContext().getString(R.string.pl_title_delivery);
		tiles[1] = getContext().getString(R.string.pl_title_amount);
		// Add adapterSpinner to the spinner control
		mSpinner.setMultipleAdapters(new AdapterArray<?>[]
				{ mAdapterDelivery, mAdapterQuantity }, tiles, mHideUnnecassarySpinners);
		mSpinner.setOnItemChangedListener((adapter, position, isScrolled) ->
		{
			// Handle the messages of the spinner and compile the message which is thrown to the outside
			if (adapter == mAdapterDelivery)
			{
				// A new delivery option rebuilds the quantities. The old quantity position is kept
				// if it is still in range, otherwise the first entry is used; for example,
				// position 3 against a new two-entry list falls back to amounts.get(0).
				List<Integer> amounts = createAverageQuantity(mSelectedCategory);
				mAdapterQuantity.setArray(amounts);

				int quantity;
				// if the new spinner has not the same selection as in old spinner
				if (mSpinner.getSelectedPositionByAdapter(mAdapterQuantity) >= amounts.size())
				{
					quantity = amounts.get(0);
				}
				else
				{
					quantity = amounts.get(mSpinner.getSelectedPositionByAdapter(mAdapterQuantity));
				}
				mListener.onChangeSpinner(mSelectedCategory, quantity,
						mAdapterQuantity.getArray(), mAdapterDelivery.getItem(position));
			}
			else if (adapter == mAdapterQuantity)
			{
				// A quantity change reports the chosen quantity together with the currently
				// selected delivery item.
				mListener.onChangeSpinner(mSelectedCategory, mAdapterQuantity.getItem(position), mAdapterQuantity.getArray(),
						mAdapterDelivery.getItem(mSpinner.getSelectedPositionByAdapter(mAdapterDelivery)));
			}
			// Both spinners are checked, and one with zero or one entry is hidden while the other
			// is shown again.
			if (mHideUnnecassarySpinners)
			{
				// hide spinners that offer no choice
				for (int i = 0; i < 2; i++)
				{
					final Spinner spinner = mSpinner.getSpinner(i);
					if (spinner.getAdapter().getCount() <= 1)
					{
						spinner.setVisibility(GONE);
					}
					else
					{
						spinner.setVisibility(VISIBLE);
					}
				}
			}
		});


		// Delivery must be filled and selected first, because building the quantities reads the
		// selected delivery item.
		mAdapterDelivery.setArray(createDelivery(mSelectedCategory));
		mSpinner.selectChildBy(mAdapterDelivery, 0);
		mAdapterQuantity.setArray(createAverageQuantity(mSelectedCategory));
		mSpinner.selectChildBy(mAdapterQuantity, 0);
		mSpinner.setBackgroundForSpinner(0, -1);
		mSpinner.setBackgroundForSpinner(1, -1);

		// After 100 ms the first entries are selected again and the listener receives the first
		// quantity and the first delivery item.
		postDelayed(() ->
		{
			// select the first entries again and notify the listener
			mSpinner.selectChildBy(mAdapterDelivery, 0);
			mSpinner.selectChildBy(mAdapterQuantity, 0);
			mListener.onChangeSpinner(mSelectedCategory, mAdapterQuantity.getItem(0),
					mAdapterQuantity.getArray(), mAdapterDelivery.getItem(0));
		}, 100);



	}

	/**
	 * Hides the quantity spinner at index 1 and, if it has a ViewGroup parent, that parent as
	 * well, posting the work through main.runNow.
	 */
	public void disableQuantitySpinner()
	{
		main.runNow(() ->
		{
			Spinner childSpinner = mSpinner.getSpinner(1);
			childSpinner.setVisibility(View.GONE);
			if (childSpinner.getParent() != null && childSpinner.getParent() instanceof ViewGroup)
			{
				ViewGroup parent = ((ViewGroup) childSpinner.getParent());
				parent.setVisibility(View.GONE);
			}
		});

	}

	public void setListener(IViewSpinner listener)
	{
		mListener = listener;
	}

	private List<Integer> createAverageQuantity(ArticleCategory[] selectedCategory)
	{
		int position = mSpinner.getSelectedPositionByAdapter(mAdapterDelivery);
		Pair<String, DeliverySpinnerType> itemType  = mAdapterDelivery.getItem(position);
		return createAverageQuantity(selectedCategory, itemType);
	}

	/**
	 * The TreeSet sorts ascending and drops duplicates, and 1 is always present, so the result is
	 * never empty. For example, tiers at 1, 10, 10 and 50 give [1, 10, 50].
	 */
	private List<Integer> createAverageQuantity(ArticleCategory[] selectedCategories, Pair<String, DeliverySpinnerType> itemType)
	{
		//get all amounts for the group
		Set<Integer> quantities = new TreeSet<>();
		quantities.add(1); //fallback in case an article has no prices at all.

		// Shipment-method items carry no delivery id, so they filter by delivery id 1.
		int deliveryToCheck = 1;
		if (itemType.getSecond() == DeliverySpinnerType.DeliveryType)
		{
			deliveryToCheck = Integer.valueOf(itemType.getFirst());
		}
		try
		{
			// get(0) requires at least one article in the categories. A lookup failure is printed,
			// and the quantities collected so far are returned.
			List<Integer> articlesInGroup = mCWResources.getArticleProvider().getArticles(selectedCategories);
			int id = articlesInGroup.get(0);
			Article firstArticleInGroup = mCWResources.getArticleProvider().getArticleById(id);
			firstArticleInGroup.getGroup();

			if (mArticle > 0)
			{
				addDiscountPriceToList(
						mCWResources.getArticleProvider()
								.getArticleById(mArticle),
						quantities,
						deliveryToCheck);
			}
			else
			{
				for (int articleId : articlesInGroup)
				{
					Article article = mCWResources.getArticleProvider().getArticleById(articleId);
					addDiscountPriceToList(article, quantities, deliveryToCheck);
				}
			}
		}
		catch (EntityNotFoundException e)
		{
			e.printStackTrace();
		}

		List<Integer> sortedMeanQuantityList = new ArrayList<>(quantities);
		return sortedMeanQuantityList;
	}

	/**
	 * Adds the quantity of each discount price whose delivery type matches and whose input source
	 * matches the current one. If the input source cannot be read, the failure is logged and the
	 * input-source check is skipped. An article without discount prices adds nothing.
	 */
	private void addDiscountPriceToList(Article article, Set<Integer> quantities, int deliverTypetoFilter)
	{
		InputSource inputSource = null;
		try
		{
			inputSource = mCWResources.getArticleProvider().getInputSource();
		}
		catch (EntityNotFoundException e)
		{
			LoggerFactory.getLogger(getClass().getSimpleName())
					.error("Not input source?", e);
		}
		if (article.getDiscountPrices() != null)
		{
			for (Price price : article.getDiscountPrices().getPrices())
			{
				if (deliverTypetoFilter == price.getDeliveryType())
				{
					if (inputSource == null || inputSource.getId() == (price.getInputSource()))
					{
						quantities.add(Integer.valueOf(price.getQuantity()));
					}
				}
			}
		}
	}

	private List<de.brilaro.cewe.xtci.enums.ShipmentMethod> createShipmentMethods(ArticleCategory[] selectedCategory)
	{
		try
		{
			List<Integer> articlesToCheck = null;
			// if control contains parameter for article, then only look for that article
			if (mArticle > 0)
			{
				articlesToCheck = Arrays.asList(mArticle);
			}
			else
			{
				articlesToCheck = mCWResources.getArticleProvider().getArticles(selectedCategory);
			}
			// Only the first article's shipping group decides; postcard and on-site groups get an
			// empty list.
			int shippingGroup =  mCWResources.getArticleProvider().getShippingGroupOfArticle(articlesToCheck.get(0));

			if (de.brilaro.core.collections.Arrays.anyEquals(shippingGroup, ShippingGroup.POSTCARD.getId(), ShippingGroup.ON_SITE.getId()))
			{
				return Collections.emptyList(); //no shipping method for postcards and onsite products!
			}
			else
			{
				List<de.brilaro.cewe.xtci.enums.ShipmentMethod> matching = new ArrayList<>();
				for (de.brilaro.cewe.xtci.model.ShipmentMethod shipmentMethod : mCWResources.getArticleProvider().getShipmentMethods())
				{
					// A shipment method is dropped when it has a "group" exclusion whose value
					// equals this shipping group. The others are converted with fromId and added
					// through addIfNotNull.
					ShipmentMethodExcluded excludedGroup = Collections.first(shipmentMethod.getExcludeds(), input -> input.getName().equals("group") && input.getValue() == shippingGroup);

					if (excludedGroup != null)
					{
						LoggerFactory.getLogger(getClass()).warn("shipment-method {} not supported for shipping-group {}", shipmentMethod.getId(), excludedGroup.getValue());
					}
					else
					{
						Collections.addIfNotNull(matching, de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(shipmentMethod.getId())));
					}
				}
				return matching;
			}
		}
		catch (EntityNotFoundException e)
		{
			// Any lookup failure yields an empty list, so the delivery spinner then shows only
			// delivery types.
			Log.w(ViewPriceListSpinner.class, "failed to retrieve available shipment methods" + e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * The TreeSet orders delivery types by enum declaration order and removes duplicates across
	 * articles. For a single InstantPrint category, kiosk-source delivery types are added as well.
	 * Lookup failures propagate to the caller.
	 */
	Set<DeliveryType> createDeliveryTypes(ArticleCategory[] selectedCategory) throws EntityNotFoundException
	{
		List<Integer> articlesInTask;
		// if control contains parameter for article, then only look for that article
		if (mArticle > 0)
		{
			articlesInTask = Arrays.asList(mArticle);
		}
		else
		{
			articlesInTask = mCWResources.getArticleProvider().getArticles(selectedCategory);
		}

		boolean insitePriceCategory = false;

		if (selectedCategory.length == 1)
		{
			if (selectedCategory[0].getId() == ArticleCategory.InstantPrint.getId())
			{
				insitePriceCategory = true;
			}
		}

		Set<DeliveryType> deliveryTypes = new TreeSet<>();
		for (int article_id : articlesInTask)
		{
			// instant print / on site
			if (insitePriceCategory)
			{
				deliveryTypes.addAll(mCWResources.getArticleProvider().getDeliveryTypes(article_id, InputSource.KIOSK.getId()));
			}

			deliveryTypes.addAll(mCWResources.getArticleProvider().getDeliveryTypes(article_id));

		}

		return deliveryTypes;
	}

	private List<Pair<String, DeliverySpinnerType>> createDelivery(ArticleCategory[] selectedCategory)
	{
		List<Pair<String, DeliverySpinnerType>> items = new ArrayList<>();
		try
		{

			// first add all delivery types
			for (DeliveryType deliveryType : createDeliveryTypes(selectedCategory))
			{


				// && binds tighter than ||, so two independent skips apply: point of sale is
				// skipped when the categories include Postcards, and on-site is skipped unless
				// they include InstantPrint.
				if (deliveryType == DeliveryType.POINT_OF_SALES && de.brilaro.core.collections.Arrays.contains(selectedCategory, ArticleCategory.Postcards)
						|| deliveryType == DeliveryType.ON_SITE && !de.brilaro.core.collections.Arrays.contains(selectedCategory, ArticleCategory.InstantPrint))
				{
					continue;
				}

				items.add(new Pair<>("" + deliveryType.getId(), DeliverySpinnerType.DeliveryType));
			}

			//add shipment methods except standard delivery
			for (de.brilaro.cewe.xtci.enums.ShipmentMethod shipmentMethod : createShipmentMethods(selectedCategory))
			{
				if (shipmentMethod != de.brilaro.cewe.xtci.enums.ShipmentMethod.STANDARD_DELIVERY)
				{
					items.add(new Pair<>("" + shipmentMethod.getId(), DeliverySpinnerType.ShipmentMethod));
				}
			}

			// If createDeliveryTypes throws, the list stays empty, the error is printed, and the
			// empty list is returned.
			sortDeliveryTypes(items);
		}
		catch (EntityNotFoundException e)
		{
			e.printStackTrace();
		}

		return items;
	}

	/**
	 * Mail order is shown always first
	 */
	private void sortDeliveryTypes(List<Pair<String, DeliverySpinnerType>> originList)
	{
		// Only mail-order delivery entries compare as smaller, and all others compare equal.
		// Because Collections.sort is stable, the rest keep their insertion order, with delivery
		// types before shipment methods. For example, [point of sale, mail order, shipment method]
		// becomes [mail order, point of sale, shipment method].
		java.util.Collections.sort(originList, (lhs, rhs) ->
		{
			boolean mailOrderLeft = lhs.getSecond() == DeliverySpinnerType.DeliveryType
					&& DeliveryType.fromId(Integer.valueOf(lhs.getFirst())) == DeliveryType.MAIL_ORDER;
			boolean mailOrderRight = rhs.getSecond() == DeliverySpinnerType.DeliveryType
					&& DeliveryType.fromId(Integer.valueOf(rhs.getFirst())) == DeliveryType.MAIL_ORDER;
			if (mailOrderLeft == mailOrderRight)
			{
				return 0;
			}
			else if (mailOrderLeft)
			{
				return -1;
			}
			else if (mailOrderRight)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		});
	}

	/**
	 * Tags what the id string in a delivery pair refers to.
	 */
	protected enum DeliverySpinnerType
	{
		DeliveryType, ShipmentMethod
	}

	public interface IViewSpinner
	{
		/**
		 * Receives the categories, the chosen quantity, the full quantity list and the chosen
		 * delivery pair.
		 */
		public void onChangeSpinner(ArticleCategory[] category, int quantity, List<Integer> quantities, Pair<String, DeliverySpinnerType> item);
	}

}
