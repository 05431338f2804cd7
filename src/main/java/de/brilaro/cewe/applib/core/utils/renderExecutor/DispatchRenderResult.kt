/*
 * Passes a PreviewWidget render result to a callback, building on DispatchWithErrorHandling.
 * getErrorForHandling picks which error in the result the base class should handle, and onValue
 * calls onRenderResult only when the state is Finished.
 */
package de.brilaro.cewe.applib.core.utils.renderExecutor

import android.content.Context

import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.UtilAccess
import de.brilaro.cewe.grendelppm.PreviewWidget

internal class DispatchRenderResult<KeyType>(
    context: Context,
    renderExecutor: LRURenderExecutor<KeyType, PreviewWidget.RenderResult>,
    val onRenderResult: (key: KeyType, result: PreviewWidget.RenderResult) -> Unit
) : DispatchWithErrorHandling<KeyType, PreviewWidget.RenderResult>(context, renderExecutor) {
    override fun getErrorForHandling(value: PreviewWidget.RenderResult): Throwable? {
        return value
            .renderError
            ?.errors
            ?.firstOrNull {
                // File-not-found errors are skipped, so a result whose only errors are missing
                // files counts as error-free; with no renderError, no errors, or only such errors,
                // this returns null.
                !UtilAccess.isFileNotFoundError(it.second)
            }
            ?.second
    }

    override fun onValue(
        key: KeyType,
        value: PreviewWidget.RenderResult,
        state: ErrorHandlingState
    ) {
        // Any other state produces no callback.
        when (state) {
            ErrorHandlingState.Finished -> {
                onRenderResult(key, value)
            }
            else -> {}
        }
    }
}
