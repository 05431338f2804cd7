/*
 * Bridges Android's BitmapFactory to the graphics library's bitmap types. Decoding copies Android
 * pixels into a bitmap created by the given IGraphics, and encoding always throws
 * EncodingException.
 */
package de.brilaro.cewe.applib.core.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;

public class AndroidBitmapFactoryCodec {
    public IBitmap decode(IGraphics graphics, InputStream in) {
        Bitmap bmp = BitmapFactory.decodeStream(in);
        // The caller gets null, not an exception, when BitmapFactory cannot decode the stream or
        // when the graphics object cannot create a bitmap.
        if (bmp == null) {
            return null;
        }

        IBitmap ret = graphics.createBitmap(bmp.getWidth(), bmp.getHeight());
        if (ret == null) {
            return null;
        }

        // Pixels are copied into the locked buffer of the new bitmap, which must be unlocked once
        // the copy is done.
        Buffer buf = ret.lockData();
        bmp.copyPixelsToBuffer(buf);
        ret.unlockData();


        return ret;
    }

    public ImageInfo decode(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeStream(in);
        if (bmp == null) {
            return null;
        }
        return new ImageInfo(bmp.getWidth(), bmp.getHeight());
    }

    public void encode(IBitmap bitmap, OutputStream out, int quality) throws EncodingException {
        throw new EncodingException("Not supported");
    }
}
