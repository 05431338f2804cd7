/*
 * Lets a RecyclerView show a BaseAdapter: every holder is an empty FrameLayout, and binding asks
 * the wrapped adapter for the view at that position, handing back the frame's current child for
 * reuse. View types and item ids pass straight through, and each change the wrapped adapter
 * reports becomes a full data set change.
 */
package de.brilaro.adapter_tools;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows a list adapter in a RecyclerView: each item's view is the list adapter's view, reused
 * with its view type like a convert view; the list adapter's changes are passed on.
 */
public class RecyclerViewAdapter<A extends BaseAdapter> extends RecyclerView.Adapter<RecyclerViewAdapter.Holder> {

	static class Holder extends RecyclerView.ViewHolder {
		final FrameLayout mFrame;

		Holder(FrameLayout frame) {
			super(frame);
			mFrame = frame;
		}

		View getContent() {
			// Null on a fresh holder, so the first bind asks the wrapped adapter to create a view.
			return mFrame.getChildCount() > 0 ? mFrame.getChildAt(0) : null;
		}
	}

	private final A mAdapter;

	public RecyclerViewAdapter(A adapter) {
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Both callbacks trigger a full rebind, since the wrapped adapter reports no item
				// ranges.
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetChanged();
			}
		});
	}

	@NonNull
	@Override
	public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		FrameLayout frame = new FrameLayout(parent.getContext());
		frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new Holder(frame);
	}

	@Override
	public void onBindViewHolder(@NonNull Holder holder, int position) {
		View old = holder.getContent();
		View content = mAdapter.getView(position, old, holder.mFrame);
		if (content != old) {
			holder.mFrame.removeAllViews();
			// A view can have only one parent, so a view still attached elsewhere is detached
			// before it is added.
			if (content.getParent() instanceof ViewGroup) {
				((ViewGroup) content.getParent()).removeView(content);
			}
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			holder.mFrame.addView(content, new FrameLayout.LayoutParams(
					lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT,
					lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public int getItemCount() {
		return mAdapter.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		// Holders are reused per view type, so the view handed back for reuse matches the type
		// getView expects.
		return mAdapter.getItemViewType(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}
}
