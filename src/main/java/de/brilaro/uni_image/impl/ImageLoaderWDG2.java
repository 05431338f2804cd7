package de.brilaro.uni_image.impl;

import android.graphics.Bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.InputStream;

import std.Result;

/**
 * Uses the WDG 2 auto-magic fall-back to provide the platform dependent
 * <code>ImageLoader</code> to avoid<code>bloat</code> from other implementations / platform dependent hard usages to
 * WDG.
 */
public class ImageLoaderWDG2 extends ImageLoaderBase {
   public ImageLoaderWDG2() {
      super();
   }

   @Override
   protected Bitmap decodeStream(InputStream in, float targetWith, float targetHeight) throws Exception {
      //TODO: ugly wdg2 use: fix in wdg2 -> introduce scale enum semantics for bounds and bounds-fit_or_none-scalable semantics
      try {
         ImageDecoderOptions imo = new ImageDecoderOptions();
         // With both targets zero or negative, no scale is set and the image decodes at full size.
         if(targetWith > 0 || targetHeight > 0) {
            // Rounding up keeps fractional targets from falling below the requested size. For
            // example, 533.3 becomes 534.
            imo.setScale(Scale.scaleToFitOutside((int) Math.ceil(targetWith), (int) Math.ceil(targetHeight)));
         }
         Result<IBitmap, DecErr> r = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), in, imo);
         if (r.hasErr()) {
            throw new Exception(r.getErr().asException());
         }
         // The cast relies on AndroidGraphics producing AndroidBitmap instances.
         return ((AndroidBitmap) r.get()).unwrap();
      } catch (Throwable t){
         // Every failure is wrapped, interrupts included. ImageLoaderBase finds interrupts by
         // searching the cause chain.
         throw new Exception(t);
      }
   }
}
