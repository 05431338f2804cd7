package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Simple events might be easily created based on proxies and help to decouple implementations.
 * A proxy implementing an event interface is created, which forwards each call of a void method
 * to all registered, weakly referenced listeners.
 * See the following example:
 * <pre>
 *   public class HelloWorldCtrl
 *   {
 *       // declare a public event
 *       public interface Listener {
 *           public void onHelloWorld(String name);
 *       }
 *       public Listener listener;
 *
 *       public HelloWorldCtrl(Listener listener) {
 *       	this.listener = listener;
 *       }
 *
 *       void test() {
 *          listener.onHelloWorld("foo");
 *       }
 *   }
 *  </pre>
 * we will write:
 * <pre>
 *  HelloWorldCtrl.Listener listener = SimpleEvent.create(HelloWorldCtrl.Listener.class);
 *  HelloWorldCtrl ctrl = new HelloWorldCtrl(listener);
 *
 *  //register an event listener, may be called multiple times; the listener must be strongly
 *  //referenced elsewhere, because only a weak reference is kept
 *  SimpleEvent.register(listener, new WeakReference<HelloWorldCtrl.Listener>(myListener));
 *
 *  //perform an event
 *  ctrl.test();
 *  </pre>
 *
 * Only interface types can be created.
 */
public class SimpleEvent
{
    /**
     * Helper interface to hold the add/remove methods as well
     *
     * @param <T>
     */
    private interface Manager<T>
    {
        /**
         * The proxy also implements this interface, so the static register and unregister can cast
         * the event object to it.
         */
        public void register(WeakReference<T> wr);

        public void unregister(T o);

        public Object invoke(Method method, Object[] args);
    }

    private static class ManagerImpl<T> implements Manager<T>
    {
        Class eventClass;

        /**
         * register and unregister assign a new array under the lock. invoke reads the field once
         * per call and takes no lock.
         */
        private WeakReference<T>[] listeners = new WeakReference[0];

        boolean logging = true;

        public ManagerImpl(Class eventClass, boolean logging)
        {
            this.eventClass = eventClass;
            this.logging = logging;
        }

        static String stringifyMethodCall(Object source, Method method, Object[] args)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(source).append(".").append(method.getName()).append("(");
            boolean first = true;
            if (args != null)
            {
                for (Object o : args)
                {
                    if (!first)
                    {
                        sb.append(",");
                    }
                    first = false;
                    sb.append(o);
                }
            }
            sb.append(")");
            return sb.toString();
        }

        public String toString()
        {
            return eventClass.getName();
        }

        public Object invoke(Method method, Object[] vars)
        {
            // Event methods with a return value are not broadcast to listeners.
            if (method.getReturnType() != void.class)
            {
                try
                {
                    return method.invoke(this, vars);
                } catch (Throwable e)
                {
                    throw new RuntimeException(e);
                }
            } else
            {
                // Listeners are called in registration order, and cleared references are skipped.
                // An exception from one listener stops delivery to the rest.
                for (WeakReference<T> ref : listeners)
                {
                    T o = ref.get();
                    if (o != null)
                    {
                        try
                        {
                            if (logging)
                            {
                                Log.d(SimpleEvent.class,
                                        String.format("Invoking %s.%s(...)", o.toString(),
                                                method.getName()));
                            }
                            method.invoke(o, vars);
                        } catch (InvocationTargetException ite)
                        {
                            String message = null;
                            if (logging)
                            {
                                message = stringifyMethodCall(o, method, vars);
                                Log.e(getClass(), message, ite);
                            }
                            // With logging off the message is null, and only the listener's cause
                            // is kept.
                            throw new RuntimeException(message, ite.getCause());
                        } catch (IllegalAccessException e)
                        {
                            // execution is restricted on interfaces, so the method is
                            // always public accessible
                            throw new RuntimeException(e);
                        }
                    }
                }
                return null;
            }
        }

        public synchronized void register(WeakReference<T> o)
        {
            // Registering an instance again replaces its old reference and moves it to the end.
            // Cleared references are purged on every register and unregister.
            final T elem = o.get();
            listeners = Arrays.cow(listeners, from ->
            {
                // remove up-to-date or garbage references
                for (int i = from.size() - 1; i >= 0; i--)
                {
                    T elem3 = from.get(i).get();
                    if (elem3 == null || elem == elem3)
                    {
                        from.remove(i);
                    }
                }
                from.add(o);
            });
        }

        /**
         * Matching is by identity (==), not equals().
         */
        public synchronized void unregister(T elem)
        {
            listeners = Arrays.cow(listeners, from ->
            {
                // remove up-to-date or garbage references
                for (int i = from.size() - 1; i >= 0; i--)
                {
                    T elem3 = from.get(i).get();
                    if (elem3 == null || elem == elem3)
                    {
                        from.remove(i);
                    }
                }
            });
        }
    }

    /**
     * Registers a weakly referenced listener
     * 
     * @param <T>
     * @param event
     * @param listener
     */
    public static <T> void register(T event, WeakReference<T> listener)
    {
        // event must be a proxy returned by create(), otherwise the cast throws
        // ClassCastException.
        @SuppressWarnings("unchecked")
        Manager<T> man = (Manager<T>) Manager.class.cast(event);
        man.register(listener);
    }

    /**
     * Unregisters a listener
     * 
     * @param <T>
     * @param event
     * @param listener
     */
    @SuppressWarnings("unchecked")
    public static <T> void unregister(T event, T listener)
    {
        Manager<T> man = (Manager<T>) Manager.class.cast(event);
        man.unregister(listener);
    }

    /**
     * Creates a proxy implementation which implements the given interface in the given type. Do not forget
     * to call {@link #register(Object, WeakReference)} to actually set some callbacks. The default logging flag is true.
     * @param type
     * @param <T>
     * @return
     */
    public static <T> T create(Class<T> type)
    {
        return create(type, true);
    }

    /**
     * Creates a proxy implementation which implements the given interface in the given type. Do not forget
     * to call {@link #register(Object, WeakReference)} to actually set some callbacks.
     * @param type
     * @param logging
     * @param <T>
     * @return
     */
    public static <T> T create(Class<T> type, boolean logging)
    {
        return createProxy(type, logging);
    }

    /**
     * Creates the actual event
     * 
     * @param <T>
     * @param eventClass
     * @return
     */
    private static <T> T createProxy(final Class<T> eventClass, final boolean logging)

    {
        Object proxy = Proxy.newProxyInstance(SimpleEvent.class.getClassLoader(),
                new Class[] { eventClass, Manager.class },
                new InvocationHandler()
                {
                    Manager<T> manager;
                    {
                        // Each proxy has its own manager, so listeners registered on one proxy are
                        // not called by another proxy of the same interface.
                        manager = new ManagerImpl<>(eventClass,logging);
                    }

                    public Object invoke(Object proxy, Method method, Object[] vars)
                            throws Throwable
                    {
                        // Methods declared by eventClass or its superinterfaces are broadcast.
                        // Methods from Object or from Manager are invoked on the
                        // manager, so toString() yields the interface name.
                        if(method.getDeclaringClass() == Object.class || method.getDeclaringClass() == Manager.class) {
                            return method.invoke(manager,vars);
                        }

                        return manager.invoke(method, vars);
                    }
                });
        return eventClass.cast(proxy);
    }
}
