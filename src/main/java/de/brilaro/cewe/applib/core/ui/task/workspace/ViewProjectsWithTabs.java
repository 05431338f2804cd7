/*
 * Stacks a tab strip above a ViewPager whose pages come from an AdapterPageWorkspace. The tab
 * models are built once in the constructor: an "all" tab over the visible project types, plus one
 * tab per product category. Each tab is counted against ProjectsDataSet.groupBy and dropped when
 * its count is zero. Selecting a page clears every selection in the adapter. Measure and layout
 * give the strip a fixed height and give the pager the remaining height below it.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ProductData;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewProjectsWithTabs extends LinearLayout {
	private final ProjectsDataSet mProjectsDataSet;
	/**
	 * Strip height in pixels: 49dp on tablets and 35dp otherwise, converted once at construction.
	 */
	private int SUBBAR_HEIGHT;
	protected ViewPager mMainPager;
	protected PagerSlidingTabStrip mNavbar;
	private ProjectType[] mVisibleProjectTypes;
	private final AdapterPageWorkspace mAdapterWorkspace;


	public ViewProjectsWithTabs(Context context,
								ProjectScrollViewFactory projectScrollViewFactory,
								ProjectsDataSet projectsDataSet,
								AbsAnalyticsCewe analytics,
								ProjectType[] visibleProjectTypes) {
		super(context);

		mProjectsDataSet = projectsDataSet;
		mVisibleProjectTypes = visibleProjectTypes;

		SUBBAR_HEIGHT = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 49 : 35);
		mMainPager = new ViewPager(getContext());
		// Must run after mVisibleProjectTypes is assigned, because the "all" tab is built from it.
		List<AdapterPageWorkspace.ViewModelTab> tabs = createModel();
		mAdapterWorkspace = new AdapterPageWorkspace(projectScrollViewFactory, projectsDataSet, analytics, tabs);
		mMainPager.setAdapter(mAdapterWorkspace);
		// Keeps up to five pages on either side of the current one alive instead of recreating
		// them.
		mMainPager.setOffscreenPageLimit(5);
		// clear all pending selections when another page gets selected
		mMainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// nothing to do here
			}

			@Override
			public void onPageSelected(int position) {
				mAdapterWorkspace.clearAllSelections();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// nothing to do here
			}
		});

		mNavbar = new PagerSlidingTabStrip(getContext());
		int underlineHeight = UIProperties.dipToPix(3);
		mNavbar.setUnderlineHeight(underlineHeight);
		// The grey underline spans the whole strip. The indicator shares its 3dp height and takes
		// its color from pager_indicator_color below.
		mNavbar.setUnderlineColor(Color.parseColor("#808080"));
		mNavbar.setIndicatorHeight(underlineHeight);
		mNavbar.setDividerEnabled(false);
		mNavbar.setAllCaps(false);
		mNavbar.setTabPaddingLeftRight(UIProperties.dipToPix(12));
		mNavbar.setTypeface(null, 0);
		// Converts 20sp on tablets or 15sp on phones to pixels; the int cast drops any fraction.
		mNavbar.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
			UIProperties.IsScreenTablet() ? 20 : 15,
			getContext().getResources().getDisplayMetrics()));

		mNavbar.setViewPager(mMainPager);
		mNavbar.setIndicatorColor(getContext().getResources().getColor(R.color.pager_indicator_color));

		setOrientation(LinearLayout.VERTICAL);
		addView(mNavbar);
		addView(mMainPager);
	}

	private List<AdapterPageWorkspace.ViewModelTab> createModel() {
		List<AdapterPageWorkspace.ViewModelTab> viewModelTabs = new ArrayList<>();
		viewModelTabs.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.editor_layout_imagecountall), mVisibleProjectTypes));
		viewModelTabs.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.pl_product_photobook), ProjectCategory.PHOTOBOOK));
		viewModelTabs.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.pl_product_photobook_pure), ProjectCategory.PUREBOOK));
		viewModelTabs.add(new AdapterPageWorkspace.ViewModelTab(ProductData.getPhotoprintProductName(getContext()), ProjectCategory.PHOTO));
		viewModelTabs.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.st_tile_title_photoscreens), ProjectCategory.PHOTOSCREEN));
		viewModelTabs.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.startscreen_tile_cards), ProjectCategory.CARD));
		viewModelTabs.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.postcard), ProjectCategory.POSTCARD));
		viewModelTabs.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.calendars), ProjectCategory.CALENDAR));
		viewModelTabs.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.startscreen_tile_mobilecases), ProjectCategory.MOBILECASE));
		// Maps each category to its project count. A category missing from the map adds nothing to
		// a tab's sum.
		Map<ProjectCategory, Integer> groupBy = mProjectsDataSet.groupBy();

		Iterator<AdapterPageWorkspace.ViewModelTab> iterator = viewModelTabs.iterator();
		while (iterator.hasNext()) {
			AdapterPageWorkspace.ViewModelTab viewModelTab = iterator.next();
			ProjectType[] projectTypes = viewModelTab.getTypes();
			int sum = 0;
			// Example: a tab whose types map to PHOTOBOOK with 3 entries and to a category absent
			// from the map gets a sum of 3. A tab that sums to 0 is removed through the iterator,
			// which is allowed while iterating, unlike removing from the list itself.
			for (ProjectType projectType : projectTypes) {
				Integer tmpSum = groupBy.get(ProjectCategory.fromType(projectType));
				if (null != tmpSum) {
					sum = sum + tmpSum;
				}
			}
			// The count is stored before the zero check, so even removed tabs have their entries
			// set.
			viewModelTab.setEntries(sum);
			if (sum == 0) {
				iterator.remove();
			}
		}

		return viewModelTabs;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);


		int wSubbar = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int hSubbar = MeasureSpec.makeMeasureSpec(SUBBAR_HEIGHT, MeasureSpec.EXACTLY);
		mNavbar.measure(wSubbar, hSubbar);


		int hPager = MeasureSpec.makeMeasureSpec(h - mNavbar.getMeasuredHeight(), MeasureSpec.EXACTLY);
		mMainPager.measure(widthMeasureSpec, hPager);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		top = 0;
		mNavbar.layout(0, top, w, top + mNavbar.getMeasuredHeight());
		top += mNavbar.getMeasuredHeight();

		mMainPager.layout(0, top, w, h);
	}



}
