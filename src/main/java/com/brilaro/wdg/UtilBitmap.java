package com.brilaro.wdg;

import android.media.ExifInterface;

import de.brilaro.image_decoder.DecoderOptions;
import de.brilaro.image_decoder.DecoderOutput;
import de.brilaro.image_decoder.ImageDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import com.brilaro.wdg.ds.DTImageInfo;

import de.brilaro.io_binding.NativeInput;

import org.slf4j.LoggerFactory;

import std.Features;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.implementations.DataSourceCache;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Decoding, encoding and measuring of images through an {@link IGraphics}, with errors as results.
 */
public final class UtilBitmap {
    private UtilBitmap() {
    }

    public static Result<IBitmap, DecErr> decodeBitmap(IGraphics graphics, InputStream in) {
        return decodeBitmap(graphics, in, new ImageDecoderOptions());
    }

    public static Result<IBitmap, DecErr> decodeBitmap(IGraphics graphics, InputStream in, ImageDecoderOptions options) {
        try {
            IBitmap bmp = graphics.decodeStream(in, options);
            if (bmp == null) {
                return Result.err(new DecErr(DecErrType.Corrupted, "cannot decode"));
            }
            return Result.ok(bmp);
        } catch (Throwable t) {
            return Result.err(DecErr.mapThrowable(t));
        }
    }

    /**
     * Decodes the image of the id at the size the scale asks for.
     */
    public static Result<IBitmap, DecErr> decodeBitmap(IGraphics graphics, DSHandle handle, Id id, Scale scale) {
        ImageDecoderOptions options = new ImageDecoderOptions();
        options.setScale(scale);
        Result<Result<IBitmap, DecErr>, DSErr> r = DS.read(handle, id, in -> Result.ok(decodeBitmap(graphics, in, options)));
        if (r.hasErr()) {
            return Result.err(DecErr.fromDataSource(r.getErr()).enrichErr(id));
        }
        if (r.get().hasErr() && Features.isActive(FeaturesWDG.PrintSrcAnalyzeIfDecodingFailed)) {
            Result<String, DSErr> type = DS.read(handle, id, in -> Result.ok(ImageDecoder.determineMimeType(new NativeInput(in, false))));
            LoggerFactory.getLogger(UtilBitmap.class).warn("cannot decode {} (type {}): {}", id, type.isOk() ? type.get() : type.getErr(), r.get().getErr());
        }
        return r.get();
    }

    public static Result<None, EncErr> encodeBitmap(IBitmap bitmap, OutputStream out, IGraphics.IImageFormat format, int quality) {
        try {
            bitmap.getGraphics().encodeStream(bitmap, out, format, quality);
            return Result.none();
        } catch (EncodingException e) {
            return Result.err(new EncErr(EncErr.Type.Unsupported, e));
        }
    }

    /**
     * Writes the encoded bitmap to the path of the data source.
     */
    public static Result<None, EncErr> encodeBitmap(IBitmap bitmap, DataSource dataSource, Path path, IGraphics.IImageFormat format, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Result<None, EncErr> enc = encodeBitmap(bitmap, bos, format, quality);
        if (enc.hasErr()) {
            return enc;
        }
        Result<None, DSErr> w = DS.write(dataSource, path, out -> {
            out.write(bos.toByteArray());
            return Result.none();
        });
        if (w.hasErr()) {
            return Result.err(new EncErr(EncErr.Type.Io, String.valueOf(w.getErr())));
        }
        return Result.none();
    }

    /**
     * Draws src into dst, scaled by the scale for dst's size; the gravities (CENTER_*, LEFT, RIGHT,
     * TOP, BOTTOM) place the scaled image, the source gravity picking its part, the destination
     * gravity its place. With Scale.none() the image keeps its size.
     */
    public static void scaleBitmap(IBitmap src, Set<Gravity> srcGravity, Scale scale, IBitmap dst, Set<Gravity> dstGravity, IPaint paint) {
        float f = scale.getFactor(new Dimension(src.getWidth(), src.getHeight()));
        float w = src.getWidth() * f;
        float h = src.getHeight() * f;
        float x = place(dst.getWidth() - w, srcGravity.contains(Gravity.CENTER_HORIZONTAL) || dstGravity.contains(Gravity.CENTER_HORIZONTAL),
                srcGravity.contains(Gravity.RIGHT) || dstGravity.contains(Gravity.RIGHT));
        float y = place(dst.getHeight() - h, srcGravity.contains(Gravity.CENTER_VERTICAL) || dstGravity.contains(Gravity.CENTER_VERTICAL),
                srcGravity.contains(Gravity.BOTTOM) || dstGravity.contains(Gravity.BOTTOM));
        ICanvas c = dst.getGraphics().createCanvas(dst);
        c.translate(x, y);
        c.scale(f, f);
        paint.setFilterBitmap(true);
        c.drawBitmap(src, 0, 0, paint);
    }

    // the offset along one axis for the free space
    private static float place(float free, boolean center, boolean end) {
        return center ? free / 2 : end ? free : 0;
    }

    public static IBitmap copy(IBitmap src) {
        IBitmap dst = src.getGraphics().createBitmap(src.getWidth(), src.getHeight(), src.getPixelFormat());
        ICanvas c = dst.getGraphics().createCanvas(dst);
        IPaint p = dst.getGraphics().createPaint();
        p.setXfermode(dst.getGraphics().createXfermode(IXfermode.Mode.SRC));
        c.drawBitmap(src, 0, 0, p);
        return dst;
    }

    private static IBitmap sEmpty;

    /**
     * A shared transparent bitmap of 1x1 pixel, for where a bitmap is missing.
     */
    public static synchronized IBitmap empty() {
        if (sEmpty == null) {
            sEmpty = de.brilaro.wdg.android.AndroidGraphics.getInstance().createBitmap(1, 1);
            sEmpty.eraseColor(Color.argb(0, 0, 0, 0));
        }
        return sEmpty;
    }

    /**
     * The size as shown (after EXIF rotation) of the image of the id.
     */
    public static Result<ImageInfo, DecErr> decodeInfo(IGraphics graphics, DSHandle handle, Id id) {
        Result<ImageInfo, DSErr> r = DS.read(handle, id, in -> {
            DecoderOutput meta = ImageDecoder.decode(in, new DecoderOptions().onlyMeta(true));
            return Result.ok(new ImageInfo(meta.originalDimensions[0], meta.originalDimensions[1]));
        });
        if (r.hasErr()) {
            return Result.err(DecErr.fromDataSource(r.getErr()).enrichErr(id));
        }
        return Result.ok(r.get());
    }

    /**
     * The image information of the id: the one stored with the entry, or with checkAccess (or
     * without a stored one) as read from its data.
     */
    public static Result<ImageInfo, DecErr> getImageInfo(IGraphics graphics, DSHandle handle, Id id, boolean checkAccess) {
        if (!checkAccess) {
            Result<DTO, DSErr> dto = DS.get(handle, id);
            ImageInfo stored = dto.isOk() ? dto.get().get(DTImageInfo.class, null) : null;
            if (stored != null) {
                return Result.ok(stored);
            }
        }
        return decodeInfo(graphics, handle, id);
    }

    /**
     * The size as shown of the image of the id: the one stored in the cache's or the source's entry,
     * or with checkAccess (or without a stored one) as read from its data.
     */
    public static Result<Dimension, DecErr> getRotatedDimension(IGraphics graphics, DSHandle handle, Id id, DataSource cache, boolean checkAccess) {
        if (!checkAccess) {
            if (cache != null) {
                Result<DTO, DSErr> cached = DataSourceCache.getDTO(cache, id);
                Dimension d = cached.isOk() ? getRotatedDimension(cached.get()) : null;
                if (d != null) {
                    return Result.ok(d);
                }
            }
            Result<DTO, DSErr> dto = DS.get(handle, id);
            Dimension d = dto.isOk() ? getRotatedDimension(dto.get()) : null;
            if (d != null) {
                return Result.ok(d);
            }
        }
        Result<ImageInfo, DecErr> info = decodeInfo(graphics, handle, id);
        return info.hasErr() ? Result.err(info.getErr()) : Result.ok(info.get().getRotatedSize());
    }

    /**
     * The stored dimension of the data, null when it has none.
     */
    public static Dimension getRotatedDimension(DTO dto) {
        DTPixelRotatedDimension.Dimension d = dto.get(DTPixelRotatedDimension.class, null);
        if (d == null || d.getWidth() <= 0 || d.getHeight() <= 0) {
            return null;
        }
        return new Dimension(d.getWidth(), d.getHeight());
    }

    /**
     * The EXIF digital zoom of the image of the id, 1 when it has none or cannot be read.
     */
    public static float getDigitalZoomFactor(DSHandle handle, Id id) {
        if (id == null) {
            return 1;
        }
        Result<Float, DSErr> r = DS.read(handle, id, in -> {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                bos.write(buf, 0, n);
            }
            double zoom = new ExifInterface(new ByteArrayInputStream(bos.toByteArray())).getAttributeDouble(ExifInterface.TAG_DIGITAL_ZOOM_RATIO, 1);
            return Result.ok(zoom > 0 ? (float) zoom : 1f);
        });
        return r.isOk() ? r.get() : 1;
    }
}
