/*
 * Lays out RecyclerViews in Robolectric with XperienceManager and tiles whose width follows their
 * height through an aspect ratio. The first test places six items at a 1000 px width and checks
 * each row's height, position and width against worked numbers. The second test scrolls far past
 * thirty single-item rows and checks that the last two sit flush with the bottom.
 */
package de.brilaro.xperience_layout;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XperienceManagerTest {

	// height over width of each item: 400, 400, 300, 500, 500 and 1000 px wide at 100 px height
	private static final float[] RATIOS = {0.25f, 0.25f, 1f / 3f, 0.2f, 0.2f, 0.1f};

	/** A photo tile: its width follows its height by the aspect ratio. */
	static class Tile extends View {
		/**
		 * Height over width, as in RATIOS.
		 */
		final float ratio;

		Tile(Context c, float ratio) {
			super(c);
			this.ratio = ratio;
		}

		@Override
		protected void onMeasure(int widthSpec, int heightSpec) {
			int h = MeasureSpec.getSize(heightSpec);
			// An exact width spec is used as given; otherwise the width is the height divided by
			// the ratio, so 100 px at 0.25 gives 400.
			int w = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthSpec) : Math.round(h / ratio);
			setMeasuredDimension(w, h);
		}
	}

	@Test
	public void rowsAreJustifiedToTheWidth() {
		Context c = RuntimeEnvironment.getApplication();
		RecyclerView rv = new RecyclerView(c);
		XperienceManager lm = new XperienceManager(c, null, 0, 0);
		// Both row heights reached below, 91 and 100, lie between the minimum of 40 and the
		// maximum of 120.
		lm.setTargetHeight(100);
		lm.setMinHeight(40);
		lm.setMaxHeight(120);
		// Supplies each item's ratio by index; since no index forces a new row, rows break by
		// width alone.
		lm.setProvider(new ViewAspectRatioProvider() {
			@Override
			public float getAspectRatio(int index) {
				return RATIOS[index];
			}

			@Override
			public boolean isStartOfNewRow(int index) {
				return false;
			}
		});
		rv.setLayoutManager(lm);
		rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// The view type is the position, so each holder's tile gets its own item's ratio.
				return new RecyclerView.ViewHolder(new Tile(parent.getContext(), RATIOS[viewType])) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemViewType(int position) {
				return position;
			}

			@Override
			public int getItemCount() {
				return RATIOS.length;
			}
		});
		// Measuring and laying out with exact 1000×2000 bounds makes the manager place its
		// children.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1000, 2000);

		// row 1: 400 + 400 + 300 px at 100 px scaled down by 1000/1100
		View first = lm.findViewByPosition(0), third = lm.findViewByPosition(2);
		// 100 × 1000/1100 ≈ 90.9 rounds to 91, and 400 × 1000/1100 ≈ 363.6 rounds to 364.
		assertEquals(91, first.getHeight());
		assertEquals(364, first.getWidth());
		// The delta of 2 allows for the rounding of three scaled widths.
		assertEquals(1000, third.getRight(), 2);
		// row 2: 500 + 500 px fit exactly at the target height
		View fourth = lm.findViewByPosition(3), fifth = lm.findViewByPosition(4);
		// Row 2 starts right below row 1's 91 px.
		assertEquals(91, fourth.getTop());
		assertEquals(100, fourth.getHeight());
		assertEquals(500, fifth.getLeft());
		// row 3: the last, full-width item alone
		View last = lm.findViewByPosition(5);
		// 91 + 100 = 191, below the first two rows.
		assertEquals(191, last.getTop());
		assertEquals(0, last.getLeft());
		// At 100 px height, ratio 0.1 gives exactly 1000 px, the full width.
		assertEquals(1000, last.getWidth());
	}

	@Test
	public void aLongFlingToTheEndShowsTheLastItem() {
		Context c = RuntimeEnvironment.getApplication();
		RecyclerView rv = new RecyclerView(c);
		XperienceManager lm = new XperienceManager(c, null, 0, 0);
		lm.setTargetHeight(100);
		lm.setMinHeight(40);
		lm.setMaxHeight(120);
		// 30 items 1000 px wide at 100 px height: one row each
		rv.setLayoutManager(lm);
		rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// Every tile has ratio 0.1, so each is 1000 px wide at 100 px height.
				return new RecyclerView.ViewHolder(new Tile(parent.getContext(), 0.1f)) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 30;
			}
		});
		// A 300 px viewport holds three 100 px rows.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1000, 300);

		// every row passes far above the top, so the rows at the end are rebuilt from the bottom
		rv.scrollBy(0, 100000);

		View last = lm.findViewByPosition(29);
		// The 100000 px scroll far exceeds the 3000 px of content, so scrolling stops with the
		// last row's bottom on the viewport's bottom.
		assertEquals(300, last.getBottom());
		assertEquals(200, lm.findViewByPosition(28).getBottom());
	}
}
