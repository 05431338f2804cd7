/*
 * A base class for product info pages. It inflates a shared layout, shows a swipeable slideshow in
 * portrait and a vertical image list otherwise, and fills its texts from abstract getters. Because
 * those getters run inside this constructor, subclass fields are not yet initialised when they are
 * called. Shipping time, price, title and disclaimer are computed on a Forked.forkRun thread, and
 * the bottom bar is updated from main.runLater. The next button runs whatever Runnable
 * setNextAction last stored.
 */
package de.brilaro.cewe.applib.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base implementation for new project info pages
 */

public abstract class ViewNewPIP extends ConstraintLayout {

	// GUI Elements from new_pip_layout.xml
	protected AppCompatTextView  mTextHeadline;
	/**
	 * mSlideshow, mIndicators and mImages are set only in portrait, and mListView only in other
	 * orientations, so the unused ones stay null.
	 */
	private final AppCompatTextView   mTextSubtitle;
	protected AppCompatTextView  mTextInformation;
	protected AppCompatTextView  mTextKeypoints;
	protected AppCompatTextView  mTextDelivery;
	protected ViewPager          mSlideshow;
	protected TabLayout          mIndicators;
	protected ListView           mListView;
	protected ArrayList<AppCompatImageView> mImages;
	protected ViewButtonNavigationBottomBar mBottomBar;
	/**
	 * Read only when the next button is clicked, so it may be set after construction; null makes
	 * the click do nothing.
	 */
	protected Runnable mOnNextClick;

	public ViewNewPIP(Context context) {
		super(context);
		inflate(context, R.layout.new_pip_layout, this);

		// setup view elements
		mTextHeadline    = findViewById(R.id.new_pip_headline);
		mTextSubtitle    = findViewById(R.id.new_pip_subtitle);
		mTextInformation = findViewById(R.id.new_pip_infotext);
		mTextKeypoints   = findViewById(R.id.new_pip_key_points);
		mTextDelivery        = findViewById(R.id.new_pip_delivery_time);

		// setup bottom bar
		mBottomBar = findViewById(R.id.new_pip_bottombar);
		// The orientation is read once here, so a later rotation keeps whichever layout was built.
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			initViewPager();
		} else {
			initListView();
		}

		// fill data from overriden methods
		mTextHeadline.setText(getHeadlineText());
		// getSubtitleText is called twice, so it must return the same value both times; null hides
		// the subtitle view.
		if(getSubtitleText() == null) {
			mTextSubtitle.setVisibility(GONE);
		} else {
			mTextSubtitle.setText(getSubtitleText());
		}

		mTextInformation.setText(getInformationText());
		mTextKeypoints.setText(getKeypointsText());
		// Article, price and disclaimer lookups run off the calling thread; only the view changes
		// are posted back through main.runLater.
		Forked.forkRun(() -> {
			final String   deliveryFrom = getShippingTime();
			final String   priceString  = getPriceText(context);
			final String   title = ProjectSpecifics.getArticleTitle(getContext(), getArticleId());
			final String   disclaimer = PriceDisclaimer.getShortDisclaimer(context, PriceDisclaimer.DisclaimerType.NORMAL, true);
			main.runLater(() -> mBottomBar.setNextButtonClickListener((v) -> {if(mOnNextClick != null) mOnNextClick.run();}));

			main.runLater(() -> {
				mTextDelivery.setText(deliveryFrom);
				mBottomBar.showInfoIcon();
				mBottomBar.setNextButtonText(getNextButtonText());
				// With a null subtext, the button keeps whatever subtext it already had.
				if(getNextButtonSubtext() != null ) {
					mBottomBar.setNextButtonSubText(getNextButtonSubtext());
				}
				mBottomBar.setInfoText(priceString);
				mBottomBar.setPopupClickListener(
						(v) -> ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward,
																	 UIController.getInstance(context),
																	 "Going to Pricelist",
																     PriceListCategories.EVENTBOX.asList(),
																	 ArticleCategory.fromId(getArticleId()),
																	 null));
				// The popup HTML is the title, the price, two line breaks and then the disclaimer.
				mBottomBar.setPopupHtmlText(title + " " + priceString + "<br><br>" + disclaimer);
			});

		});
	}

	protected void initViewPager() {
		mSlideshow = findViewById(R.id.new_pip_slideshow);
		mIndicators = findViewById(R.id.new_pip_slideshow_indicators);
		// setup images
		mImages = new ArrayList<>();
		// Returning false leaves the touch to the ViewPager itself; only the parents are told not
		// to intercept it.
		mSlideshow.setOnTouchListener((view, motionEvent) -> {
			mSlideshow.requestDisallowInterceptTouchEvent(true);
			return false;
		});  // keep parent views from intercepting the slideshow's touches

		Drawable[] pics = getSlideshowPictures();
		if(pics.length > 0) {
			// The slideshow height follows the first picture's aspect ratio at full display width.
			// For example, a 600x400 picture gives 0.6667, and a 1080 px wide display gives a
			// height of 720. The cast requires the context to be an Activity.
			float aspectRatio = (float) pics[0].getMinimumHeight() / (float) pics[0].getMinimumWidth();
			Point size = new Point();
			((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(size);
			mSlideshow.getLayoutParams().height = (int) ((float) size.x * aspectRatio);
			mSlideshow.requestLayout();
		}

		mImages = new ArrayList<>();
		// getSlideshowPictures is called a second time here, and each drawable gets its own image
		// view, built once and reused by the adapter.
		final ArrayList<Drawable> dl = new ArrayList<>(Arrays.asList(getSlideshowPictures()));
		for(int i = 0; i < dl.size(); i++) {
			AppCompatImageView image = new AppCompatImageView(getContext());
			image.setImageDrawable(dl.get(i));
			mImages.add(image);
		}

		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			// The stored view itself is both added and returned, so isViewFromObject can match by
			// identity.
			@Override
			public Object instantiateItem(ViewGroup collection, int position) {
				collection.addView(mImages.get(position));
				return mImages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getCount() {
				return mImages.size();
			}
		};
		mSlideshow.setAdapter(adapter);
		mSlideshow.setCurrentItem(0);
		// The second argument makes the tab indicators refresh whenever the adapter changes.
		mIndicators.setupWithViewPager(mSlideshow, true);
	}

	protected void initListView() {
		mListView = findViewById(R.id.new_pip_slides_sideview);
		BaseAdapter adapter = new BaseAdapter() {
			private ArrayList<Drawable> mList;

			{
				// The picture list is captured once, when the adapter is created.
				mList = new ArrayList<>(Arrays.asList(getSlideshowPictures()));
			}
			@Override
			public int getCount() {
				return mList.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Drawable drawable = mList.get(position);
				// The row height uses the list's measured width at the moment the row is built,
				// scaled by the drawable's height-to-width ratio.
				float aspectRatio = (float) drawable.getMinimumHeight() / (float) drawable.getMinimumWidth();

				// A recycled image view has its drawable and height replaced; otherwise a new
				// full-width image row is created.
				if(convertView instanceof AppCompatImageView) {
					((AppCompatImageView) convertView).setImageDrawable(drawable);
					convertView.getLayoutParams().height = (int) (aspectRatio * (float) mListView.getMeasuredWidth());
				} else {
					AppCompatImageView image = new AppCompatImageView(getContext());
					image.setImageDrawable(drawable);
					image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (aspectRatio * (float) mListView.getMeasuredWidth())));
					convertView = image;
				}
				return convertView;
			}
		};

		mListView.setAdapter(adapter);
		requestLayout();
	}

	protected void setNextAction(Runnable r) {
		mOnNextClick = r;
	}

	/**
	 * Called on the background thread in the constructor. An unknown article id prints the stack
	 * trace and yields an empty string; otherwise the range is inserted into the delivery-days
	 * string resource.
	 */
	protected String getShippingTime() {
		final ArticleProvider ap = UtilArticles.getArticleProvider(getContext());

		String deliveryFrom = null;
		try {
			deliveryFrom = UtilProductInfo.getFromToShippingTime(ap.getArticleById(getArticleId()), ap);
		} catch(EntityNotFoundException e) {
			e.printStackTrace();
		}
		if(deliveryFrom != null) {
			deliveryFrom = getResources().getString(R.string.st_tile_delivery_in_days, deliveryFrom);
		} else deliveryFrom = "";
		return deliveryFrom;
	}

	protected abstract void init();
	protected abstract Drawable[] getSlideshowPictures();
	protected abstract String getPriceText(Context context);
	protected abstract CharSequence getHeadlineText();
	protected abstract CharSequence getSubtitleText();
	protected abstract CharSequence getInformationText();
	protected abstract CharSequence getKeypointsText();
	protected abstract CharSequence getNextButtonText();
	protected abstract CharSequence getNextButtonSubtext();
	protected abstract int getArticleId();
}
