/*
 * Builds an image-only file picker once the permissions service is running, then adds the picker's
 * view to this frame. Because that build happens in a callback, mSetup marks the moment
 * mFilePicker exists. setSelection, withPicker and state restore queue their work with
 * mSetup.then. getSelection and ifPicker return a default until setup is done, and getFilePicker
 * waits on mSetup.await off the main thread. Selection changes reported by the picker are
 * forwarded to one optional Runnable.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ViewDirectory;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.filepicker.FilePickerBuilder;
import de.brilaro.android.filepicker.FilePickerSettings.Sorting;
import de.brilaro.android.filepicker.FilePickerSettings.VTF_ExperienceVert;
import de.brilaro.android.filepicker.FilePickerSettings.VTF_Scroll;
import de.brilaro.android.filepicker.FilePickerSettings.VTR_CenteredGrid;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.BmpInfoProvider_Err;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.AuthContextProvider;
import de.brilaro.cewe.applib.core.utils.ServiceContainerFragment;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

/**
 * This view uses the {@link ServicePermissions} from the {@link ServiceContainer} in order to initialize the filepicker
 * <p>
 * As of that initialization is done asynchronously, individual functions should only be accessed either with {@link #withPicker(WithPicker)}, {@link #ifPicker(Object, IfPicker)}
 * or {@link #getFilePicker()}. The closed world intensions are {@link #setSelection(Collection)} and {@link #getSelection()}
 */
public class ViewFilePickerExperience extends FrameLayout {
    /**
     * Signaled once initView has finished. Its executor hands queued callbacks to main.runNow.
     */
    protected TriggerCondition mSetup = new TriggerCondition(p -> main.runNow(p));
    /**
     * May be null. It is only passed to the builder; the rest of the class works through the
     * picker's own selection.
     */
    protected IFileSelection mSelection;
    protected IFilePicker mFilePicker;
    /**
     * A single listener; setting a new one replaces the previous one.
     */
    protected Runnable mOnSelectionChanged;

    public ViewFilePickerExperience(Context context) {
        this(context, null);
    }

    public ViewFilePickerExperience(Context context, AttributeSet attributeSet) {
        // Passes 0 for the style attribute and a null selection.
        this(context, attributeSet, 0, null);
    }

    public ViewFilePickerExperience(Context context, AttributeSet attributeSet, int theme, IFileSelection selection) {
        super(context, attributeSet, theme);
        mSelection = selection;

        // Runs once the container exports a running ServicePermissions. initView finishes before
        // signal, so queued work always sees a built picker.
        Services.runOnce(ServiceContainerFragment.fromContext(context),
                ServiceDSL.ifExport(ServicePermissions.class, ServiceContainer.ServiceStatus.Running),
                ServicePermissions.class, p -> {
                    initView(p);
                    mSetup.signal();
                });

    }

    private void initView(ServicePermissions servicePermissions) {
        AuthContextProvider acp = new AuthContextProvider(getContext());
        FilePickerBuilder builder = new FilePickerBuilder(acp, servicePermissions);
        builder.setSelectionStartMode(IFilePicker.SelectionStartMode.SINGLE_CLICK);
        builder.setViewTypeRoot(new VTR_CenteredGrid.Builder().create());
        builder.setFileSelection(mSelection);

        VTF_ExperienceVert.Builder files = new VTF_ExperienceVert.Builder();

        // Files are sorted newest first by last-modified time and scroll from the beginning.
        files.setSorting(Sorting.LastModifiedDescending);
        files.setScrollStartMode(VTF_Scroll.ScrollStartMode.Beginning);
        files.setViewGetterListener(new IDataSourceViewGetter.OnViewCreatedListener() {
            @Override
            public void onCreatedViewRegular(View view, int position, DTO val, boolean visibleFile) {

            }

            @Override
            public void onCreatedViewDirectory(View view, int position, DTO val, boolean visibleFile) {
                // Directory views get the default padding added on top only. Image views switch on
                // the selection checkbox style, and the other callbacks leave views as they are.
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.defaultPadding);
                ViewDirectory viewDirectory = (ViewDirectory) view;
                viewDirectory.setExtraPadding(0, padding, 0, 0);
            }

            @Override
            public void onCreatedViewImage(View view, int i, Optional optional, boolean b) {
                ((ViewImage2) view).setSelectionCheckboxStyle(true);
            }

            @Override
            public void onReusingViewImage(View view, int i, Optional optional, boolean b) {

            }

            @Override
            public void onCreatedViewVideo(View view, int i, DTO val, boolean b) {

            }

            @Override
            public void onCreatedViewLoadingPage(View view, boolean b) {

            }
        });
        builder.setViewTypeFiles(files.create());


        builder.addBitmapInfoProvider(new BmpInfoProvider_Err(acp));
        mFilePicker = builder.build();
        // Only files with an image mime type are shown.
        mFilePicker.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));

        mFilePicker.setLoadingDrawable(getContext().getResources().getDrawable(R.drawable.default_structured_background));
        mFilePicker.setLoadingTextColor(getContext().getResources().getColor(R.color.fg_80));
        mFilePicker.setLoadingAlpha(0.7f);

        // Listens on the picker's selection, not on mSelection directly. Selecting, deselecting
        // and deselecting all end in onSelectionChanged; prediction changes do not.
        mFilePicker.getSelection().registerListener(new IFileSelection.FileSelectionListener() {
            @Override
            public void onFilesSelected(IFileSelection iFileSelection, List<DTOContainer> list) {
                onSelectionChanged();
            }

            @Override
            public void onFilesDeselected(IFileSelection iFileSelection, List<DTOContainer> list) {
                onSelectionChanged();
            }

            @Override
            public void onAllFilesDeselected(IFileSelection iFileSelection, List<Id> list) {
                onSelectionChanged();
            }

            @Override
            public void onPredictionChanged(IFileSelection iFileSelection) {

            }
        });

        // Added last, once the picker is fully configured.
        addView(mFilePicker.getView());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle out = new Bundle();
        out.putParcelable("super", super.onSaveInstanceState());
        // Before setup there is no picker, so only the superclass state is saved and the fp key is
        // absent.
        if (!mSetup.isSignaled()) {
            // no need to save anything, we havent been setup
            return out;
        }

        Optional<IFilePicker.LocationSettings> locationSettings = mFilePicker.getLocationSettings();
        if (locationSettings.isPresent()) {
            // Stored under fp only when the picker reports a location.
            out.putBundle("fp", locationSettings.get().asBundle());
        }

        return out;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final Bundle in = (Bundle) state;
        super.onRestoreInstanceState(in.getParcelable("super"));

        // Restore can run before setup, so loading is deferred through mSetup. With no saved
        // location, load receives null.
        mSetup.then(() -> {
            Bundle fp = in.getBundle("fp");
            if (fp != null) {
                mFilePicker.load(new IFilePicker.LocationSettings(fp));
            } else {
                mFilePicker.load(null);
            }
        });


    }

    /**
     * Replaces the selection rather than extending it: a current {a, b} with ids {b, c} ends as
     * {b, c}. ids is copied only when the deferred call runs, so changes made to the collection
     * before then are included.
     */
    public void setSelection(Collection<Id> ids) {
        mSetup.then(() -> {
            mFilePicker.getSelection().deselectAll();
            mFilePicker.getSelection().select(new ArrayList(ids));
        });
    }

    public Collection<Id> getSelection() {
        // Returns an empty list before setup, even if a setSelection call is still pending.
        if (!mSetup.isSignaled()) {
            return new ArrayList<>();
        }

        return mFilePicker.getSelection().getSelectedFiles();
    }

    public void setOnSelectionChanged(Runnable cb) {
        mOnSelectionChanged = cb;
    }

    protected void onSelectionChanged() {
        // Read into a local once, so a concurrent setOnSelectionChanged(null) cannot clear it
        // between the check and the call.
        Runnable cb = mOnSelectionChanged;
        if (cb != null) {
            cb.run();
        }
    }


    /**
     * Must run off the main thread. It waits until setup completes and declares
     * InterruptedException for an interrupted wait.
     */
    public IFilePicker getFilePicker() throws InterruptedException {
        main.assertNotInMain();
        mSetup.await();
        return mFilePicker;
    }

    public void withPicker(WithPicker withPicker) {
        mSetup.then(() -> withPicker.withPicker(mFilePicker));
    }

    /**
     * Does not wait: before setup it returns defaultValue without calling cb.
     */
    public <T> T ifPicker(T defaultValue, IfPicker<T> cb) {
        if (mSetup.isSignaled()) {
            return cb.withPicker(mFilePicker);
        }
        return defaultValue;
    }

    /**
     * Callback for withPicker, run after setup.
     */
    public interface WithPicker {
        void withPicker(IFilePicker picker);
    }

    /**
     * Callback for ifPicker; its return value becomes the result of ifPicker.
     */
    public interface IfPicker<T> {
        T withPicker(IFilePicker picker);
    }

}
