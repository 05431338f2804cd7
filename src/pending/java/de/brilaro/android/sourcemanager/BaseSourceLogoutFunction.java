/*
 * Hands a logout result to the source's onLogoutResult and returns the same object unchanged.
 * Input must be a Result.
 */
package de.brilaro.android.sourcemanager;

import std.Function;
import std.Result;

public final class BaseSourceLogoutFunction implements Function {

    public final BaseSource mSrc;

    public BaseSourceLogoutFunction(BaseSource src) {
        this.mSrc = src;
    }

    @Override
    public final Object apply(Object res) {
        Result result = (Result) res;
        mSrc.onLogoutResult(result);
        return result;
    }
}
