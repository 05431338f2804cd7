/*
 * Lists the advent calendar designs as selectable tiles whose previews are rendered in the
 * background. The constructor runs tryInitDesigns under a waiting dialog. It builds an editor for
 * the article, puts the chosen photo into a cover image area, creates an LRU render executor bound
 * to that document, and queues a render for every design id. Then, on the main thread, it fills
 * designs with a leading null entry followed by the ids. On failure the list becomes null plus a
 * retry entry, and the retry view runs the whole init again. The selection is kept as the design
 * id string plus the one selected view, and close shuts the executor down.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.design.BindingsAdventCalendarDesign;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.views.RetryView;
import de.brilaro.cewe.applib.core.utils.renderExecutor.LRURenderExecutor;
import de.brilaro.cewe.applib.core.utils.renderExecutor.TempDataSource;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaImageArtwork;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.dsError.GlobalErrorQueue;
import de.brilaro.lru_executor.LRUExecutor;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class AdapterAdventCalendarDesign extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Closeable {

	/**
	 * Marker stored in designs for the retry row; every method checks for it before treating an
	 * entry as a design id.
	 */
	private final String RETRY_VIEW_ID = "retryView";
	private int mArticleId;
	private Id mImageId;

	public AdapterAdventCalendarDesign(Context context, int articleId, Id imageId) {
		this.mArticleId = articleId;
		this.mImageId = imageId;

		// Stable ids come from getItemId: 1 for the leading null entry, 2 for the retry row,
		// otherwise the numeric design id.
		setHasStableIds(true);
		tryInitDesigns(context);
	}

	private void tryInitDesigns(Context context) {
		WaitingDialog.forRunnable(context, true,
				null,
				() -> {
					try {
						GlobalErrorQueue.run(context, () -> {
							Logger logger = LoggerFactory.getLogger(AdapterAdventCalendarDesign.class);

							logger.info("Getting Cewe Resources");
							// These fields are assigned on the background runnable and read later
							// from the main thread.
							mResFactory = AbsApplicationCewe.getCeweResources(context);
							logger.info("Getting Datasource");
							TempDataSource tempDS = new TempDataSource(context);
							logger.info("Getting DatasourcePool");
							DataSourcePool pool = DataSourcePool.create(SM.getDSP(), tempDS);
							pool.setCache(VFS.getCache());

							AdventCalendarEditor editor = AdventCalendarEditor.create(mResFactory, mArticleId, UtilWDYPPM.Orientation.DEFAULT);

							// the last image area on the cover that is not an artwork receives the photo
							Area secondaryArea = null;
							ProjectDocumentAdventCalendar document = editor.getDocument();
							// Each match overwrites secondaryArea, so the last one in sorted order
							// wins: for areas A (image), B (image with artwork), C (image), C
							// receives the photo.
							for (Area area : document.getGroup(GroupId.Cover).getSortedAreas()) {
								if(area.hasAbstraction(AreaImage.class)) {
									if(!area.hasAbstraction(AreaImageArtwork.class)) {
										secondaryArea = area;
									}
								}
							}

							if (secondaryArea != null) {
								AreaImage areaImage = secondaryArea.getAbstraction(AreaImage.class);

								areaImage.setImage(mImageId);
								// The callback gets a bitmap's rotated size through the pool and
								// cache; get() blocks, which is acceptable on this background
								// thread.
								UtilWDYPPM.resetMatrixSafely(areaImage, (bmpId) -> {
									return UtilBitmap.getRotatedDimension(AndroidGraphics.getInstance(), pool, bmpId, VFS.getCache(), false).get();
								});
							}
							mDocument = editor.getDocument();

							BindingsAdventCalendarDesign bindings = new BindingsAdventCalendarDesign(context, mResFactory, pool, tempDS, mDocument);
							logger.info("Creating RenderExecutor");
							try {
								// Shuts down the executor left by an earlier attempt, for example
								// a retry, before mExec is replaced.
								close();
							} catch (IOException e) {
								logger.warn("Closing previous RenderExecutor failed", e);
							}
							mExec = LRURenderExecutor.create(context, bindings);
							// Pre-renders the null key shown by the leading list entry; the empty
							// WeakReference means no listener waits for it.
							mExec.request(null, new WeakReference<>(null));
							// Deletes the temporary data source once the executor's last worker
							// thread exits, so it lives exactly as long as the renders that use
							// it.
							mExec.setOnLastWorkerThreadExit(tempDS::delete);
							logger.info("Fetching Designs");
							List<String> designElementIds = UtilStyleAdventCalendar.getDesignElementIds(context, mArticleId);
							for (String desingElementId : designElementIds) {
								mExec.request(desingElementId, new WeakReference<>(null));
							}
							// RecyclerView data must change on the main thread, so the list update
							// and notify are posted there.
							main.runLater(() -> {
								logger.info("Update dataset");
								designs.clear();
								// first entry is for the selected design, if any
								designs.add(null);
								// insert designs
								designs.addAll(designElementIds);
								notifyDataSetChanged();
							});
						});
					} catch (Throwable t) {
						// show the retry entry on failure
						main.runLater(() -> {
							// Falls back to the leading entry plus the retry row, so the user can
							// restart loading.
							designs.clear();
							designs.add(null);
							designs.add(RETRY_VIEW_ID);
							notifyDataSetChanged();
						});
					}
				});
	}

	private LRUExecutor<String, Result<Bitmap, Exception>> mExec;
	private CWResourcesFactory mResFactory;


	private ProjectDocumentAdventCalendar mDocument;

	List<String> designs = new ArrayList<>();
	private String mSelectedDesign = null;
	private View mSelectedView = null;

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// viewType 0 is the retry row, as decided in getItemViewType.
		if (viewType == 0) {
			RetryView retry = new RetryView(parent.getContext());
			retry.setText(R.string.assistant_style_more_styles);
			retry.attachListenerToRetryIcon(v -> tryInitDesigns(v.getContext()));
			return new RecyclerView.ViewHolder(retry) {
			};
		}
		ViewHolderDesign holder = new ViewHolderDesign(parent.getContext());
		// A click stores this tile's design as the selection, checks the tile, and unchecks the
		// previously selected view if it is a different one.
		holder.itemView.setOnClickListener(v -> {
			if (mSelectedDesign == null && holder.getDesign() == null) {
				if (mSelectedDesign != null && mSelectedDesign.equals(holder.getDesign())) {
					return;
				}
			}
			mSelectedDesign = holder.getDesign();
			holder.itemView.setSelected(true);
			if (this.mSelectedView != null && this.mSelectedView != holder.itemView) {
				this.mSelectedView.setSelected(false);
			}
			this.mSelectedView = holder.itemView;
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// The retry row needs no binding.
		if (RETRY_VIEW_ID.equals(designs.get(position))) {
			return;
		}
		((ViewHolderDesign) holder).showProjectDesign(mExec, designs.get(position));
		// A tile is selected when its entry equals mSelectedDesign, with two nulls counting as
		// equal. With nothing chosen, the leading null entry shows as selected; with "123" chosen,
		// only the "123" tile does.
		if(mSelectedDesign != null || designs.get(position) != null) {
			if(mSelectedDesign == null || !mSelectedDesign.equals(designs.get(position))) {
				holder.itemView.setSelected(false);
				return;
			}
		}
		holder.itemView.setSelected(true);
		// Remembers the bound view so a later click can uncheck it; every bind resets a recycled
		// view's state.
		mSelectedView = holder.itemView;
	}

	@Override
	public int getItemCount() {
		return designs.size();
	}

	@Override
	public int getItemViewType(int position) {
		if (RETRY_VIEW_ID.equals(designs.get(position))) {
			return 0;
		}
		return 1; // viewType for all regular design items
	}

	@Override
	public long getItemId(int position) {
		if (designs.get(position) == null) {
			return 1;
		} else if (RETRY_VIEW_ID.equals(designs.get(position))) {
			return 2;
		} else {
			return Long.parseLong(designs.get(position));
		}
	}

	/**
	 * Null means the leading entry is selected or nothing was picked.
	 */
	public String getSelectedDesign() {
		return mSelectedDesign;
	}

	@Override
	public void close() throws IOException {
		// mExec stays null until an init attempt reaches executor creation.
		if (mExec != null) {
			mExec.close();
		}
	}

}
