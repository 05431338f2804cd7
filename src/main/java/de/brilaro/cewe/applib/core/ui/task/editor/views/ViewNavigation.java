/*
 * Navigation bar with a previous button at the bottom left, a next button at the bottom right and
 * a ViewNavPage dot row between them. Button clicks are passed to the ListenerNavBar, and
 * setGroupId is passed to the dot row. onMeasure sizes the buttons as fixed squares and gives the
 * dot row the width that remains, and onLayout then places all three children along the bottom
 * edge inside the padding. A touch listener set on this view sees every touch event before the
 * children do. The bar starts hidden (GONE) until show or setVisibility makes it visible.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.wdyppm.v1.GroupId;

public class ViewNavigation extends ViewGroup implements IViewNavigation {
    private ListenerNavBar mListener;
    private Button mBtnPrev;
    private Button mBtnNext;
    private ViewNavPage mViewNavPage;
    private int mBtnSize;
    private OnTouchListener mTouchListener;

    private boolean mRespectInLayout = true;
    private boolean mPageDotsVisible = true;


    public ViewNavigation(Context context, UIS_Editor.IProjectNavigation prjNav) {
        super(context);
        final int margin = UIProperties.GetPadding();
        setPadding(margin, margin, margin, margin);
        mBtnSize = UIProperties.dipToPix(40);

        mBtnPrev = new Button(context);
        mBtnPrev.setBackgroundResource(R.drawable.btn_prev);
        // The listener is looked up at click time, so setListener may be called after
        // construction. Clicks while no listener is set are ignored.
        mBtnPrev.setOnClickListener(view -> {
            if(mListener != null) {
                mListener.onPrev();
            }
        });
        addView(mBtnPrev);

        mBtnNext = new Button(context);
        mBtnNext.setBackgroundResource(R.drawable.btn_next);
        mBtnNext.setOnClickListener(view -> {
            if(mListener != null) {
                mListener.onNext();
            }
        });
        addView(mBtnNext);

        mViewNavPage = new ViewNavPage(context, prjNav);
        addView(mViewNavPage);

        setFocusableInTouchMode(false);

        // Starts GONE, so the bar takes no space in the layout until show() is called.
        setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mTouchListener != null) {
            // If the listener returns true, the event goes no further, so the buttons never see it
            // and do not react.
            if (mTouchListener.onTouch(this, ev)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Der Listener wird nicht an die Kind-Views weitergegeben, sondern in dispatchTouchEvent
     * fuer alle Events dieser View (auch die auf den Buttons) aufgerufen.
     * @param listener
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }


    public void setListener(ListenerNavBar listener) {
        mListener = listener;
    }

    @Override
    public RectF getViewRectOfNavElement(GroupId grpId) {
        return null;
    }

    @Override
    public void onGroupAdded(GroupId grpId) {

    }

    @Override
    public void onGroupRemoved(GroupId grpId) {

    }

    @Override
    public void setGroupId(GroupId grpId) {
        mViewNavPage.setGrpId(grpId);
    }

    public void updateAllGroupStates() {

    }

    public void updateGroupState(GroupId grpId) {

    }


    @Override
    public void setPreviewEngine(IGroupPreviewEngine engine) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        int left = getPaddingLeft();
        // The buttons are aligned to the bottom padding rather than the top. The extra height from
        // the top padding stays above them.
        int top = height - mBtnPrev.getMeasuredHeight() - getPaddingBottom();
        mBtnPrev.layout(left, top, left + mBtnPrev.getMeasuredWidth(), top + mBtnNext.getMeasuredHeight());

        left = width - getPaddingRight() - mBtnNext.getMeasuredWidth();
        mBtnNext.layout(left, top, left + mBtnNext.getMeasuredWidth(), top + mBtnNext.getMeasuredHeight());

        // The dot row starts one margin to the right of the previous button. Its width was already
        // reduced in onMeasure so it ends one margin before the next button.
        left = getPaddingLeft()  + mBtnPrev.getMeasuredWidth() + UIProperties.GetMargin();
        // The dot row is bottom-aligned like the buttons. Because it is only one dot tall, it
        // lines up with the lower edge of the buttons, not their centre.
        top = height - mViewNavPage.getMeasuredHeight() - getPaddingBottom();
        mViewNavPage.layout(left, top, left + mViewNavPage.getMeasuredWidth(), top + mViewNavPage.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);

        final int specBtn = MeasureSpec.makeMeasureSpec(mBtnSize, MeasureSpec.EXACTLY);
        mBtnPrev.measure(specBtn, specBtn);
        mBtnNext.measure(specBtn, specBtn);

        // The dot row gets the full width minus both paddings, both buttons and two margins.
        // Example with 400 px width, 8 px padding, 40 px buttons and 8 px margins: 400 - 8 - 40 -
        // 8 - 8 - 40 - 8 = 288 px.
        int specWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - mBtnPrev.getMeasuredWidth() - UIProperties.GetMargin() - UIProperties.GetMargin() - mBtnNext.getMeasuredWidth() - getPaddingRight(), MeasureSpec.EXACTLY);
        // The parent's height spec is passed through unchanged, but ViewNavPage ignores it and
        // uses its own dot height.
        mViewNavPage.measure(specWidth, heightMeasureSpec);

        // The total height is the padding plus the button height. The dot row is assumed to be no
        // taller than a button.
        setMeasuredDimension(width, getPaddingTop() + mBtnPrev.getMeasuredHeight() + getPaddingBottom());
    }

    @Override
    public int getSolidHeight() {
        // Counts only the padding and the dot row, not the taller buttons, so this is smaller than
        // the measured height.
        return getPaddingTop() + getPaddingBottom() + mViewNavPage.getSolidHeight();
    }

    @Override
    public void disableDnDMode() {

    }

    @Override
    public void enableDnDMode() {

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    public void setStartOfViewTools(int startY) {
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public View getView() { return this; }

    @Override
    public boolean getRespectInLayout() {
        return mRespectInLayout;
    }

    @Override
    public void setRespectInLayout(boolean respectInLayout) {
        mRespectInLayout = respectInLayout;
    }

    @Override
    public void setPageDotsVisible(boolean visible) {
        // GONE hides the dots, but onLayout still positions the dot row, so the buttons keep their
        // places.
        if(!visible) {
            mViewNavPage.setVisibility(GONE);
        } else {
            mViewNavPage.setVisibility(VISIBLE);
        }
    }

    @Override
    public void destroy() {

    }
}
