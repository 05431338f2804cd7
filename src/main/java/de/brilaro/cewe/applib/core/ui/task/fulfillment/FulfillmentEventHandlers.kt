package de.brilaro.cewe.applib.core.ui.task.fulfillment

import de.brilaro.core.log.Log
import de.brilaro.cewe.cart.XTCIFulfillmentFrontendService
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor
import kotlin.reflect.KCallable
import std.Procedure

class FulfillmentEventHandlers(private val eventQueue: FulfillmentEventQueue) {
    /**
     * Holds a strong reference to every registered procedure for as long as this object lives;
     * nothing ever removes an entry.
     */
    private val handlerReferences = mutableListOf<Any>()

    private fun addMethodCallListener(method: KCallable<*>, handler: (Array<Any>) -> Unit) {
        val procedure =
            Procedure { args: Array<Any> ->
                Log.d(FulfillmentEventHandlers::class.java, "Received Fulfillment Event: ${method.name}")
                handler(args)
            }

        handlerReferences.add(procedure)
        // The event is matched by the method's name alone, and each setter call adds another
        // procedure here and to the list.
        eventQueue.registerSilentEventHandler(method.name, procedure)
    }

    fun hasFrontend() = eventQueue.hasFrontend()

    fun setOnProgressListener(onProgress: (progress: XTCIFulfillmentProcessor.FulfillmentProgress) -> Unit) {
        addMethodCallListener(XTCIFulfillmentFrontendService::onProgress) {
            // The first argument must be a FulfillmentProgress; an empty array or another type
            // throws here.
            onProgress(it.first() as XTCIFulfillmentProcessor.FulfillmentProgress)
        }
    }

    fun setOnAwaitPaymentListener(onAwaitPayment: () -> Unit) {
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
            // Same rule: the first argument must be a Throwable.
            onAwaitRetryAgain(it.first() as Throwable)
        }
    }
}
