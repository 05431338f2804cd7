/*
 * Static entry points that render model objects either into bitmaps or onto an OutputContext.
 * renderImage and the bitmap renderHtml each build a one-off render element, call render(dpi) and
 * return its render buffer. The OutputContext renderHtml fills the area's background in PDF points
 * and, when editing is on, lets the HTML text editor draw into the same rectangle. strokeRect and
 * renderBorderColorStroke draw rectangle strokes and border bars.
 */
package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.bellerophonjni.api.OutputContext;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;

import java.util.HashMap;

import std.datasource.DataSourcePool;

public class RenderFactory
{
    public static IBitmap renderImage(IGraphics graphics, RImage img, DataSourcePool pool, float dpi) throws Exception
    {
        // The constructor shown ignores its bitmap argument, so passing null is accepted.
        RE_ImageProduction imgProd = new RE_ImageProduction(graphics, img, pool, null);
        imgProd.render(dpi);
        return imgProd.getRenderBuffer();
    }

    public static IBitmap renderHtml(IGraphics graphics, RHTML html, float dpi) throws Exception
    {
        // A new map per call means parsed documents are never shared between calls.
        RE_Html htmlProd = new RE_Html(graphics, html, new HashMap<>());
        htmlProd.render(dpi);
        return htmlProd.getRenderBuffer();
    }

    /**
     * Defaults to edit mode, so the text is drawn and not only the background.
     */
    public static void renderHtml(OutputContext ioc, AreaHtml html) throws Exception
    {
        renderHtml(ioc, html, true);
    }

    public static void renderHtml(OutputContext ioc, AreaHtml html, boolean edit) throws Exception
    {
        // The rectangle starts at 0,0 and takes the area size converted by mm10_to_pt.
        double[] rect = new double[]{0, 0, HtmlTextEditorPPM.mm10_to_pt(html.getArea().getWidth()), HtmlTextEditorPPM
                .mm10_to_pt(html.getArea().getHeight())};
        int bgAlpha = Color.alpha(html.getBackgroundColor());
        if(bgAlpha > 0)
        {
            int bgCol = html.getBackgroundColor();

            // Components are normalised to 0..1 in RGBA order, e.g. 0x80FF0000 gives {1, 0, 0,
            // 0.502}.
            float[] col = new float[]{Color.red(bgCol) / 255f, Color.green(bgCol) / 255f,
                Color.blue(bgCol) / 255f, Color.alpha(bgCol) / 255f};
            ioc.fillRect(rect, col);
        }
        // With edit false, only the background is filled.
        if(edit)
        {
            HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(html);

            editor.render(ioc, rect);
        }
    }

    /**
     * @param strokeThickness  stroke width in PDF pt
     */
    public static void strokeRect(OutputContext ioc, double left, double top, double right, double bottom, double strokeThickness, float[] color) {
        // Each side moves inward by half the stroke width, so the stroke's outer edge lands on the
        // given bounds: left 0 with thickness 2 puts the line at 1, covering 0..2.
        double[] inRect = new double[] {left+strokeThickness/2, top+strokeThickness/2,
                right-strokeThickness/2, bottom-strokeThickness/2};
        ioc.strokeRect(inRect, color, strokeThickness);
    }

    public interface IArea {
        float getWidth();
        float getHeight();
    }

    public static void renderBorderColorStroke(ICanvas canvas, IArea area, BorderColorStroke.BorderSettingsColorStroke settings, Float scale){
        IPaint paint = canvas.getGraphics().createPaint();
        final float red = settings.colorRed().get();
        final float green = settings.colorGreen().get();
        final float blue = settings.colorBlue().get();
        // Only red, green and blue are taken from the settings, each rounded from 0..1 to 0..255
        // (0.5 becomes 128).
        final int argb = Color.rgb(Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));

        paint.setAntiAlias(true);
        paint.setColor(argb);

        // A null scale counts as 1.
        float s = 1;
        if (scale != null) {
            s = scale;
        }

        final int r = (int)(0 * s);
        final int w = (int)(area.getWidth() * s);
        final int h = (int)(area.getHeight() * s);
        // Setting width times 10, then scaled and truncated, e.g. 0.5 at scale 2 gives 10. All
        // integer sizes truncate toward zero.
        final int i = (int)(settings.width().get() * 10 * s);

        // Each case draws four bars. The bars reach 4 units past corners and edges so neighbouring
        // bars overlap with no gap. Positions other than these three draw nothing.
        switch(settings.position().get()) {
            case INSIDE:
                canvas.drawRect(r-4,r-4,4+w,i,paint);
                canvas.drawRect(r-4,h-i,4+w,4+h,paint);
                canvas.drawRect(r-4,i-4,i,h-i+4,paint);
                canvas.drawRect(w-i,i-4,w+4,h-i+4,paint);
                break;
            // Bars lie outside the area and reach 4 units inward.
            case OUTSIDE:
                canvas.drawRect(r-i,r-i,w+i,r+4,paint);
                canvas.drawRect(r-i,h-4,w+i,h+i,paint);
                canvas.drawRect(r-i,r,r+4,h,paint);
                canvas.drawRect(w-4,r,w+i,h,paint);
                break;
            // Bars of thickness i are centred on the edges.
            case CENTER:
                canvas.drawRect(-i/2f,-i/2f,w+i/2f,i/2f,paint);
                canvas.drawRect(-i/2f,h-i/2f,w+i/2f,h+i/2f,paint);
                canvas.drawRect(-i/2f,-i/2f,i/2f,h+i/2f,paint);
                canvas.drawRect(w-i/2f,-i/2f,w+i/2f,h+i/2f,paint);
                break;
        }
    }
}
