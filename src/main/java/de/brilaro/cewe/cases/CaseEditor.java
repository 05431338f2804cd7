/*
 * Builds and edits the layout model of a case project. create fills a fresh ProjectDocumentCase
 * from the variant data, then initEmpty lays out, for each page area, a group with every
 * sub-group, three page planes and three areas: a user image area, an SVG mask area and a preview
 * image area. Coordinates are converted from points to tenths of a millimetre and shifted so the
 * page area's own corner becomes the origin. When product info is given, each page's scale and the
 * first page's size are checked against it. The later accessors find the areas again, the user
 * area as the first sorted area of the USER sub-group and the others by the group name plus "Mask"
 * or "Phone", so they depend on initEmpty's naming.
 */
package de.brilaro.cewe.cases;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.wci.Product;
import de.brilaro.cewe.wci.ProductInfo;
import de.brilaro.cewe.wci.VariantData;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaImageArtwork;
import de.brilaro.cewe.wdyppm.v1.AreaSVGArtwork;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.lang.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class CaseEditor implements ModelEditor {

    private ProjectDocumentCase ppm;
    private ProductInfo productInfo;


    /**
     * One point is 1/72 inch, and 25.4 / 72 ≈ 0.3527778 mm.
     */
    final private static double PT_TO_MM_FACTOR = 0.3527778;

    // pt to 1/10 mm, used for the document geometry
    final private static float SCALE = 3.527778F;


    /**
     * Unchecked, but still declared in throws clauses; it wraps layout and save failures.
     */
    public static class EditorException extends RuntimeException {
        public EditorException(String s) {
            super(s);
        }

        public EditorException(String s, Throwable throwable) {
            super(s, throwable);
        }

        public EditorException(Throwable throwable) {
            super(throwable);
        }
    }

    public CaseEditor(ProjectDocumentCase ppm) {
        this.ppm = ppm;
    }

    /**
     * This is the standard way, creating a new case
     */
    public static CaseEditor create(int articleId, String deviceName, VariantData variantData, ProductInfo productInfo,
                                    Product.Variant variant, String deviceModel, String manufacturer, String caseDescription) throws EditorException {
        // The fields must be set before initEmpty runs, because initEmpty reads the variant data
        // back from this model.
        ProjectDocumentCase ppm = ProjectDocumentCase.createEmpty();
        ppm.setArticleId("" + articleId);
        ppm.setDeviceMarketingName(deviceName);
        ppm.setVariantData(variantData);
        ppm.setVariant(variant);
        ppm.setSupplier(manufacturer);
        ppm.setModel(deviceModel);
        ppm.setTranslatedDescription(caseDescription);

        // Any exception thrown during layout, such as a validation mismatch or the missing-pages
        // check, is wrapped in EditorException.
        try {
            CaseEditor ret = new CaseEditor(ppm);
            ret.productInfo = productInfo;
            ret.initEmpty();
            return ret;
        } catch (Exception e) {
            throw new EditorException(e);
        }
    }



    public List<Group> getGroups() {
        // Sorting a copy leaves the model's own group order unchanged; groups come out in
        // ascending logical page number.
        List<Group> groups = new ArrayList<>(ppm.getGroups());
        Collections.sort(groups, (lhs, rhs) -> lhs.getId().getLogicalPageNumber() - rhs.getId().getLogicalPageNumber());
        return groups;
    }


    public static CaseEditor edit(ProjectDocumentCase ppm) {
        return new CaseEditor(ppm);
    }

    @Override
    public void setModel(ProjectDocument projectDocument) {
        // Throws ClassCastException for any document that is not a ProjectDocumentCase.
        this.ppm = (ProjectDocumentCase) projectDocument;
    }

    public ProjectDocumentCase getModel() {
        return ppm;
    }

    private void initEmpty() {
        // A variant with no page areas is rejected before anything is added to the model.
        if (ppm.getVariantData().pageAreas.length <= 0) {
            throw new IllegalStateException("There are no pages defined");
        }

        Area uiArea;
        Area svgArea;
        Area phoneArea;

        // The same template rectangle is used for the mask on every page.
        VariantData.Area templateArea = ppm.getVariantData().templateArea;
        for (int i = 0; i < ppm.getVariantData().pageAreas.length; i++) {
            VariantData.PageArea pageArea = ppm.getVariantData().pageAreas[i];
            GroupId g = GroupId.getSinglePage(i);

            if (productInfo != null) {
                // The product width is in millimetres, so times 10 gives tenths of a millimetre,
                // divided by the width in points; e.g. 35.27778 mm over 100 pt gives 3.527778. The
                // float must equal SCALE exactly, and pageInfos needs an entry for every page
                // area.
                float scale = productInfo.pageInfos[i].templateMetadata.dimension.width * 10 / pageArea.rectangle.width; // *10 @ page_width

                if (SCALE != scale) {
                    throw new ProjectDocument.ValidationException("Scale differs! New scale: " + SCALE + ", oldscale: " + scale);
                }

                // Only the first page's sizes are compared, on every loop pass, using exact float
                // equality against the size derived from points.
                ProductInfo.Dimension pageSize = productInfo.pageInfos[GroupId.Page0.getLogicalPageNumber()].templateMetadata.dimension;
                ProductInfo.Dimension case_pageSize = getPhysicalDimensions(GroupId.Page0);
                if (pageSize.width != case_pageSize.width || pageSize.height != case_pageSize.height) {
                    throw new ProjectDocument.ValidationException("Dimension differs! New Dimension: " + case_pageSize.width + ", " + case_pageSize.height + ", old dimension: " + pageSize.width + ", " + pageSize.height);
                }

            }

            // create everything
            ppm.addGroup(g);

            // Every SubGroupId gets a sub-group, whether or not an area is placed in it.
            for (SubGroupId id : SubGroupId.values()) {
                ppm.addSubGroup(g, id);
            }

            // define one planes
            float w = pageArea.rectangle.width * SCALE;
            float h = pageArea.rectangle.height * SCALE;

            // w and h are in tenths of a millimetre; e.g. a 200 pt wide page area gives w ≈
            // 705.56.
            RectF planePos;
            planePos = new RectF(0, 0, w, h);
            ppm.putPlane(g, PlaneType.SinglePageCut, new Plane(planePos));

            // Both the bleed extension and the safe margin are zero, so all three planes equal (0,
            // 0, w, h).
            float bleedExtend = 0 * SCALE;
            planePos = new RectF(-bleedExtend, -bleedExtend, w + bleedExtend, h + bleedExtend);
            ppm.putPlane(g, PlaneType.SinglePageBleed, new Plane(planePos));

            float safeMargin = 0 * SCALE;
            planePos = new RectF(0, 0, w - safeMargin, h - safeMargin);
            ppm.putPlane(g, PlaneType.SinglePageSafe, new Plane(planePos));


            // The shift is the negated scaled top-left of the page area; e.g. left 10 pt gives an
            // x shift of about -35.28.
            Pair<Float, Float> shift = getArea(pageArea, SCALE);

            uiArea = ppm.addArea(g, SubGroupId.USER(), AreaType.Image);
            // The user area is the page area itself, so after scaling and shifting it becomes (0,
            // 0, w, h).
            RectF uiRect = new RectF(pageArea.rectangle.left, pageArea.rectangle.top, pageArea.rectangle.left
                    + pageArea.rectangle.width, pageArea.rectangle.top + pageArea.rectangle.height);
            scale(uiRect, SCALE);
            applyShift(uiRect, shift);
            uiArea.set(uiRect);


            svgArea = ppm.addArea(g, SubGroupId.ARTWORK_FOREGROUND(), g.name() + "Mask",
                    AreaType.SVGArtwork);
            // The mask uses the template rectangle but the page's shift, so it keeps its position
            // relative to that page.
            RectF svgRect = new RectF(templateArea.rectangle.left, templateArea.rectangle.top,
                    templateArea.rectangle.left + templateArea.rectangle.width,
                    templateArea.rectangle.top + templateArea.rectangle.height
            );
            scale(svgRect, SCALE);
            applyShift(svgRect, shift);
            svgArea.set(svgRect);


            phoneArea = ppm.addArea(g, SubGroupId.ARTWORK_FOREGROUND(), g.name() + "Phone", AreaType.ImageArtwork);
            // The preview rectangle comes from the page area's preview area, placed the same way
            // as the other two areas.
            RectF phoneRect = new RectF(pageArea.previewArea.rectangle.left, pageArea.previewArea.rectangle.top
                    , pageArea.previewArea.rectangle.left + pageArea.previewArea.rectangle.width
                    , pageArea.previewArea.rectangle.top + pageArea.previewArea.rectangle.height
            );
            scale(phoneRect, SCALE);
            applyShift(phoneRect, shift);
            phoneArea.set(phoneRect);
        }
    }

    private void applyShift(RectF rect, Pair<Float, Float> shift) {
        rect.offset(shift.getFirst(), shift.getSecond());
    }

    /**
     * Returns the offset that moves the scaled rectangle's top-left corner to the origin.
     */
    private Pair<Float, Float> getArea(VariantData.Area area, float scale) {
        RectF rectangle = new RectF(area.rectangle.left, area.rectangle.top
                , area.rectangle.left + area.rectangle.width
                , area.rectangle.top + area.rectangle.height);

        scale(rectangle, scale);

        return new Pair<>(-rectangle.left, -rectangle.top);
    }

    private void scale(RectF rectangle, float scale) {
        rectangle.scale(scale);
    }

    public AreaImage getUserImageArea(GroupId g) {
        // Expects at least one area in the USER sub-group, otherwise get(0) throws; after
        // initEmpty there is exactly one.
        return ppm.getGroup(g).getSubGroup(SubGroupId.USER()).getSortedAreas().get(0).getAbstraction(AreaImage.class);
    }

    public void setUserImageCropCenter(DataSourcePool fs, GroupId group, Id userImage) throws IOException {
        // Failing to read the image size becomes an IOException naming the image id, before the
        // area is changed.
        Dimension size = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), fs, userImage, VFS.getCache(),
                        false)
                .getOrThrowCause(err -> new IOException("cannot get size of image: " + userImage, err));
        AreaImage area = getUserImageArea(group);
        // The image is assigned before the crop is centred from the measured size.
        area.setImage(userImage);
        UtilWDYPPM.scale_cropCenter(size, area);
    }

    public void setUserImage(GroupId g, Id userImage) {
        getUserImageArea(g).setImage(userImage);
    }

    public AreaSVGArtwork getMaskArea(GroupId g) {
        // Finds the area by the name initEmpty gave it, the group name plus "Mask".
        return ppm.getArea(g.name() + "Mask").getAbstraction(AreaSVGArtwork.class);
    }

    public void setMask(GroupId g, Id maskAlphaMask, Id overlayOverlay) {
        AreaSVGArtwork svgAreaArtWork = getMaskArea(g);
        // Mask and overlay are set together on the same SVG artwork area.
        svgAreaArtWork.setMask(maskAlphaMask);
        svgAreaArtWork.setOverlay(overlayOverlay);
    }

    public AreaImageArtwork getPhoneImageArea(GroupId g) {
        // Finds the area by the name initEmpty gave it, the group name plus "Phone".
        return ppm.getArea(g.name() + "Phone").getAbstraction(AreaImageArtwork.class);
    }

    public void setPhoneImage(GroupId g, Id phoneImage) {
        getPhoneImageArea(g).setImage(phoneImage);
    }

    public ProductInfo.Dimension getPhysicalDimensions(GroupId group) {
        ProductInfo.Dimension physicalDimension = new ProductInfo.Dimension();
        // Points times the millimetre factor; e.g. 200 pt gives about 70.56 mm. The group's
        // logical page number indexes the page areas directly.
        physicalDimension.width = (float) (ppm.getVariantData().pageAreas[group.getLogicalPageNumber()].rectangle.width * PT_TO_MM_FACTOR); //pt in mm
        physicalDimension.height = (float) (ppm.getVariantData().pageAreas[group.getLogicalPageNumber()].rectangle.height * PT_TO_MM_FACTOR);
        return physicalDimension;
    }

}
