/*
 * Stands between the fulfillment processor and a frontend by registering a dynamic proxy of the
 * frontend service interface on the message bus. Each proxied call first runs any silent handler
 * registered under the method name and then delivers the call to the current frontend one event at
 * a time. While no frontend is set, the listed progress and notify messages are dropped and all
 * other calls wait. A frontend can ask during delivery for the same event to be delivered again.
 * close clears the silent handlers and interrupts the threads still delivering.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWMFulfillment;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.XTCIFulfillmentFrontendService;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;
import de.brilaro.core.mbus.MessageBusFactory;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import std.Procedure;

/**
 * The Fulfillment channel exchanged messages instantly, but the backend is not that fast in doing
 * such. To avoid the the frontend has to implement a state machine or blocks the webservice
 * we enqueue repetitive events and deliver them sequentially. This may not be optimal when the frontend
 * is already enqueues events but in our case (where we create the events) its ok.
 */
public class FulfillmentEventQueue implements Closeable
{
    /**
     * Method names that return null instead of waiting when no frontend is set.
     */
    static final         String[]                                  sNonQueuedMessages = new String[]{"onProgress",
            "notifyOrders", "notifyProducedArea", "notifyProduced"};
    /**
     * Handlers are weakly held, so a caller must keep its own strong reference or the handler may
     * silently stop firing.
     */
    private final Map<String, WeakReference<Procedure<Object[]>>>mSilentEventMap    = new HashMap<>();
    /**
     * Also serves as the monitor for wait and notifyAll between invoke and the setFrontend
     * methods.
     */
    private       AtomicReference<XTCIFulfillmentFrontendService>mCurrentFrontend  = new AtomicReference<>();
    /**
     * Threads currently delivering an event; copy-on-write lets close and repeatCurrentEvent
     * iterate while delivering threads add and remove entries.
     */
    private       List<ProcessingThread>                        mThreads           = new CopyOnWriteArrayList<>();
    private       XTCIFulfillmentProcessor                      mXTCIFulfillmentProcessor;
    private       XTCIFulfillmentFrontendService                mProxy;

    public FulfillmentEventQueue(XTCIFulfillmentProcessor fulfillmentProcessor,
                                 XTCIFulfillmentFrontendService currentFrontend)
    {
        mXTCIFulfillmentProcessor = fulfillmentProcessor;
        setFrontend(currentFrontend);

        mProxy = (XTCIFulfillmentFrontendService)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[]{XTCIFulfillmentFrontendService.class}, new InvocationHandler()
                        {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                            {
                                Log.d(getClass(), "Delegate method: " + method.getName());

								/*
                                 * invoke silent events
								 */
                                WeakReference<Procedure<Object[]>> weakReference;

                                synchronized (mSilentEventMap)
                                {
                                    // The handler is only looked up under the map lock and runs
                                    // outside it, before delivery. It runs even when the event is
                                    // later dropped for lack of a frontend.
                                    weakReference = mSilentEventMap.get(method.getName());
                                }
                                if (weakReference != null)
                                {
                                    Procedure<Object[]> silentProcedure = weakReference.get();
                                    if (silentProcedure != null)
                                    {
                                        silentProcedure.apply(args);
                                    }

                                }

                                // delegate method
                                synchronized (FulfillmentEventQueue.this)
                                {
                                    Object result = null;
                                    ProcessingThread processingThreadInfo = new
                                            ProcessingThread(Thread.currentThread());


                                    mThreads.add(processingThreadInfo);
                                    do
                                    {
                                        try
                                        {
                                            // The flag is reset before each attempt, so the event
                                            // is delivered again with the same arguments only if
                                            // the frontend calls repeatCurrentEvent(true) during
                                            // that attempt.
                                            processingThreadInfo.repeatEvent = false;
                                            result = FulfillmentEventQueue.this.invoke(method, args);
                                        }
                                        catch (Throwable t)
                                        {
                                            // The entry is removed before rethrowing so a failed
                                            // or interrupted delivery leaves no stale thread in
                                            // mThreads.
                                            mThreads.remove(processingThreadInfo);
                                            throw t;
                                        }
                                    }
                                    while (processingThreadInfo.repeatEvent);

                                    mThreads.remove(processingThreadInfo);
                                    return result;
                                }

                            }

                        });

        // The bus holds the proxy weakly, and the mProxy field keeps it alive as long as this
        // queue exists.
        MessageBusFactory.getStandardBus()
                .registerServiceWeakly(XTCIFulfillmentProcessor.MBUS_FULFILLMENT_FRONTEND_SERVICE,
                        XTCIFulfillmentFrontendService.class, mProxy);

    }

    public FulfillmentEventQueue(Context context, XTCIFulfillmentFrontendService frontendService)
    {
        this(UIController.getInstance(context).
                getCEWE().
                getModule(CWMFulfillment.class).getFulfillmentProcessor(), frontendService);
    }


    public FulfillmentEventQueue(Context context)
    {
        // With no frontend, queued events wait until setFrontend supplies one.
        this(context
                , null);
    }

    /**
     * registers or replaces a silent event handler. The weakly referenced handler is invoked with the same
     * parameters before the event is delegated to the frontend.
     */
    public void registerSilentEventHandler(String eventName, Procedure<Object[]> proc)
    {
        synchronized (mSilentEventMap)
        {
            mSilentEventMap.put(eventName, new WeakReference<Procedure<Object[]>>(proc));
        }
    }

    /**
     * When an event has been passed to the frontend, it can request to repeat the event (this implies the current processor(s)) has processed
     * the event, hence its processed.
     *
     * @param value true if repetitive, false if not
     */
    public synchronized void repeatCurrentEvent(boolean value)
    {
        // Only entries belonging to the calling thread are changed, so a call from a thread that
        // is not delivering an event has no effect.
        for (ProcessingThread t : mThreads)
        {
            if (t.thread == Thread.currentThread())
            {

                t.repeatEvent = value;
            }
        }
    }

    /**
     * repeatCurrentEvent(true) is called
     */
    public synchronized void repeatCurrentEvent()
    {
        repeatCurrentEvent(true);
    }


    Object invoke(Method method, Object[] args) throws InterruptedException
    {
        Log.d(getClass(), "invoking: " + method.toString());
        XTCIFulfillmentFrontendService frontendService;
        synchronized (mCurrentFrontend)
        {
            while (true)
            {
                frontendService = mCurrentFrontend.get();
                if (frontendService != null)
                {
                    break;
                }
                else if (Arrays.contains(sNonQueuedMessages, method.getName()))
                {
                    return null;
                }
                else
                {
                    // wait releases the mCurrentFrontend monitor, so setFrontend can run, and the
                    // loop checks again after every wake-up. An interrupt from close ends the wait
                    // with InterruptedException while the queue lock is still held.
                    mCurrentFrontend.wait();
                }

            }

        }

        // do when we are not synchronized anymore
        try
        {
            // The frontend is called outside the mCurrentFrontend lock, so setFrontend is not
            // blocked while the frontend processes the event. Both reflection failures are
            // wrapped, so the frontend's own exception ends up as the cause of the cause.
            return method.invoke(frontendService, args);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }

    }

    public XTCIFulfillmentProcessor getXTCIFulfillmentProcessor()
    {
        return mXTCIFulfillmentProcessor;
    }

    public boolean hasFrontend()
    {
        synchronized (mCurrentFrontend)
        {
            return mCurrentFrontend.get() != null;
        }


    }

    public void setFrontend(final XTCIFulfillmentFrontendService old, final XTCIFulfillmentFrontendService
            frontendService)
    {
        synchronized (mCurrentFrontend)
        {
            // The frontend is replaced only if it is still old. Example: old A while B is current
            // leaves B in place and wakes nobody.
            boolean result = mCurrentFrontend.compareAndSet(old, frontendService);
            if (result)
            {
                mCurrentFrontend.notifyAll();
            }
        }
    }

    public void setFrontend(XTCIFulfillmentFrontendService frontendService)
    {
        synchronized (mCurrentFrontend)
        {
            // Unconditional, and null is accepted, after which new queued events wait again.
            mCurrentFrontend.set(frontendService);
            mCurrentFrontend.notifyAll();
        }
    }

    @Override
    public void close()
    {
        synchronized (mSilentEventMap)
        {
            mSilentEventMap.clear();
        }
        for (ProcessingThread p : mThreads)
        {
            // A thread blocked waiting for a frontend leaves with InterruptedException, and the
            // proxy then removes its entry.
            p.thread.interrupt();
        }
    }

    /**
     * a thread currently delivering an event and whether that event shall be delivered again
     */
    static class ProcessingThread
    {
        /**
         * Written by the frontend through repeatCurrentEvent and read by the delivery loop, both
         * on the thread held in thread.
         */
        boolean repeatEvent;
        Thread  thread;

        public ProcessingThread(Thread thread)
        {
            repeatEvent=false;
            this.thread = thread;
        }
    }


}
