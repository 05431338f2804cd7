/*
 * Supplies an LRUExecutor with advent calendar cover previews keyed by design id. compute renders
 * the cover of a copy of the project document with that design applied, and exists, read, write
 * and remove keep the resulting bitmaps as PNG files in the DataSource given to the constructor. A
 * null key stands for no design: compute then renders the copy unchanged, and the storage methods
 * file it under the id "none". The document, resources, pool and context are fixed at construction
 * and shared by every call.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent.design;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.grendelppm.PreviewWidget;
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder;
import de.brilaro.cewe.grendelppm.context.style.RenderMode;
import de.brilaro.cewe.grendelppm.widget.WidgetGroup;
import de.brilaro.cewe.grendelppm.widget.WidgetProject;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.Page;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.dsError.GlobalErrorQueue;
import de.brilaro.lru_executor.LRUExecutor;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class BindingsAdventCalendarDesign implements LRUExecutor.Bindings<String, Result<Bitmap, Exception>> {
    private ProjectDocument mProjectDocument;
    private CWResourcesFactory mRes;
    private DataSourcePool mDsp;
    private DataSource mData;
    private Context mContext;

    public BindingsAdventCalendarDesign(Context context, CWResourcesFactory resources, DataSourcePool dsp, DataSource data, ProjectDocumentAdventCalendar pp) {
        mData = data;
        mProjectDocument = pp;
        mRes = resources;
        mDsp = dsp;
        mContext = context;
    }

    /**
     * Maps a design key to the Id of its stored preview in mData; null becomes "none", so the
     * no-design preview has a storage place too.
     */
    private Id keyToId(String key) {
        if (key == null) {
            key = "none";
        }

        return Id.create(mData, key);
    }

    @Override
    public Result<Bitmap, Exception> compute(String key) {
        try {
            // Working on a copy keeps the shared project document free of design changes from one
            // key to the next.
            ProjectDocument ppm = ProjectDocument.createCopy(mProjectDocument);
            DataSourcePool dsp = mDsp;
            if (key != null) {

                DLCManager manager = mRes.getDlcManager();
                // The design definition is awaited through GlobalErrorQueue; a failure is returned
                // as an error result instead of being thrown.
                Result<DesignsProvider.DesignDefinition, AsyncErr> r = GlobalErrorQueue.call(mContext, () -> {
                    return manager.getDesign(key).await();
                });
                if (!r.isOk()) {
                    return Result.err(r.getErr().asException());
                }

                DesignsProvider.DesignDefinition def = r.get();

                Design design = new Design(mRes.getResources(), def.getDesignPath(), def.getDesignId());

                // applyToPPM applies the design to the Cover group of the copy and returns area
                // ids. The loop resets the image matrix of the first existing image area with no
                // alternative production content markers, then breaks, so at most one area is
                // reset.
                for (String areaId : design.applyToPPM(mRes, ppm, new GroupId[]{GroupId.Cover}, mData)) {
                    if (ppm.hasArea(areaId)) {

                        Area area = ppm.getArea(areaId);

                        if (area.hasAbstraction(AreaImage.class)) {
                            Markers markers = area.getMarkers();
                            if (markers.get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).getSize() == 0) {
                                AreaImage areaImage = area.getAbstraction(AreaImage.class);
                                // The reset uses rotated image dimensions read from dsp through
                                // the VFS cache.
                                UtilWDYPPM.resetMatrixSafely(areaImage, id -> UtilBitmap.getRotatedDimension(AndroidGraphics.getInstance(), dsp, id, VFS.getCache(), false).get());
                                break;
                            }
                        }
                    }
                }

            }
            WidgetProject project = new WidgetProject(new ImageInputDecoder(dsp, false), RenderMode.getPreview(), new WidgetGroup(ppm.getGroup(GroupId.Cover)));
            // Stops before the construction manual lookup and the rendering if the computation has
            // been interrupted.
            Interrupt.check();

            Page page = mRes.getConstructionManualsProvider().getConstructionManualAdventCalendar(mProjectDocument.getArticleIdAsInt()).getProduction().getPage();

            int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            // Portrait pages (height greater than width) render at half the display width, others
            // at three quarters; the height keeps the page's aspect ratio. Example: a 1080 px
            // display and a page 400 wide by 200 high give width 810, ratio 0.5 and height 405.
            int renderWidth = page.getHeight().doubleValue() > page.getWidth().doubleValue() ? displayWidth / 2 : displayWidth * 3 / 4;
            double ratio = page.getHeight().doubleValue() / page.getWidth().doubleValue();
            int renderHeight = (int) (renderWidth * ratio);

            Bitmap bitmap = PreviewWidget.renderWidgetBitmapOrThrow(mContext, renderWidth, renderHeight, project);
            return Result.ok(bitmap);
        } catch (Exception e) {
            return Result.err(e);
        } catch (Throwable t) {
            return Result.err(new Exception(t));
        }
    }


    @Override
    public boolean exists(String key) {
        return DS.exists(mData, keyToId(key).toPath()).get();
    }

    @Override
    public Result<Bitmap, Exception> read(String key) {
        // The stored file is decoded at full scale and unwrapped to an Android Bitmap.
        IBitmap iBitmap = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), mData, keyToId(key), Scale.none()).get();
        Bitmap bitmap = ((AndroidBitmap) iBitmap).unwrap();
        return Result.ok(bitmap);
    }

    @Override
    public void write(String key, Result<Bitmap, Exception> value) {
        // Encodes the bitmap of the result as PNG, passing quality 85, at the path of the key's
        // id.
        UtilBitmap.encodeBitmap(AndroidBitmap.wrap(value.get()), mData, keyToId(key).toPath(), IGraphics.IImageFormat.PNG, 85).get();
    }

    @Override
    public void remove(String key) {
        DS.delete(mData, keyToId(key).toPath());
    }

    @Override
    public long valueSize(Result<Bitmap, Exception> value) {
        // The executor is told the bitmap's allocated byte count as the size of the entry.
        return value.get().getAllocationByteCount();
    }
}
