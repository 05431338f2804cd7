/*
 * Shows a 4:3 tile that renders a preview of one design applied to one photo on a background
 * thread, then displays it with a checkbox and two badge icons. The layout is inflated
 * asynchronously, and mLoaded is signalled once the child views are bound; every setter queues its
 * work through mLoaded.then, so callers may use them before inflation finishes. setup replaces any
 * running render worker, retries on handled errors and calls setImage on success, which swaps the
 * frame from its loading view to the content. createDesignPreview builds a throwaway project in a
 * temporary directory, renders its outer cover and deletes the directory.
 */
package de.brilaro.applib.eventbox.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.applib.eventbox.editor.EventBoxProject;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.CachedRenderable;
import de.brilaro.cewe.applib.eventbox.R;
import de.brilaro.cewe.event_box.ProjectDocumentEventBox;
import de.brilaro.cewe.event_box.downloader.EventBoxStyleDownloader;
import de.brilaro.cewe.grendelppm.PreviewWidget;
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder;
import de.brilaro.cewe.grendelppm.context.style.RenderMode;
import de.brilaro.cewe.grendelppm.widget.WidgetGroup;
import de.brilaro.cewe.grendelppm.widget.WidgetProject;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.event_boxes.ConstructionManualEventBox;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.GlobalErrorQueue;

import java.io.File;
import java.util.concurrent.Semaphore;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.VFSSubPath;

public class ViewDesignSelectionTile extends LoadingFrame {
	private Thread mThread = null;
	/**
	 * Shared by all tiles and passed to each CachedRenderable; it has two permits.
	 */
	static Semaphore sRenderSemaphore = new Semaphore(2);
	
	private View mContent;
	private AppCompatImageView mImage;
	private AppCompatCheckBox mCheckBox;
	private AppCompatImageView mWarning;
	private View mTest;
	
	/**
	 * The child view fields stay null until this is signalled; actions queued on it are dispatched
	 * through main::runLater.
	 */
	private TriggerCondition mLoaded = new TriggerCondition(main::runLater);
	
	public ViewDesignSelectionTile(Context context) {
		this(context, null, 0);
	}
	
	public ViewDesignSelectionTile(Context context, AttributeSet attributeSet, int style) {
		super(context, attributeSet, style);
		init();
	}
	
	private void init() {
		// 1.3333334f is 4/3, the tile's width-to-height ratio.
		setAspectRatio(1.3333334f);
		setFixedAxis(1);
		
		UIController.asyncViewInit(
				() -> {
					View view = LayoutInflater.from(getContext())
							.inflate(R.layout.design_selection_view,
									ViewDesignSelectionTile.this,
									false);
					
					mContent = view;
					mImage = view.findViewById(R.id.design_selection_image);
					
					mCheckBox = view.findViewById(R.id.design_selection_checkbox);
					
					mWarning = view.findViewById(R.id.design_selection_nonlive_warning);
					mWarning.setOnClickListener(v -> {
						Dlg.showMessage(getContext(), "Non whitelist").show();
					});
					
					mTest = view.findViewById(R.id.design_selection_test_warning);
					mTest.setOnClickListener(v -> {
						Dlg.showMessage(getContext(), "Feature: Test").show();
					});
					
					// Signals only after every child view field is assigned, so queued actions
					// find the views set.
					mLoaded.signal();
				});
	}
	
	@Override
	public void setSelected(boolean selected) {
		mLoaded.then(() -> {
			mCheckBox.setChecked(selected);
			invalidate();
		});
	}
	
	@Override
	public boolean isSelected() {
		// Before inflation this reports false, even if setSelected(true) was already queued.
		synchronized (mLoaded) {
			if (mLoaded.isSignaled()) {
				return mCheckBox.isChecked();
			} else {
				return false;
			}
		}
	}
	
	public void setTest(boolean test) {
		mLoaded.then(() -> {
			mTest.setVisibility(test ? VISIBLE : GONE);
		});
	}
	
	public void setWarning(boolean nonwhitelist) {
		mLoaded.then(() -> {
			// INVISIBLE keeps the badge's space in the layout, unlike the GONE used for the test
			// badge.
			mWarning.setVisibility(nonwhitelist ? VISIBLE : INVISIBLE);
		});
	}
	
	public void setImage(Bitmap bitmap) {
		mLoaded.then(() -> {
			mImage.setImageBitmap(bitmap);
			switchToView(mContent, null);
			requestLayout();
		});
	}
	
	/**
	 * synchronized so two concurrent calls cannot interleave their reads and writes of mThread.
	 * photoId must be non-null because its hash is taken for the key.
	 */
	public synchronized void setup(int articleId, EventBoxStyleDownloader.DesignElement element, Id photoId,
			Runnable onFatalError) {
		mThread = ThreadUtils.switchThread(mThread, () -> {
			switchToLoadingView();
			while (true) {
				try {
					Interrupt.check();
					// The int key combines both hashes: an element hash of 2 and a photo hash of 5
					// give 2*1137+5 = 2279, and without an element it is 1131+5 = 1136.
					CachedRenderable cr = new CachedRenderable(getContext(), sRenderSemaphore,
							element != null ? element.designElementId.hashCode() * 1137 + photoId.hashCode() : 1131 + photoId.hashCode(),
							() -> {
								return createDesignPreview(articleId,
										element != null ? element.designElementId : null,
										photoId);
							});
					setImage(cr.render());
					break;
				} catch (Throwable t) {
					// An interruption found anywhere in the cause chain ends the loop without
					// reporting anything.
					if (Interrupt.traceContainsInterrupt(t)) {
						break;
					} else {
						// If handleErrorOrThrow returns normally, the loop retries the render; if
						// it throws, the error is logged and either onFatalError runs or the
						// worker fails with a RuntimeException.
						try {
							GlobalErrorQueue.handleErrorOrThrow(getContext(), t);
						} catch (Throwable t3) {
							Log.e(getClass(), t3);
							if (onFatalError != null) {
								onFatalError.run();
								break;
							} else {
								throw new RuntimeException(t3);
							}
						}
					}
				}
			}
		});
	}
	
	private Bitmap createDesignPreview(int articleId, String styleId, Id photoId) {
		try {
			// createTempFile only reserves a unique name; the file is then deleted and recreated
			// as a directory holding an artwork subfolder.
			File tmpFile = File.createTempFile("boxDesign", "");
			tmpFile.delete();
			tmpFile.mkdirs();
			File artwork = new File(tmpFile, "artwork");
			artwork.mkdirs();
			
			try {
				Path vfsPath = Path.parse(tmpFile.getAbsolutePath()).get();
				VFSSubPath tmpPath = new VFSSubPath("tmpX", VFS.getDefault(), vfsPath);
				ProjectDocumentEventBox document =
						EventBoxProject.createEmptyProject(getContext(), articleId,
								styleId, tmpPath, photoId);
				
				ConstructionManualEventBox constructionManual =
						AbsApplicationCewe.getCeweResources(getContext()).getConstructionManualsProvider().getConstructionManualEventBox(articleId);
				
				// The 1.0f forces float division: an outer page of 300 by 200 gives 1.5, so the
				// bitmap below is 900 by 600.
				float aspectRatio =
						(constructionManual.getOuterPage().getWidth() * 1.0f) / constructionManual.getOuterPage().getHeight();
				
				// The image decoder is given both the shared source pool and the temporary project
				// path.
				DataSourcePool dsp = DataSourcePool.merge(SourceManager.getDSP(), DataSourcePool.create(tmpPath));
				
				return GlobalErrorQueue.call(getContext(), () -> {
					return PreviewWidget.renderWidgetBitmapOrThrow(getContext(),
							(int) (aspectRatio * 600), 600,
							new WidgetProject(new ImageInputDecoder(dsp, false),
									RenderMode.getPreview(),
									new WidgetGroup(document.getGroup(GroupId.OuterCover))));
				});
			} catch (Throwable t) {
				throw new RuntimeException("Somethings wrong", t);
			} finally {
				// Runs on success and failure alike, so the temporary directory is removed once
				// rendering returns or throws.
				UtilFile.deleteRecursive(tmpFile);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
