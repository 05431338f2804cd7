/*
 * Holds one MessageBus and one BroadcastingMessageBus, created when the class loads, and returns
 * the same instances on every call, so all callers share them.
 */
package de.brilaro.core.mbus;

/**
 * The process-wide message buses.
 */
public final class MessageBusFactory {
    private static final MessageBus sStandardBus = new MessageBus();
    private static final BroadcastingMessageBus sBroadcastingBus = new BroadcastingMessageBus();

    private MessageBusFactory() {
    }

    public static MessageBus getStandardBus() {
        return sStandardBus;
    }

    public static BroadcastingMessageBus getStandardBroadcastingBus() {
        return sBroadcastingBus;
    }
}
