package de.brilaro.android.sourcemanager;

import std.Function;
import std.Result;

/**
 * Forwards the result of an online check to the source and passes it on unchanged.
 */
public final class BaseSourceIsOnlineFunction implements std.Function {

    public final BaseSource mSource;


    public BaseSourceIsOnlineFunction(BaseSource src) {
        mSource = src;

    }

    /**
     * The argument must be a Result; otherwise the cast throws before the source is notified.
     */
    @Override
    public final Object apply(Object res) {
        Result result = (Result) res;
        mSource.onIsOnlineResult(result);
        return result;
    }

}
