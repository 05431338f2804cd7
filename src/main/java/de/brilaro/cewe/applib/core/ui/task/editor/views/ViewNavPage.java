/*
 * Draws a row of page dots, one per group reported by the project navigation, with the active
 * group in white and the others in light grey. setGrpId reads the group count, the active index
 * and the cover index from the navigation and then redraws. setDotCount reads the measured width,
 * so onSizeChanged runs it again once the real width is known. The cover group, if there is one,
 * is drawn as a square instead of a circle, and the view is always measured as tall as one dot.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class ViewNavPage extends View {
    private final int mMaxDotDistance;
    private final UIS_Editor.IProjectNavigation mPrjNav;
    private Paint mPaintPageDot;
    private Paint mPaintPageDotActive;
    private int mDotRadius;
    private int mDotCount;
    private int mDotActive;
    private int mDotCover;
    private float mWidth;
    private float mDotDistance;

    public ViewNavPage(Context context, UIS_Editor.IProjectNavigation prjNav){
        super(context);

        setWillNotDraw(false);

        mPrjNav = prjNav;


        mPaintPageDot = new Paint();
        mPaintPageDot.setColor(0xFFC0C0C0);
        mPaintPageDotActive = new Paint();
        mPaintPageDotActive.setColor(0xFFFFFFFF);
        mDotRadius = UIProperties.dipToPix(5);
        mMaxDotDistance = UIProperties.dipToPix(30);


        mDotCount = 0;
    }

    private void setDotCount(int cnt) {
        mDotCount = cnt;
        // Spacing is the free width (the width minus one dot diameter) divided by the dot count,
        // capped at the maximum distance. mWidth is the span the row really needs, which onDraw
        // centres.
        mDotDistance = Math.min(mMaxDotDistance, (float)(getMeasuredWidth() - 2*mDotRadius)/(float)mDotCount);
        mWidth = mDotDistance * mDotCount + 2*mDotRadius;
    }

    public void setGrpId(GroupId grpId) {
        setDotCount(mPrjNav.getGroupCount());
        mDotActive = getGrpIndex(grpId);
        mDotCover = -1; // Default: kein Dot ist ein Rechteck
        final GroupId grpIdCover = mPrjNav.getGroupIdCover();
        if(grpIdCover != null) {
            mDotCover = getGrpIndex(grpIdCover);
        }

        invalidate();
    }

    /**
     * Compares by reference identity, not equals. A null id, a null list or an id that is not
     * found all give index 0, so the first dot is marked in those cases.
     */
    private int getGrpIndex(GroupId grpId) {
        if(grpId == null) return 0;

        final List<GroupId> grouIds = mPrjNav.getGroupIdsOrdered();
        if(grouIds != null) {
            for(int i=0; i < grouIds.size(); i++) {
                if(grouIds.get(i) == grpId) {
                    return i;
                }
            }
        }

        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres the row and puts each dot in the middle of its slot. Example with 300 px width,
        // 10 px radius, 4 dots and 60 px spacing: mWidth is 260, and startPos is 150 - 130 + 10 +
        // 30 = 60, which gives dots at 60, 120, 180 and 240.
        final float startPos = getMeasuredWidth()/2 - mWidth/2 + mDotRadius + mDotDistance/2;
        float dotX = startPos;
        final float dotY = mDotRadius;

        for(int i=0; i < mDotCount;i++) {
            if(mDotCover == i) {
                // Cover Group als Rechteck
                canvas.drawRect(dotX - mDotRadius, dotY - mDotRadius, dotX + mDotRadius, dotY + mDotRadius,
                        i == mDotActive ? mPaintPageDotActive : mPaintPageDot);
            } else {
                canvas.drawCircle(dotX, dotY, mDotRadius, i == mDotActive ? mPaintPageDotActive : mPaintPageDot);
            }
            dotX += mDotDistance;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored, so the view is always exactly one dot diameter tall.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 2*mDotRadius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setDotCount(mPrjNav.getGroupCount());
    }

    public int getSolidHeight() {
        return 2*mDotRadius;
    }
}
