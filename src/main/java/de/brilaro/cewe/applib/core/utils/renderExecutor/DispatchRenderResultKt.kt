@file:JvmName("DispatchRenderResultKt")

package de.brilaro.cewe.applib.core.utils.renderExecutor

import android.view.View

import de.brilaro.cewe.grendelppm.PreviewWidget

/**
 * Requests the given KeyType and assigns the request to the View.
 * If you execute multiple requests while assigning them to the same View:
 * the last request will always receive the callback from the executor, if triggered.
 * Previously requested callbacks will never be triggered.
 * Thereby you can have multiple RenderExecutors for one View.
 *
 * @see [LRUExecutor.Dispatch.onValue]
 * @see [LRUExecutor.Dispatch.onError]
 *
 * @param key As long as there are no errors occured this value will be forwarded to the callback [onRenderResult]
 * @param onRenderResult is called when the renderresult could be retrieved without any errors occured
 */
fun <KeyType> LRURenderExecutor<KeyType, PreviewWidget.RenderResult>.requestRenderResultByView(
    view: View,
    key: KeyType,
    onRenderResult: (key: KeyType, result: PreviewWidget.RenderResult) -> Unit
) {
    // The dispatch is bound to the view, so a later request for the same view, from any executor,
    // supersedes this callback and it will not be called.
    requestByView(
        view,
        key,
        DispatchRenderResult(
            view.context,
            this,
            onRenderResult
        )
    )
}
