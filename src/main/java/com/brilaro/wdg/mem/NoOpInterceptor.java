package com.brilaro.wdg.mem;

/**
 * The memory interceptor that lets every allocation pass unobserved; one instance for all.
 */
public final class NoOpInterceptor {
    private static final NoOpInterceptor INSTANCE = new NoOpInterceptor();

    private NoOpInterceptor() {
    }

    public static NoOpInterceptor getInstance() {
        return INSTANCE;
    }
}
