/*
 * Merges several lists of sources into one adapter for a list or grid. The constructor keeps only
 * visible sources, drops repeats and sorts once by preferred location, and the list is fixed after
 * that. getView fills a recycled or new ViewSourceHolder tile from the source's icon, name and
 * description resources.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.ISourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The visible sources of all given lists merged into one, in their preferred order, each shown as
 * a tile with its icon, name and description.
 */
public class SourceAdapterMerged extends BaseAdapter {

	/**
	 * The tile of a source: icon, name and description one below the other.
	 */
	public static class ViewSourceHolder {
		private final LinearLayout mView;
		private final ImageView mImage;
		private final TextView mName;
		private final TextView mDescription;

		public ViewSourceHolder(Context context) {
			mView = new LinearLayout(context);
			mView.setOrientation(LinearLayout.VERTICAL);
			mView.setGravity(Gravity.CENTER_HORIZONTAL);
			int padding = UIProperties.GetPadding();
			mView.setPadding(padding, padding, padding, padding);
			mImage = new ImageView(context);
			mImage.setAdjustViewBounds(true);
			mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The icon box is a fixed 64 dp square, and FIT_CENTER scales the image to fit inside
			// it with its aspect ratio kept.
			mView.addView(mImage, new LinearLayout.LayoutParams(UIProperties.dipToPix(64), UIProperties.dipToPix(64)));
			mName = new TextView(context);
			mName.setGravity(Gravity.CENTER_HORIZONTAL);
			mName.setSingleLine(true);
			mName.setEllipsize(TextUtils.TruncateAt.END);
			mView.addView(mName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			mDescription = new TextView(context);
			mDescription.setGravity(Gravity.CENTER_HORIZONTAL);
			mDescription.setMaxLines(2);
			mDescription.setEllipsize(TextUtils.TruncateAt.END);
			mView.addView(mDescription, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The holder tags its own view, which is how getView recognizes a recycled tile.
			mView.setTag(this);
		}

		public View getView() {
			return mView;
		}

		public ImageView getImage() {
			return mImage;
		}

		public TextView getName() {
			return mName;
		}

		public TextView getDescription() {
			return mDescription;
		}
	}

	private final Context mContext;
	private final List<ISourceManager.ISource> mSources = new ArrayList<>();

	@SafeVarargs
	public SourceAdapterMerged(Context context, List<ISourceManager.ISource>... sourceLists) {
		mContext = context;
		for (List<ISourceManager.ISource> list : sourceLists) {
			for (ISourceManager.ISource src : list) {
				// contains uses equals, so a source found in two lists, or twice in one, is kept
				// at its first place.
				if (src.isVisible() && !mSources.contains(src)) {
					mSources.add(src);
				}
			}
		}
		// Collections.sort is stable, so sources with equal preferred locations keep their merged
		// order, and a source with the default Integer.MAX_VALUE goes last. Example: lists [A(5),
		// B(default)] and [C(5)] give A, C, B.
		Collections.sort(mSources, Comparator.comparingInt(ISourceManager.ISource::getPreferredLocation));
	}

	@Override
	public int getCount() {
		return mSources.size();
	}

	@Override
	public ISourceManager.ISource getItem(int position) {
		return mSources.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The list never changes after construction, so the position serves as a stable id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A convertView whose tag is not a ViewSourceHolder is not reused; a fresh tile is built
		// instead.
		ViewSourceHolder holder = convertView != null && convertView.getTag() instanceof ViewSourceHolder
				? (ViewSourceHolder) convertView.getTag() : new ViewSourceHolder(mContext);
		ISourceManager.ISource src = getItem(position);
		holder.getImage().setImageResource(src.getResIdIcon());
		holder.getName().setText(src.getResIdName());
		holder.getDescription().setText(src.getResIdDescription());
		return holder.getView();
	}
}
