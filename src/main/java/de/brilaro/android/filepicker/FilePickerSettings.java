package de.brilaro.android.filepicker;

import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.views.ViewImage2;

import std.Optional;
import std.datasource.DTO;

/**
 * How the file picker shows its start (the root: the sources) and the files of a directory.
 */
public final class FilePickerSettings {

	private FilePickerSettings() {
	}

	public enum Sorting {
		LastModifiedDescending, LastModifiedAscedning, DoNotSortByLastModified
	}

	/**
	 * How the start of the picker shows the sources.
	 */
	public abstract static class ViewTypeRoot {
	}

	/**
	 * The sources as a grid of tiles centered in the picker; a tap opens the source's root
	 * directory.
	 */
	public static class VTR_CenteredGrid extends ViewTypeRoot {
		int mColumns;

		public static class Builder {
			private int mColumns = UIProperties.IsScreenTablet() ? 3 : 2;

			public Builder setColumns(int columns) {
				mColumns = columns;
				return this;
			}

			public VTR_CenteredGrid create() {
				VTR_CenteredGrid vtr = new VTR_CenteredGrid();
				vtr.mColumns = mColumns;
				return vtr;
			}
		}
	}

	/**
	 * The root directories of all sources (or of the custom sources) in one vertical list, each
	 * with a row of its files.
	 */
	public static class VTR_FlattenOut extends ViewTypeRoot {

		public interface OnViewCreatedListener<ImageView extends ViewImage2> {
			void onCreatedViewImage(ImageView view, int pos, Optional<DTO> dto, boolean isWrapOnly);

			void onReusingViewImage(ImageView view, int pos, Optional<DTO> dto, boolean isWrapOnly);
		}

		OnViewCreatedListener mListenerViewCreated;
		View mHeaderView;
		Integer mLoadingViewsColor;
		Sorting mSorting = Sorting.LastModifiedDescending;
		String[] mCustomSources;
		int mHeightScrollViewPx = UIProperties.dipToPix(100);
		boolean mReloadAdapter;

		/**
		 * Whether each load builds the list anew instead of keeping the one shown.
		 */
		public boolean getReloadAdapter() {
			return mReloadAdapter;
		}

		public static class Builder {
			private final VTR_FlattenOut mVtr = new VTR_FlattenOut();

			public Builder setOnViewCreatedListener(OnViewCreatedListener<?> listener) {
				mVtr.mListenerViewCreated = listener;
				return this;
			}

			public Builder setHeaderView(View headerView) {
				mVtr.mHeaderView = headerView;
				return this;
			}

			public Builder setLoadingViewsColor(Integer color) {
				mVtr.mLoadingViewsColor = color;
				return this;
			}

			public Builder setSorting(Sorting sorting) {
				mVtr.mSorting = sorting;
				return this;
			}

			public Builder setCustomSources(String... sourceIds) {
				mVtr.mCustomSources = sourceIds;
				return this;
			}

			public Builder setHeightScrollViewPx(int px) {
				mVtr.mHeightScrollViewPx = px;
				return this;
			}

			public Builder setReloadAdapter(boolean reload) {
				mVtr.mReloadAdapter = reload;
				return this;
			}

			public VTR_FlattenOut create() {
				return mVtr;
			}
		}
	}

	/**
	 * How the files of a directory are shown.
	 */
	public abstract static class ViewTypeFiles {
		IDataSourceViewGetter.OnViewCreatedListener mViewGetterListener;
	}

	/**
	 * The files in a vertically scrolling grid of square tiles.
	 */
	public static class VTF_Scroll extends ViewTypeFiles {

		/**
		 * Where a directory opens when no file to scroll to is given.
		 */
		public enum ScrollStartMode {
			Beginning, End
		}

		Sorting mSorting = Sorting.LastModifiedDescending;
		ScrollStartMode mScrollStartMode = ScrollStartMode.Beginning;
		int mColumns = UIProperties.IsScreenTablet() ? 5 : 3;

		public static class Builder {
			Sorting mSorting = Sorting.LastModifiedDescending;
			ScrollStartMode mScrollStartMode = ScrollStartMode.Beginning;
			IDataSourceViewGetter.OnViewCreatedListener mViewGetterListener;
			Integer mColumns;

			public Builder setSorting(Sorting sorting) {
				mSorting = sorting;
				return this;
			}

			public Builder setScrollStartMode(ScrollStartMode scrollStartMode) {
				mScrollStartMode = scrollStartMode;
				return this;
			}

			/**
			 * Told about each view made for the files.
			 */
			public Builder setViewGetterListener(IDataSourceViewGetter.OnViewCreatedListener listener) {
				mViewGetterListener = listener;
				return this;
			}

			public Builder setColumns(int columns) {
				mColumns = columns;
				return this;
			}

			protected <T extends VTF_Scroll> T fill(T vtf) {
				vtf.mSorting = mSorting;
				vtf.mScrollStartMode = mScrollStartMode;
				vtf.mViewGetterListener = mViewGetterListener;
				if (mColumns != null) {
					vtf.mColumns = mColumns;
				}
				return vtf;
			}

			public VTF_Scroll create() {
				return fill(new VTF_Scroll());
			}
		}
	}

	/**
	 * The files in a vertical grid for the picking experience: more and smaller tiles.
	 */
	public static class VTF_ExperienceVert extends VTF_Scroll {

		public static class Builder extends VTF_Scroll.Builder {

			public Builder() {
				mColumns = UIProperties.IsScreenTablet() ? 6 : 4;
			}

			@Override
			public VTF_ExperienceVert create() {
				return fill(new VTF_ExperienceVert());
			}
		}
	}
}
