package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSourceListener;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drop sections over the editor (e.g. "left page", "all pages", "right page") side by side. It
 * shows itself while a drag runs whose data its import handler takes, and a drop on a section
 * applies the data where the section says.
 */
public class ViewDragTargets extends ViewGroup {

	/** Where a drop on a section applies. */
	public enum DropSection {
		APPLY_TO_LEFT_PAGE,
		APPLY_TO_RIGHT_PAGE,
		APPLY_TO_CURRENT_PAGE,
		APPLY_TO_ALL_PAGES,
		BACKGROUND_FOR_ONE,
		BACKGROUND_FOR_ALL
	}

	public static class Section {
		private final DropSection mDropSection;
		private final Drawable mDrawable;

		public Section(DropSection dropSection, Drawable drawable) {
			mDropSection = dropSection;
			mDrawable = drawable;
		}

		public DropSection getDropSection() {
			return mDropSection;
		}

		public Drawable getDrawable() {
			return mDrawable;
		}
	}

	public interface ListenerViewDragTargets {
		/** The sections show; the drag that shows them. */
		void onShow(DnDEvent startingEvent);

		void onHide();
	}

	/** Told the section a drop is on, before the import handler takes the data. */
	public interface ISectionHandler {
		void setDropSection(DropSection section);
	}

	private final List<Section> mSections = new ArrayList<>();
	private final List<DnDViewWrapper> mWrappers = new ArrayList<>();
	private ListenerViewDragTargets mListener;
	private DnDContext mDnDContext;
	private ImportHandler mImportHandler;
	private ISectionHandler mSectionHandler;
	private DragSourceListener mDragListener;

	public ViewDragTargets(Context context, Section... sections) {
		super(context);
		setVisibility(INVISIBLE);
		setSections(Arrays.asList(sections));
	}

	public void setListener(ListenerViewDragTargets listener) {
		mListener = listener;
	}

	/** Replaces the sections (shown left to right). */
	public void setSections(List<Section> sections) {
		mSections.clear();
		mSections.addAll(sections);
		removeAllViews();
		for (Section section : mSections) {
			final View v = new View(getContext());
			v.setBackground(section.getDrawable());
			addView(v);
		}
		wrapSections();
	}

	/**
	 * Joins the sections to the DnD context as drop targets of the handler's data; the section
	 * handler learns which section a drop is on.
	 */
	public void initDnD(DnDContext context, ImportHandler importHandler, ISectionHandler sectionHandler) {
		if (mDnDContext != null && mDragListener != null) {
			mDnDContext.removeDragListener(mDragListener);
		}
		mDnDContext = context;
		mImportHandler = importHandler;
		mSectionHandler = sectionHandler;
		mDragListener = new DragSourceListener() {
			@Override
			public void dragStart(DnDEvent e) {
				if (mImportHandler.canImport(e.getTransferable())) {
					show(e);
				}
			}

			@Override
			public void onDrag(DnDEvent e) {
			}

			@Override
			public void dragDropEnd(DnDEvent e) {
				hide();
			}
		};
		context.addDragListener(mDragListener);
		wrapSections();
	}

	private void wrapSections() {
		if (mDnDContext == null) {
			return;
		}
		for (DnDViewWrapper w : mWrappers) {
			mDnDContext.unregister(w);
		}
		mWrappers.clear();
		for (int i = 0; i < mSections.size(); i++) {
			final DropSection dropSection = mSections.get(i).getDropSection();
			final ImportHandler sectionImport = new ImportHandler() {
				@Override
				public boolean canImport(Transferable data) {
					return mImportHandler.canImport(data);
				}

				@Override
				public boolean importData(Transferable data, DnDEvent event) {
					if (mSectionHandler != null) {
						mSectionHandler.setDropSection(dropSection);
					}
					return mImportHandler.importData(data, event);
				}
			};
			mWrappers.add(new DnDViewWrapper(getChildAt(i), mDnDContext, false, 0) {
				@Override
				public boolean canExport() {
					return false;
				}

				@Override
				public ExportHandler getExportHandler() {
					return null;
				}

				@Override
				public boolean canImport() {
					return ViewDragTargets.this.getVisibility() == VISIBLE;
				}

				@Override
				public ImportHandler getImportHandler() {
					return sectionImport;
				}
			});
		}
	}

	private void show(DnDEvent startingEvent) {
		setVisibility(VISIBLE);
		bringToFront();
		if (mListener != null) {
			mListener.onShow(startingEvent);
		}
	}

	private void hide() {
		if (getVisibility() != VISIBLE) {
			return;
		}
		setVisibility(INVISIBLE);
		if (mListener != null) {
			mListener.onHide();
		}
	}

	/** Back hides the sections if they show. @return true if it did */
	public boolean onBackButtonPress() {
		if (getVisibility() == VISIBLE) {
			hide();
			return true;
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);
		final int n = Math.max(1, getChildCount());
		final int gap = UIProperties.GetMarginMin();
		final int childW = (w - gap * (n + 1)) / n;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.max(0, childW), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, h - 2 * gap), MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int gap = UIProperties.GetMarginMin();
		int left = gap;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.layout(left, gap, left + child.getMeasuredWidth(), gap + child.getMeasuredHeight());
			left += child.getMeasuredWidth() + gap;
		}
	}
}
