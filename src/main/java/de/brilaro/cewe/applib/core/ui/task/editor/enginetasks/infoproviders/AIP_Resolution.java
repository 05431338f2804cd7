/*
 * Flags image areas whose resolution mAreaHelper.checkResQuality rates LOW with a warning icon and
 * a low-dpi message dialog; non-image areas and any other rating get an empty Optional. The info's
 * click task completes when the dialog is dismissed, and the info counts as a warning but is not
 * always visible.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;

import std.Optional;
import std.Result;
import std.concurrent.Task;
import std.datasource.DTO;

/**
 * An {@link IAreaInfoProvider} which gives the user a info when the image has a low dpi.
 */
public class AIP_Resolution implements IAreaInfoProvider {

    private final Context mContext;
    private final AreaHelper mAreaHelper;

    public AIP_Resolution(final Context context,
                          final AreaHelper areaHelper) {
        mAreaHelper = areaHelper;
        mContext = context;
    }

    @Override
    public Task<Optional<IAreaInfoProvider.IAreaInfo>> getInfo(final Area area) {
        // Non-image areas return a completed task with an empty Optional before any quality check.
        if (!area.hasAbstraction(AreaImage.class)) {
            // nothing
            return Task.create(Result.ok(Optional.none()));
        }

        AreaImage areaImg = area.getAbstraction(AreaImage.class);
        // Only LOW produces an info; any other ResQuality value falls through to the empty result
        // at the end.
        if (mAreaHelper.checkResQuality(areaImg) == AreaHelper.ResQuality.LOW) {
            return Task.create(Result.ok(Optional.some(new IAreaInfoProvider.IAreaInfo() {
                @Override
                public int getIcoResId() {
                    return R.drawable.ic_action_warning_light;
                }

                @Override
                public Task<Optional<DTO>> onClickInfo() {
                    final Task.SettableTask<Optional<DTO>> task = Task.SettableTask.create();
                    // The click task stays pending until the dialog is dismissed, then completes
                    // with an empty Optional and no DTO.
                    Dlg.showMessage(mContext, R.string.pb_text_image_low_dpi)
                            .setOnDismissListener((m, byButton) -> task.set(Result.ok(Optional.none())));
                    return task;
                }

                @Override
                public boolean isAlwaysVisible() {
                    return false;
                }

                @Override
                public boolean isWarning() {
                    // The only info among these providers that reports itself as a warning.
                    return true;
                }
            })));
        }

        // nothing
        return Task.create(Result.ok(Optional.none()));
    }
}
