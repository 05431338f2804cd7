package de.brilaro.cewe.applib.core.utils.renderExecutor

import android.content.Context
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.dsError.UtilDSError
import de.brilaro.lru_executor.LRUExecutor

/**
 * How a value that came with an error ended: recomputed without error (Finished), the user went
 * on without it (Skipped), or it failed for good (Failed).
 */
enum class ErrorHandlingState { Finished, Skipped, Failed }

/**
 * A dispatch whose values may carry an error: such an error is shown to the user (UtilDSError),
 * who may retry, which computes the value anew, until it comes without error or the user gives
 * up. Values without error are finished at once.
 */
abstract class DispatchWithErrorHandling<KeyType, ValueType>(
    val context: Context,
    val renderExecutor: LRURenderExecutor<KeyType, ValueType>
) : LRUExecutor.Dispatch<KeyType, ValueType> {

    /**
     * The error of the value the user has to know of, null when there is none.
     */
    abstract fun getErrorForHandling(value: ValueType): Throwable?

    abstract fun onValue(key: KeyType, value: ValueType, state: ErrorHandlingState)

    override fun onValue(key: KeyType, value: ValueType) {
        val error = getErrorForHandling(value) ?: return onValue(key, value, ErrorHandlingState.Finished)
        handle(key, value, error)
    }

    override fun onError(key: KeyType, error: Throwable) {
        handle(key, null, error)
    }

    private fun handle(key: KeyType, value: ValueType?, error: Throwable) {
        Forked.fork {
            var first = true
            val retried: ValueType? = try {
                UtilDSError.handleErrors(context, true, Interrupt.ExceptionalCallable<ValueType, Throwable> {
                    if (first) {
                        first = false
                        throw error
                    }
                    renderExecutor.invalidate(key)
                    val computed = renderExecutor.bindings.compute(key)
                    getErrorForHandling(computed)?.let { throw it }
                    computed
                })
            } catch (e: InterruptedException) {
                return@fork
            } catch (t: Throwable) {
                value?.let { onValue(key, it, ErrorHandlingState.Failed) }
                return@fork
            }
            when {
                retried != null -> onValue(key, retried, ErrorHandlingState.Finished)
                value != null -> onValue(key, value, ErrorHandlingState.Skipped)
            }
        }
    }
}
