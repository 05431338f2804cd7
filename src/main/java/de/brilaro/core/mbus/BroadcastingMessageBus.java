package de.brilaro.core.mbus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Broadcasts calls of an interface on a channel: every call on the publisher proxy goes to all
 * receivers subscribed to that channel and interface, on the calling thread. Receivers are held
 * weakly, so a subscription ends by itself when its receiver is gone.
 */
public class BroadcastingMessageBus {
    private static class Subscription {
        final String channel;
        final Class<?> type;
        final WeakReference<Object> receiver;

        Subscription(String channel, Class<?> type, Object receiver) {
            this.channel = channel;
            this.type = type;
            this.receiver = new WeakReference<>(receiver);
        }
    }

    private final Map<Long, Subscription> mSubscriptions = new LinkedHashMap<>();
    private long mNextId = 1;

    /**
     * @return the handle for {@link #unsubscribe(long)}
     */
    public synchronized <T> long subscribeWeakly(String channel, Class<T> type, T receiver) {
        long id = mNextId++;
        mSubscriptions.put(id, new Subscription(channel, type, receiver));
        return id;
    }

    public synchronized void unsubscribe(long handle) {
        mSubscriptions.remove(handle);
    }

    private synchronized List<Object> receivers(String channel, Class<?> type) {
        List<Object> out = new ArrayList<>();
        for (Iterator<Subscription> it = mSubscriptions.values().iterator(); it.hasNext(); ) {
            Subscription s = it.next();
            Object r = s.receiver.get();
            if (r == null) {
                it.remove();
            } else if (s.channel.equals(channel) && s.type == type) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * A proxy whose calls reach every current receiver of the channel; the calls return nothing
     * (null, or zero/false for primitive results).
     */
    @SuppressWarnings("unchecked")
    public <T> T publish(String channel, Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                if (method.getName().equals("equals")) {
                    return proxy == args[0];
                }
                return method.invoke(this, args);
            }
            for (Object r : receivers(channel, type)) {
                MessageBus.invoke(method, r, args);
            }
            return MessageBus.defaultValue(method.getReturnType());
        });
    }
}
