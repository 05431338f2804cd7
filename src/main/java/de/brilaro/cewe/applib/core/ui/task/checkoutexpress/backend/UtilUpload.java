/*
 * Estimates how much data a cart's orders will upload, returning an approximate megabyte total and
 * a file count. For each order, the project is loaded from the workspace, its data source pool is
 * merged and cached, and its non-video resources are collected into a per-order set. A video
 * counts only when its properties belong to a page holding a video-storage QR code area, and is
 * sized from its duration times its target bitrate. Images are sized from their blob length in
 * bytes. Orders, videos or images that fail to load or resolve are skipped rather than stopping
 * the sum.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;

import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.VideoResourceHolder;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class UtilUpload {

    /**
     * Running totals across all orders: totalSize in whole megabytes, and numberOfFiles counting
     * both sized videos and sized images.
     */
    public static class FileSizeUploadInfo {
        public long totalSize = 0;
        public int numberOfFiles = 0;
    }

    /**
     * Although declared to throw, load, resolve and decode failures inside the loop are skipped or
     * logged. An image shared by two orders is counted once per order, because the set is rebuilt
     * for each order.
     */
    public static FileSizeUploadInfo getMegaBytesToUpload(CWWorkspace workspace, Cart cart) throws Exception {
        FileSizeUploadInfo fsInfo = new FileSizeUploadInfo();
        for (Order order : cart.getOrders()) {
            Result result = workspace.load(order.getContentId());
            // An order whose project fails to load adds nothing to either total.
            if (!result.isOk()) {
                continue;
            }

            final CWProject project = (CWProject) result.get();

            DataSourcePool dsPool = DataSourcePool.merge(project.getDSPool());
            dsPool.setCache(VFS.getCache());

            final ProjectResourceAccess resourceAccess = (ProjectResourceAccess) project.getModel().get();
            // linked images
            List<ProjectResourceAccess.ResourceHolder> resources = resourceAccess.getResources();
            // Because this is a set, an Id referenced by several holders is sized only once within
            // this order.
            Set<Id> uniqueResources = new HashSet<>();
            for (ProjectResourceAccess.ResourceHolder rh : resources) {
                if (rh instanceof VideoResourceHolder) {
                    continue;
                }
                if (rh.getId() == null) {
                    continue;
                }
                // resources of the "cw" data source are not counted
                if (rh.getId().getDataSourceId().equals("cw")) {
                    continue;
                }
                uniqueResources.add(rh.getId());
            }

            if (project.getModel().get() instanceof ProjectDocument) {
                ProjectDocument doc = (ProjectDocument) project.getModel().get();
                // Holds the area set meta values of areas marked as QR codes for video storage; a
                // video property is counted only if its own area set meta appears here.
                Set<String> usedPages = new HashSet<>();
                for (Group group : doc.getGroups()) {
                    for (Area area : group.getSortedAreas()) {
                        if (!area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
                            continue;
                        }
                        for (String areasetMeta : area.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                            usedPages.add(areasetMeta);
                        }
                    }

                }
                long videoSize = 0;
                List<PropertiesVideo> properties = doc.getProperties(PropertiesVideo.class);
                for (PropertiesVideo p : properties) {
                    if (!usedPages.contains(p.getAreaSetMeta())) {
                        continue;
                    }

                    // Stays null when the URI cannot be resolved or the lookup throws, which skips
                    // the video.
                    Id videoId = null;
                    try {
                        if (dsPool.canResolve(p.getVideoURI())) {
                            Result<DTO, DSErr> dto = DS.get(dsPool, p.getVideoURI());
                            dto.assertOk();
                            Result<Id, DSErr> idResult = dto.get().get(DTId.class);
                            idResult.assertOk();
                            videoId = idResult.get();
                        }
                    } catch (Exception e) {
                        LoggerFactory.getLogger(UtilUpload.class).error("failed to resolve uri for export " + p.getVideoURI(), e);
                    }
                    if (videoId == null) {
                        continue;
                    }

                    // Converts bits per second to megabits per second, so 8,000,000 becomes 8.0.
                    float bitrate = p.getTargetBitrate() / 1000000f;
                    Result vi = VideoCreatorQueue.decodeVideoInfo(dsPool, videoId);
                    if (!vi.isOk()) {
                        continue;
                    }
                    // Duration in whole seconds times megabits per second gives megabits; 30 s at
                    // 8.0 adds 240, which becomes 30 megabytes after the 0.125 factor below. The
                    // compound assignment truncates each product to a long.
                    videoSize += ((VideoInfo) vi.get()).getLength().getAs(Scalar.UnitTime.SECONDS).longValue() * bitrate;
                    fsInfo.numberOfFiles++;
                }
                // video megabits to megabytes
                fsInfo.totalSize += (long) (videoSize * 0.125f);
            }



            // images:

            long imagesSize = 0;
            for (Id imageId : uniqueResources) {
                // -1 marks an image that could not be resolved or sized, so it is neither added
                // nor counted.
                long resourceLength = -1;
                try {
                    if (dsPool.canResolve(imageId)) {
                        Result<DTO, DSErr> dto2 = DS.get(dsPool, imageId);
                        dto2.assertOk();

                        Result<Long, DSErr> sizeResult = dto2.get().get(DTBlobSize.class);
                        sizeResult.assertOk();

                        resourceLength = sizeResult.get();
                    }
                } catch (Exception | Panic e) {
                    LoggerFactory.getLogger(UtilUpload.class).error("failed to resolve uri for calculating size " + imageId.toString(), e);
                }
                if (resourceLength != -1) {
                    imagesSize += resourceLength;
                    fsInfo.numberOfFiles++;
                }
            }


            // Converts bytes to megabytes; the compound assignment truncates the quotient to a
            // long, so 3,670,016 bytes (3.5 MB) adds 3.
            fsInfo.totalSize += imagesSize / 1048576d;
        }
        return fsInfo;
    }
}
