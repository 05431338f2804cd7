/*
 * Offers a clickable info for AreaHtml areas that mAreaHelper.hasErrors reports as having errors;
 * every other area gets an empty Optional. The info shows a broken-image icon, opens a message
 * dialog on click, is always visible and does not count as a warning.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;

import std.Optional;
import std.Result;
import std.concurrent.Task;
import std.datasource.DTO;

/** An {@link IAreaInfoProvider} which informs the user about broken emoji in text areas. */
public class AIP_Emoji_Error implements IAreaInfoProvider {

    private final Context mContext;
    private final AreaHelper mAreaHelper;

    public AIP_Emoji_Error(final Context context,
                           final AreaHelper areaHelper) {
        mAreaHelper = areaHelper;
        mContext = context;
    }

    @Override
    public Task<Optional<IAreaInfoProvider.IAreaInfo>> getInfo(final Area area) {
        // Both early exits return an already completed task holding an empty Optional, so callers
        // never wait here.
        if (!area.hasAbstraction(AreaHtml.class)) {
            // nothing
            return Task.create(Result.ok(Optional.none()));
        } else if (!mAreaHelper.hasErrors(area)) {
            // nothing
            return Task.create(Result.ok(Optional.none()));
        } else {
            return Task.create(Result.ok(Optional.some(new IAreaInfoProvider.IAreaInfo() {
                @Override
                public int getIcoResId() {
                    return R.drawable.ic_broken_image_white_36dp;
                }

                @Override
                public Task<Optional<DTO>> onClickInfo() {
                    final Task.SettableTask<Optional<DTO>> task = Task.SettableTask.create();
                    // The returned task stays pending until the dialog is dismissed, by button or
                    // otherwise, and then completes with an empty Optional.
                    Dlg.showMessage(mContext, R.string.pb_text_broken_emoji)
                            .setOnDismissListener((m, byButton) -> task.set(Result.ok(Optional.none())));
                    return task;
                }

                @Override
                public boolean isAlwaysVisible() {
                    // Returns true unconditionally, unlike AIP_Resolution, which returns false.
                    return true;
                }

                @Override
                public boolean isWarning() {
                    return false;
                }
            })));
        }
    }
}
