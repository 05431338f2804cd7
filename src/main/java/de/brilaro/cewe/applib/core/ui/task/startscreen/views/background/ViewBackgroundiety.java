/*
 * Draws a tiled background that follows a scroll position, either sliding between tiles or
 * cross-fading into the next one. setImage registers bitmaps per tile coordinate, either directly
 * or after a background decode, and stores them in a two-level map keyed by tile column and then
 * tile row. On each draw the current tile is found from the scroll plus the tile offset times the
 * view size. That tile is drawn, and when the position sits between tiles, so is its right or
 * lower neighbour. Each bitmap is scaled with UtilMath.fitOutside, centred on the view, and
 * cropped vertically when its scaled height exceeds the view.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.math.UtilMath;

import java.util.HashMap;

public class ViewBackgroundiety extends View implements IViewBackgroundiety
{
    private final static boolean DEBUG = false;

    private float                mScrollX;
    private float                mScrollY;
    /**
     * Selects drawMove or drawFade in onDraw; values other than MOVE and FADE draw nothing.
     */
    private SwitchType           mSwitchType = SwitchType.MOVE;
    /**
     * drawFade rewrites the alpha of this paint for incoming tiles, while mPaintFix keeps its
     * default alpha and draws the base tile there.
     */
    private Paint                mPaint;
    private Paint                mPaintFix;
    private CWMCustomization     mCustomization;
    /**
     * Reused on every draw: getBackgroundRect writes the destination rect here and drawTile then
     * shifts its top.
     */
    private RectF                mTmpRect;

    /**
     * The outer key is the tile column and the inner key the tile row; a later addTile for the
     * same pair replaces the earlier tile.
     */
    private HashMap<Integer, HashMap<Integer, Tile>> mTiles;

    private class Tile
    {
        final Bitmap bmp;
        final Rect   bmpRect;
        final int    tilePosX;
        final int    tilePosY;

        public Tile(Bitmap bmp, Rect rect, int tilePosX, int tilePosY)
        {
            this.bmp = bmp;
            bmpRect = rect;
            this.tilePosX = tilePosX;
            this.tilePosY = tilePosY;
        }
    }

    /**
     * A whole-tile offset added to the scroll, so offset 1 with zero scroll makes tile 1 the
     * current tile.
     */
    private int mTileOffsetX;
    private int mTileOffsetY;

    public ViewBackgroundiety(Context context, CWMCustomization customization)
    {
        super(context);
        // Without this the framework may skip onDraw for this view.
        setWillNotDraw(false);

        mCustomization = customization;
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPaint.setFilterBitmap(true);
        mPaintFix = new Paint(Paint.FILTER_BITMAP_FLAG);

        mTiles = new HashMap<Integer, HashMap<Integer, Tile>>();
        mTmpRect = new RectF();
    }

    @Override
    public void destroy()
    {
        // Empties each column map and then the outer map, so getTile returns null everywhere and
        // draws are empty until setImage runs again.
        for(HashMap<Integer, Tile> tileY : mTiles.values())
        {
            tileY.clear();
        }
        mTiles.clear();
    }

    @Override
    public void setScroll(float posX, float posY)
    {
        mScrollX = posX;
        mScrollY = posY;

        // Scroll values are pixels; the draw methods combine them with the tile offset.
        invalidate();
    }

    @Override
    public float getInternalScrollX()
    {
        return mScrollX;
    }

    @Override
    public float getInternalScrollY()
    {
        return mScrollY;
    }

    @Override
    public void setImage(final int drawableIdTopLeft, final int x, final int y, final int tilesX,
            final int tilesY, final boolean fullsize)
    {
        // Only the full-size mode is supported; any other call throws before anything is loaded.
        if(!fullsize)
        {
            throw new NotYetImplementedException();
        }

        // Decoding runs off the calling thread via GCD. The callback then registers the one bitmap
        // for every tile in the range and redraws, so the tiles appear only after the decode
        // finishes.
        GCD.submit("loading bg", () -> BitmapFactory.decodeResource(getResources(), drawableIdTopLeft))
                .addCallback(new PostFutureCallback<Bitmap>()
        {
            @Override
            protected void onCompleted(Bitmap v)
            {
                Rect rect = new Rect(0, 0, v.getWidth(), v.getHeight());

                // The range is half-open: x 0 with tilesX 3 fills columns 0, 1 and 2, all sharing
                // the same bitmap and source rect.
                for(int tileX = x; tileX < x + tilesX; tileX++)
                {
                    for(int tileY = y; tileY < y + tilesY; tileY++)
                    {
                        addTile(v, rect, tileX, tileY);
                    }
                }

                invalidate();
            }
        });
    }

    @Override
    public void setImage(Bitmap bmp, int x, int y, int tilesX, int tilesY, boolean fullsize)
    {
        if(!fullsize)
        {
            throw new NotYetImplementedException();
        }

        // Synchronous counterpart of the resource variant: the source rect covers the whole
        // bitmap, and every tile in the range is registered at once.
        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

        for(int tileX = x; tileX < x + tilesX; tileX++)
        {
            for(int tileY = y; tileY < y + tilesY; tileY++)
            {
                addTile(bmp, rect, tileX, tileY);
            }
        }

        invalidate();
    }

    /**
     * Creates a column map the first time tileX is used, then stores the tile under tileY and
     * returns it.
     */
    private Tile addTile(Bitmap bmp, Rect rect, int tileX, int tileY)
    {
        Tile tile = new Tile(bmp, rect, tileX, tileY);

        HashMap<Integer, Tile> tileX_Hash = mTiles.get(tileX);
        if(tileX_Hash == null)
        {
            tileX_Hash = new HashMap<Integer, Tile>();
            mTiles.put(tileX, tileX_Hash);
        }
        tileX_Hash.put(tileY, tile);

        return tile;
    }

    /**
     * Returns null when the column has no map; rows past the end fall back as handled below.
     */
    private Tile getTile(int x, int y)
    {
        HashMap<Integer, Tile> tileX = null;

        tileX = mTiles.get(x);
        if(tileX == null)
        {
            return null;
        }

        // wenn y hinter der Anzahl der Y-Einträge liegt ==> nehme den Tile mit Index size - 1 aus dem Y Hash
        if(y >= tileX.size() && tileX.size() > 0)
        {
            // With rows keyed 0, 1 and 2, a request for row 5 sees size 3 and returns the entry
            // keyed 2, so positions below the last stored row repeat it.
            return tileX.get(tileX.size() - 1);
        }

        return tileX.get(y);
    }

    @Override
    public void setSwitchType(SwitchType switchType, int centerOffX, int centerOffY, int rectWidth, int rectHeight)
    {
        throw new NotYetImplementedException();
    }

    @Override
    public void setSwitchType(SwitchType switchType)
    {
        mSwitchType = switchType;
    }

    @Override
    public void setScaleMode(ScaleType scaleType)
    {
        // FIT_OUTSIDE is the only accepted mode and needs no state, because getBackgroundRect
        // scales with fitOutside on every draw.
        if(scaleType != ScaleType.FIT_OUTSIDE)
        {
            throw new NotYetImplementedException();
        }
    }

    @Override
    public boolean setTileOffset(int x, int y)
    {
        // Returns true only when the offset changed; no redraw is requested here.
        if(mTileOffsetX != x || mTileOffsetY != y)
        {
            mTileOffsetX = x;
            mTileOffsetY = y;

            return true;
        }

        return false;
    }

    @Override
    public int getTileOffsetX()
    {
        return mTileOffsetX;
    }

    @Override
    public int getTileOffsetY()
    {
        return mTileOffsetY;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        switch(mSwitchType)
        {
            case MOVE:
                drawMove(canvas);
                break;
            case FADE:
                drawFade(canvas);
                break;
        }
    }

    private void drawFade(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();

        // Unlike drawMove, the canvas is not translated and xDir is false, so every tile lands on
        // the same centred spot and only alpha tells them apart.
        float pixelsX = mScrollX + mTileOffsetX * width;
        float pixelsY = mScrollY + mTileOffsetY * height;

        // The tile index is the integer part of the pixel position: width 1000, offset 0 and
        // scroll 250 give pixelsX 250 and column 0.
        int whichTileX = (int) (pixelsX / (float) width);
        int whichTileY = (int) (pixelsY / (float) height);

        // Tile Fix
        drawTile(canvas, whichTileX, whichTileY, mPaintFix, false);

        float pixelX = pixelsX % width;
        float pixelY = pixelsY % height;

        float nextTilePercentX = pixelX / (float) width;
        float nextTilePercentY = pixelY / (float) height;
        // den nächsten Tile rein faden, Summe der Anteile aus x und y
        int w = (int) ((nextTilePercentX + nextTilePercentY) * 255.0f);
        mPaint.setAlpha(w);

        // Neighbours are drawn only when the position lies strictly between tiles; at an exact
        // multiple of the view size only the base tile shows.
        if(pixelX > 0)
        {
            drawTile(canvas, whichTileX + 1, whichTileY, mPaint, false);
        }

        if(pixelY > 0)
        {
            drawTile(canvas, whichTileX, whichTileY + 1, mPaint, false);
        }
    }

    private void drawMove(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();

        float pixelsX = mScrollX + mTileOffsetX * width;
        float pixelsY = mScrollY + mTileOffsetY * height;

        int whichTileX = (int) (pixelsX / (float) width);
        int whichTileY = (int) (pixelsY / (float) height);

        // The translation by the whole pixel position, together with xDir placing each tile at its
        // index times the view size, makes tiles slide. For example, width 1000, offset 1 and
        // scroll 300 give pixelsX 1300; column 1 sits at 1000 and appears at -300, and column 2 is
        // drawn because pixelX is 300.
        canvas.translate(-pixelsX, -pixelsY);

        // Tile Fix
        drawTile(canvas, whichTileX, whichTileY, mPaint, true);

        float pixelX = pixelsX % width;
        float pixelY = pixelsY % height;

        if(pixelX > 0)
        {
            drawTile(canvas, whichTileX + 1, whichTileY, mPaint, true);
        }

        if(pixelY > 0)
        {
            drawTile(canvas, whichTileX, whichTileY + 1, mPaint, true);
        }
    }

    private void drawTile(Canvas canvas, int tileX, int tileY, Paint paint, boolean xDir)
    {
        // A position with no registered tile is skipped silently.
        Tile tile = getTile(tileX, tileY);
        if(tile == null)
        {
            return;
        }

        drawTile(canvas, tile, paint, xDir);
    }

    private void drawTile(Canvas canvas, Tile tile, Paint paint, boolean xDir)
    {
        // Fills mTmpRect with the centred destination and returns the bitmap-to-view scale used
        // for cropping below.
        float scale = getBackgroundRect(mTmpRect, tile, xDir);

        // rect den ich zeichne, kann sich geändert haben
        Rect rect = new Rect(tile.bmpRect);

        // diff is half the overflow of the scaled height: a scaled height of 2400 on an 1800-pixel
        // view gives 300. The source rect is a copy, so this crop leaves the tile's shared bmpRect
        // untouched.
        float diff = (mTmpRect.height() - getHeight()) / 2.0f;
        if(diff > 0)
        {

            // This branch runs when a customization is present and its check returns false; a null
            // customization falls to the second branch.
            if(mCustomization != null && !mCustomization.isCustKruidvat())
            {
                // kein Kruidvat: oben clippen
                
                rect.top = (int) (rect.top + scale * diff);
                // The source top moves down by scale times diff and the destination top by diff,
                // trimming the image from the top.
                mTmpRect.top += diff;
            }
            else
            {
                // Kruidvat: ziehmlich mittig clippen
                rect.top = (int) (rect.top + scale * diff / 2);
                // Here the source loses half of scale times diff at each end, while the
                // destination top still moves down by diff.
                rect.bottom = (int) (rect.bottom - scale * diff / 2); 
 
                
                mTmpRect.top += diff;
            }
        }

        canvas.drawBitmap(tile.bmp, rect, mTmpRect, paint);
    }

    public float getBackgroundRect(RectF out, Tile tile, boolean xDir)
    {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // The scaled bitmap, bmpWidth times scale wide, is centred on the view below.
        float scale = UtilMath.fitOutside(tile.bmp.getWidth(), tile.bmp.getHeight(), viewWidth, viewHeight);

        int bmpWidth = tile.bmp.getWidth();
        int bmpHeight = tile.bmp.getHeight();

        float left;
        float top;
        if(xDir)
        {
            // um die Tile-Position in X und Y verschieben
            left = viewWidth / 2 - bmpWidth * scale / 2 + tile.tilePosX * viewWidth;
            // viewWidth / 2 is integer division. With xDir the rect is shifted by its tile index
            // times the view size, matching drawMove's canvas translation.
            top = viewHeight / 2 - bmpHeight * scale / 2 + tile.tilePosY * viewHeight;
        }
        else
        {
            // darf 0,0 sein,
            // da für jeden diesen Bereich benötigt wird, jeweils mit eigenen Translate

            left = viewWidth / 2 - bmpWidth * scale / 2;
            // drawFade and getBackgroundRect() use this unshifted position, which is the same for
            // every tile.
            top = viewHeight / 2 - bmpHeight * scale / 2;
        }

        out.set(left, top, bmpWidth * scale + left, bmpHeight * scale + top);
        return scale;
    }

    @Override
    public RectF getBackgroundRect()
    {
        // Uses the same current-tile arithmetic as the draw methods. It returns an empty rect when
        // no tile is registered there, and otherwise the unshifted, uncropped destination rect.
        RectF out = new RectF();
        int width = getWidth();
        int height = getHeight();
        int whichTileX = (int) ((mScrollX + mTileOffsetX * width) / (float) width);
        int whichTileY = (int) ((mScrollY + mTileOffsetY * height) / (float) height);
        Tile tile = getTile(whichTileX, whichTileY);

        if(tile == null)
        {
            return out;
        }

        getBackgroundRect(out, tile, false);
        return out;
    }

    @Override
    public View getView()
    {
        return this;
    }

}
