/*
 * A vertical scroll list is bound to a three-item adapter with multi-selection on. Clicks on its
 * children reach the multi-selection handler, which keeps the selected item ids and tells a
 * listener each change by position. The data is then reordered and rebound with
 * notifyDataSetChanged, and the test checks that the selection follows the item id rather than the
 * position.
 */
package de.brilaro.android.core.ui.mvw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The workspace's multi selection (select, delete, upload several projects) rests on these rules:
 * taps select items by their id and a second tap takes one out again, and the selection stays with
 * the items when the list is bound again.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollListSelectionTest {

	private static class Items extends BaseAdapter {
		final List<String> names = new ArrayList<>(Arrays.asList("a", "b", "c"));

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public String getItem(int position) {
			return names.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the first letter: 'a' is 97, so a, b and c get 197, 198 and 199; the
			// ids are distinct only while the first letters are.
			return 100 + names.get(position).charAt(0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled TextView when the list passes one in.
			TextView v = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
			v.setText(names.get(position));
			return v;
		}
	}

	@Test
	public void tapsSelectAndDeselectByItemIdAndSelectionSurvivesRebinding() {
		Context context = RuntimeEnvironment.getApplication();
		MVW_ScrollListVert<Items> list = new MVW_ScrollListVert<>(context);
		Items items = new Items();
		list.setAdapter(items);
		list.setChildrenMultiSelectable(true);
		MCSHMultiSelected selection = list.getMultiSelectedHandler();
		List<String> changes = new ArrayList<>();
		selection.registerListner(new MCSHMultiSelected.MCSHSelectedListener() {
			@Override
			public void onSelectionChanged(View view, int position, boolean isSelected) {
				changes.add(position + (isSelected ? "+" : "-"));
			}

			@Override
			public void onClickedSelected(View view, int position) {
			}
		});

		ModView modView = list.getModview();
		// One child per item right after binding.
		assertEquals(3, modView.getChildCount());
		modView.getChildAt(0).performClick();
		modView.getChildAt(2).performClick();
		// Taps on a, c, a select a, select c and then deselect a, leaving only c's id, 199.
		modView.getChildAt(0).performClick();

		assertEquals(Arrays.asList(100 + 'c'), selection.getSelectedItems());
		assertEquals(Arrays.asList("0+", "2+", "0-"), changes);

		// "c" moves to the front; its child keeps the selection, the others are not selected
		items.names.remove("c");
		items.names.add(0, "c");
		// After rebinding, child 0 shows c, carries its item id 199 as its view id and keeps the
		// selection, while a and b, now at positions 1 and 2, are not selected.
		items.notifyDataSetChanged();
		assertTrue(modView.getChildAt(0).isSelected());
		assertEquals(100 + 'c', modView.getChildAt(0).getId());
		assertFalse(modView.getChildAt(1).isSelected());
		assertFalse(modView.getChildAt(2).isSelected());
	}
}
