package com.brilaro.wdg.ds;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import std.Result;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The faces found in an image, as rectangles in image pixels, kept per image id once detected.
 */
public class DTFaces extends ImmutableDataTransfer<DTFaces.Faces> {
    private static volatile Map<Id, Faces> sCache;

    public DTFaces(Faces value) {
        super(value);
    }

    @Override
    public DTFaces setValue(Faces value) {
        return new DTFaces(value);
    }

    public static class Face {
        public final float left;
        public final float top;
        public final float right;
        public final float bottom;

        public Face(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    public static class Faces {
        private final Face[] mFaces;

        public Faces(Face[] faces) {
            mFaces = faces;
        }
    }

    /**
     * Makes the face cache ready; faces put before are kept.
     */
    public static synchronized void init() {
        if (sCache == null) {
            sCache = new ConcurrentHashMap<>();
        }
    }

    public static void putIntoCache(Id id, Faces faces) {
        init();
        sCache.put(id, faces);
    }

    /**
     * The matrix that scales the image of the dto to cover the area (width, height) and moves it so
     * that the faces' centre lies as near the area's centre as the cover allows; without known faces
     * the image's centre is used.
     */
    public static IMatrix faceRectPreservingCropMatrix(IGraphics graphics, DSHandle handle, DTO dto, float[] areaSize) {
        Id id = dto.get(DTId.class, null);
        // the size as shown: the entry's own, else its image info, else as its data gives it
        Dimension size = UtilBitmap.getRotatedDimension(dto);
        ImageInfo info = size == null ? dto.get(DTImageInfo.class, null) : null;
        if (size == null && (info != null || id != null)) {
            Result<Dimension, DecErr> read = info != null ? Result.ok(info.getRotatedSize()) : UtilBitmap.getRotatedDimension(graphics, handle, id, null, true);
            size = read.isOk() ? read.get() : null;
        }
        return faceRectPreservingCropMatrix(graphics, size, id, areaSize);
    }

    /**
     * As above, for the image of the id whose size as shown is known (nothing is read).
     */
    public static IMatrix faceRectPreservingCropMatrix(IGraphics graphics, Dimension size, Id id, float[] areaSize) {
        IMatrix m = graphics.createMatrix();
        if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0) {
            return m;
        }
        float w = size.getWidth();
        float h = size.getHeight();
        float scale = Math.max(areaSize[0] / w, areaSize[1] / h);
        float cx = w / 2;
        float cy = h / 2;
        Faces faces = id == null || sCache == null ? null : sCache.get(id);
        if (faces != null && faces.mFaces.length > 0) {
            float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
            for (Face f : faces.mFaces) {
                l = Math.min(l, f.left);
                t = Math.min(t, f.top);
                r = Math.max(r, f.right);
                b = Math.max(b, f.bottom);
            }
            cx = (l + r) / 2;
            cy = (t + b) / 2;
        }
        float dx = areaSize[0] / 2 - cx * scale;
        float dy = areaSize[1] / 2 - cy * scale;
        // keep the area covered
        dx = Math.min(0, Math.max(areaSize[0] - w * scale, dx));
        dy = Math.min(0, Math.max(areaSize[1] - h * scale, dy));
        m.setScale(scale, scale);
        m.postTranslate(dx, dy);
        return m;
    }
}
