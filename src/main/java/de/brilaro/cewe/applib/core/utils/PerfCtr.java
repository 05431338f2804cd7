package de.brilaro.cewe.applib.core.utils;

import org.slf4j.LoggerFactory;

/**
 * Measures the time of a piece of work: startMeasure gives a start mark, stopMeasure logs the time
 * since that mark.
 */
public class PerfCtr {

    public static long startMeasure() {
        return System.nanoTime();
    }

    public static void stopMeasure(String what, long start) {
        long millis = (System.nanoTime() - start) / 1_000_000L;
        LoggerFactory.getLogger(PerfCtr.class).debug("{} took {} ms", what, millis);
    }
}
