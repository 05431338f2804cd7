package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.FilterStack;
import com.brilaro.wdg.filter.ImageFilter;

import de.brilaro.property.Property;

/**
 * Draws a film strip over two opposite edges of the image: dark bands with light perforation holes.
 */
public class FilmStrip implements ImageFilter<FilmStrip.SettingsFilmStrip> {

    public enum StripOrientation {
        /**
         * Bands along the top and bottom edges.
         */
        TopBottom,
        /**
         * Bands along the left and right edges.
         */
        LeftRight
    }

    public interface SettingsFilmStrip extends FilterSettings {
        Property<StripOrientation> orientation();

        /**
         * Width of a band in pixels of the original image.
         */
        Property<Float> stripWidth();
    }

    @Override
    public Class<SettingsFilmStrip> getSettingsType() {
        return SettingsFilmStrip.class;
    }

    @Override
    public void run(FilterStack stack, SettingsFilmStrip settings, IBitmap bitmap) {
        StripOrientation o = settings.orientation().isEmpty() ? StripOrientation.TopBottom : settings.orientation().get();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float band = settings.stripWidth().isEmpty() ? Math.min(w, h) / 10f : settings.stripWidth().get() * stack.scaleFor(bitmap);
        IGraphics g = bitmap.getGraphics();
        ICanvas c = g.createCanvas(bitmap);
        IPaint dark = g.createPaint();
        dark.setColor(0xFF1A1A1A);
        IPaint hole = g.createPaint();
        hole.setColor(0xFFF0F0F0);
        hole.setAntiAlias(true);
        if (o == StripOrientation.LeftRight) {
            // draw as top/bottom in a canvas turned by 90 degrees
            c.save();
            c.rotate(90);
            c.translate(0, -w);
            float t = w;
            w = h;
            h = t;
        }
        c.drawRect(0, 0, w, band, dark);
        c.drawRect(0, h - band, w, h, dark);
        float holeSize = band / 2;
        float step = holeSize * 2;
        for (float x = holeSize / 2; holeSize > 0 && x + holeSize <= w; x += step) {
            c.drawRect(x, band / 4, x + holeSize, band / 4 + holeSize, hole);
            c.drawRect(x, h - band / 4 - holeSize, x + holeSize, h - band / 4, hole);
        }
        if (o == StripOrientation.LeftRight) {
            c.restore();
        }
    }
}
