/*
 * Tracks whether a host view is visible on screen by polling getGlobalVisibleRect on the main
 * looper every checkInterval milliseconds while attached, calling onVisibilityChanged on each
 * change. The owner must forward its attach and detach callbacks. Detaching reports invisible once
 * and ends the polling.
 */
package de.brilaro.cewe.applib.core.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import de.brilaro.android.core.concurrent.main;

import java.lang.ref.WeakReference;

/**
 * Checks the global visibility of the host during the view is attached to the window.
 */
public class VisibilityChecker {


    /**
     * Held weakly so the checker does not keep the view alive; once it is cleared, checkVisibility
     * returns early and polling stops.
     */
    protected WeakReference<View> hostView;

    protected boolean visible;
    protected boolean attached;
    protected boolean updateVisibility = true;
    /**
     * Polling period in milliseconds, 50 unless one is given.
     */
    protected int checkInterval = 50;
    /**
     * Scratch rectangle for getGlobalVisibleRect; only the boolean result is used.
     */
    protected Rect trashRect = new Rect();

    public VisibilityChecker(int checkInterval,View hostView){
        this.checkInterval = checkInterval;
        this.hostView = new WeakReference<>(hostView);
    }
    public VisibilityChecker( View hostView){
        this.hostView = new WeakReference<>(hostView);
    }

    public boolean isUpdateVisibility() {
        return updateVisibility;
    }

    public void setUpdateVisibility(boolean updateVisibility) {
        this.updateVisibility = updateVisibility;
    }

    public void onAttachedToWindow(){
        attached = true;
        main.run(this::checkVisibility);
    }

    public void onDetachedFromWindow(){
        attached = false;
        checkVisibility();
    }

    public void onStartTemporaryDetach(){
        attached = false;
        checkVisibility();
    }

    public void onFinishTemporaryDetach(){
        attached = true;
        main.run(this::checkVisibility);

    }

    public boolean isVisible() {
        return visible;
    }

    public View getHost(){
        return hostView.get();
    }

    public boolean isViewAttached(){
        return attached;
    }

    protected void  onVisibilityChanged(boolean visible){

    }

    /**
     * Subclass hook: returning false skips the measurement for this round, while polling
     * continues.
     */
    protected boolean runVisibilityCheck(){
        return true;
    }

    protected void checkVisibility(){
        // With updates turned off, every call reports visible, even when it already was.
        if(updateVisibility){
            if(attached){
                if(runVisibilityCheck()){
                    View view = hostView.get();
                    if(view == null)return;
                    boolean newVisible = view.getGlobalVisibleRect(trashRect);
                    if(newVisible != visible){
                        visible = newVisible;
                        onVisibilityChanged(visible);
                    }
                }
                // poll again while attached
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(this::checkVisibility,checkInterval);
            }else if(visible){
                visible = false;
                onVisibilityChanged(false);
            }
        }else{
            visible = true;
            onVisibilityChanged(true);
        }
    }

    /**
     * Sets and reports visibility at once; the next poll overwrites it if the measured value
     * differs.
     */
    public void forceUpdateVisibility(boolean visible){
        this.visible = visible;
        onVisibilityChanged(visible);
    }
}
