package de.brilaro.cewe.grendelppm.context.bindings

/**
 * How far a resource of the scene has loaded.
 */
sealed class LoadingState {
    object Loading : LoadingState()
    object Success : LoadingState()
    class Error(val error: Throwable) : LoadingState()

    /**
     * The last load failed, an earlier result is still shown.
     */
    class ErrorButAvailable(val error: Throwable) : LoadingState()
}
