/*
 * Each proxy from getService looks its implementation up by name on every call, so an
 * implementation registered or replaced later is used by proxies made earlier. The map is guarded
 * by the bus's lock, but the calls themselves run outside it on the caller's thread. invoke and
 * defaultValue are shared with BroadcastingMessageBus.
 */
package de.brilaro.core.mbus;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Named services: an implementation registered under a name is reached through a proxy of its
 * interface. Implementations are held weakly; calls while none is registered do nothing and
 * return null (zero/false for primitives).
 */
public class MessageBus {
    private final Map<String, WeakReference<Object>> mServices = new HashMap<>();

    /**
     * Replaces any earlier implementation of the same name; only a weak reference is kept, so the
     * caller must hold the implementation for it to stay registered.
     */
    public synchronized <T> void registerServiceWeakly(String name, Class<T> type, T implementation) {
        mServices.put(name, new WeakReference<>(implementation));
    }

    private synchronized Object service(String name) {
        WeakReference<Object> ref = mServices.get(name);
        Object o = ref == null ? null : ref.get();
        // A collected referent drops its entry, so the next lookup finds no name at all.
        if (ref != null && o == null) {
            mServices.remove(name);
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(String name, Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Of the Object methods, equals is identity with the proxy, while hashCode and
            // toString run on the bus itself, not on the implementation.
            if (method.getDeclaringClass() == Object.class) {
                if (method.getName().equals("equals")) {
                    return proxy == args[0];
                }
                return method.invoke(this, args);
            }
            Object impl = service(name);
            if (impl == null) {
                return defaultValue(method.getReturnType());
            }
            return invoke(method, impl, args);
        });
    }

    static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the implementation's own exception, so the proxy caller sees it instead of
            // the reflective wrapper.
            throw e.getCause();
        }
    }

    static Object defaultValue(Class<?> type) {
        // A proxy handler must return a box of the exact primitive type, because null fails to
        // unbox and a wrong box fails to cast; the final 0 covers int.
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
