/*
 * Reports an image file's pixel size and its EXIF tags: the size comes from a metadata-only
 * decode, the EXIF from a second read of the same file. A file whose EXIF cannot be read still
 * yields an ImageInfo with null EXIF, while a failed decode becomes a DecodingException.
 */
package de.brilaro.wdg.android;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.skia.ImageDecoder;

import de.brilaro.image_decoder.DecoderOptions;
import de.brilaro.image_decoder.DecoderOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The image information of files on Android: the size after EXIF rotation and the EXIF values.
 */
public class AndroidImageDecoder extends ImageDecoder {

    @Override
    protected ImageInfo info(File file) {
        try {
            DecoderOutput meta = de.brilaro.image_decoder.ImageDecoder.decode(file, new DecoderOptions().onlyMeta(true));
            MetaTags.TypedExif exif = null;
            // A separate stream, closed here, so EXIF errors (IOException or any RuntimeException)
            // leave exif null instead of failing the call.
            try (InputStream in = new FileInputStream(file)) {
                exif = new MetaTags.TypedExif(MetaTags.read(in));
            } catch (IOException | RuntimeException ignored) {
                // an image without readable EXIF data
            }
            return new ImageInfo(new Dimension(meta.originalDimensions[0], meta.originalDimensions[1]), exif);
        } catch (RuntimeException e) {
            throw new DecodingException("cannot read " + file, e);
        }
    }
}
