/*
 * Turns fulfillment frontend-service events into plain Kotlin callbacks. Each setter wraps its
 * callback in a logging Procedure that unpacks the event arguments. It then registers that
 * Procedure with the shared FulfillmentEventQueue under the name of the matching
 * XTCIFulfillmentFrontendService method. Setters may be called in any order, and calling one again
 * replaces the procedure held for that name.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment

import de.brilaro.core.log.Log
import de.brilaro.cewe.cart.XTCIFulfillmentFrontendService
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor
import kotlin.reflect.KCallable
import std.Procedure

class FulfillmentEventHandlers(private val eventQueue: FulfillmentEventQueue) {
    /**
     * Holds a strong reference to the latest registered procedure for each event name;
     * a replaced procedure is removed.
     */
    private val handlerReferences = mutableListOf<Any>()

    private fun addMethodCallListener(method: KCallable<*>, handler: (Array<Any>) -> Unit) {
        // The procedure logs the event name before calling the handler, so every delivered event
        // appears in the debug log even if the handler throws.
        val procedure =
            Procedure { args: Array<Any> ->
                Log.d(FulfillmentEventHandlers::class.java, "Received Fulfillment Event: ${method.name}")
                handler(args)
            }

        handlerReferences.removeAll { it is Pair<*, *> && it.first == method.name }
        handlerReferences.add(method.name to procedure)
        // The event is matched by the method's name alone, and each setter call adds another
        // procedure here; the list keeps only the latest one per name.
        eventQueue.registerSilentEventHandler(method.name, procedure)
    }

    /**
     * Only forwards to the queue; nothing in this class tracks whether a frontend is attached.
     */
    fun hasFrontend() = eventQueue.hasFrontend()

    fun setOnProgressListener(onProgress: (progress: XTCIFulfillmentProcessor.FulfillmentProgress) -> Unit) {
        addMethodCallListener(XTCIFulfillmentFrontendService::onProgress) {
            // first() throws on an empty argument array, and a value of another type fails the
            // cast; either error is raised inside the procedure.
            onProgress(it.first() as XTCIFulfillmentProcessor.FulfillmentProgress)
        }
    }

    fun setOnAwaitPaymentListener(onAwaitPayment: () -> Unit) {
        // Any arguments of executeFormbasedPayment are dropped; the callback only learns that
        // payment is awaited.
        addMethodCallListener(XTCIFulfillmentFrontendService::executeFormbasedPayment) {
            onAwaitPayment()
        }
    }

    fun setOnPurchaseCompleteListener(onPurchaseComplete: () -> Unit) {
        addMethodCallListener(XTCIFulfillmentFrontendService::onPurchaseComplete) {
            onPurchaseComplete()
        }
    }

    fun setOnPurchaseCanceledListener(onPurchaseCanceled: () -> Unit) {
        addMethodCallListener(XTCIFulfillmentFrontendService::onPurchaseCanceled) {
            onPurchaseCanceled()
        }
    }

    fun setOnAwaitDisableDuplicateCheck(onAwaitDisableDuplicateCheck: () -> Unit) {
        addMethodCallListener(XTCIFulfillmentFrontendService::disableDuplicateCheck) {
            onAwaitDisableDuplicateCheck()
        }
    }

    fun setOnAwaitRetryAgain(onAwaitRetryAgain: (retryException: Throwable) -> Unit) {
        addMethodCallListener(XTCIFulfillmentFrontendService::retryAgain) {
            // Only the first argument is passed on, cast to Throwable, so a non-Throwable value
            // makes the cast fail.
            onAwaitRetryAgain(it.first() as Throwable)
        }
    }
}
