/*
 * A vertical list of photo sources that opens whatever view a tapped source provides. It also
 * contributes a hint menu and a settings menu to the host action bar. The adapter is built on a
 * background thread through ViewThreads, installed on the main thread, and then stored in
 * mAdapter, which withAdapter reads. The menus are added when the view is attached or given a
 * navigation. They are removed when the view is detached or when the enclosing file selection does
 * not own the action bar. The hint item is visible only for photobook-size article categories.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.adapter_tools.RecyclerViewAdapter;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.views.detail.DefaultHintOverlay;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.utils.AuthContextProvider;
import de.brilaro.cewe.applib.core.utils.SpacingItemDecoration;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.TriggerValue;
import de.brilaro.view_navigation.INavigatingContent;
import de.brilaro.view_navigation.INavigation;
import de.brilaro.view_navigation.NavigableFrame;

import kotlin.Unit;

import std.Function;

public class ViewAllPhotoSources extends RecyclerView implements INavigatingContent {
    /**
     * Set once the adapter has been created off the main thread. withAdapter reads it from here.
     */
    private TriggerValue<AllSourcesAdapter> mAdapter = new TriggerValue<>();
    private ViewThreads mThreads;
    /**
     * Parameters for the hint menu. Its item visibility is recomputed in updateMenu, and it is the
     * only menu state saved with the instance state.
     */
    private MenuManager.MenuParams mHintMenu;
    private MenuManager.MenuParams mMenu;
    private Dialog mSettingsDialog;

    public ViewAllPhotoSources(Context context) {
        super(context);
        init();
    }

    public ViewAllPhotoSources(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ViewAllPhotoSources(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ViewAllPhotoSources(Context context, AttributeSet attrs, int defStyleAttr, int style) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mThreads = new ViewThreads(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
        // Children may draw into the padding area instead of being clipped at it.
        setClipToPadding(false);
        // getDimension returns pixels as a float, and the cast truncates it, so 16.5 becomes 16.
        int margin = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
        SpacingItemDecoration margin1 = new SpacingItemDecoration(margin);
        addItemDecoration(margin1);



        mThreads.switchThread(() -> {
            AllSourcesAdapter adapter = new AllSourcesAdapter(getContext());
            // Click order: an alternative target view wins first, then the source's own view. Only
            // if both are null does the source start its own selection. That last step needs the
            // navigation to be a ViewNewFileSelection to supply the file selection; otherwise the
            // tap does nothing.
            adapter.setOnViewClicked((source, alternativeRf) -> {
                if (alternativeRf != null) {
                    getNavigation().forwardTo(alternativeRf);
                } else {

                    View f = source.getView(getContext());
                    if (f != null) {
                        getNavigation().forwardTo(f);
                    } else {
                        if (getNavigation() instanceof ViewNewFileSelection) {
                            ViewNewFileSelection ref = (ViewNewFileSelection) getNavigation();
                            source.startAlternativeSelection(getContext(), ref.getFileSelection(), getNavigation());
                        }
                    }
                }

            });
            // setAdapter changes the view, so it is handed to the main thread, while the adapter
            // itself was built on the worker thread.
            main.runNow(() -> {
                //Gut wenn mans vom main-Thread ändert!
                RecyclerViewAdapter<AllSourcesAdapter> wrapRvAdapter = new RecyclerViewAdapter<>(adapter);
                setAdapter(wrapRvAdapter);
            });
            mAdapter.set(adapter);
        });

        // Each tap on the hint item builds a new overlay through getHint and shows it.
        mHintMenu = new MenuManager.MenuParams(R.menu.hint_action).addMenuItemListener(R.id.hintAction, item -> {
            getHint().show();
            return true;
        });
        mMenu = new MenuManager.MenuParams(R.menu.settings_action).addMenuItemListener(R.id.action_config, item -> {
            // Kept in a field so the dialog can be dismissed when the view leaves the window.
            mSettingsDialog = SourceManager.showSettingsDialog(new AuthContextProvider(getContext()), null);
            return true;
        });
        // Closes any open settings dialog when this view is detached, so the dialog does not
        // outlive the list.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {

            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (mSettingsDialog != null) {
                    mSettingsDialog.dismiss_2();
                }
            }
        });
        // Runs again from setNavigation and onAttachedToWindow, because the navigation found
        // through the view tree can differ at those points.
        updateMenu();

    }

    /**
     * Runs the callback through switchThreadIgnoreInterrupt on a new ViewThreads bound to this
     * view, passing it the adapter from mAdapter.
     */
    public void withAdapter(Function<Unit, AllSourcesAdapter> asyncCb) {
        ViewThreads t = new ViewThreads(this);
        t.switchThreadIgnoreInterrupt(() -> {
            asyncCb.apply(mAdapter.get());
        });

    }

    /**
     * Not cached: every call asks NavigableFrame for this view's navigation.
     */
    public INavigation getNavigation() {
        return NavigableFrame.findNavigation(this);
    }

    @Override
    public void setNavigation(INavigation iNavigation) {
        // Only a ViewNewFileSelection gets the choose-source title. The argument is not stored,
        // because getNavigation looks the navigation up again.
        if(iNavigation instanceof ViewNewFileSelection) {
            ((ViewNewFileSelection) iNavigation).setRequestedTitle(getContext().getString(R.string.choose_source), true);
        }
        updateMenu();
    }

    protected DefaultHintOverlay getHint(){
        return new SourceSelectionHintOverlay(getContext());
    }

    /**
     * True only when the navigation is an IFileSelectionFrame whose info assistant has a non-null,
     * photobook-size category. Any missing link in that chain yields false.
     */
    private boolean hasHint(){
        boolean hint = false;
        INavigation nav = getNavigation();
        if(nav instanceof IFileSelectionFrame){
            InfoAssistent infos = ((IFileSelectionFrame) nav).getInfoAssistent();
            if(infos != null){
                ArticleCategory cat = infos.getCategory();
                if(cat != null){
                    hint = ArticleCategory.isPhotobookSizeCategory(cat);
                }
            }
        }
        return hint;
    }

    private void updateMenu(){
        // When the enclosing file selection does not own the action bar, both menus are removed
        // instead of updated, and no hint is shown.
        if (getNavigation() instanceof ViewNewFileSelection && !((ViewNewFileSelection) getNavigation()).ownsActionBar()) {
            MenuManager.removeMenu(getContext(), mHintMenu, mMenu);
            return;
        }
        // Visibility is set before the update, so the pushed hint parameters already carry it.
        mHintMenu.setItemVisibility(R.id.hintAction, hasHint());
        MenuManager.updateMenu(getContext(), mHintMenu);
        MenuManager.updateMenu(getContext(), mMenu);
        // Only while attached, and queued with post, so the first-time hint appears after this
        // call returns rather than during it.
        if(hasHint() && isAttachedToWindow()){
            post(() -> getHint().showIfNeverSeen());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateMenu();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The hint visibility stays in mHintMenu, ready for the next attach.
        MenuManager.removeMenu(getContext(), mHintMenu);
        MenuManager.removeMenu(getContext(), mMenu);
    }

    @Override
    public Parcelable onSaveInstanceState(){
        Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", super.onSaveInstanceState());
        // Only the hint menu's state is stored, in the same bundle that holds the superclass state
        // under "superstate".
        mHintMenu.store(bundle);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state){
        // Assumes the state is the Bundle built by onSaveInstanceState above.
        Bundle bundle = (Bundle)state;
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));
        mHintMenu.restore(bundle);
    }
}
