/*
 * Adapts a call on a ViewCmpLogin to the Function interface. apply casts its argument to Result,
 * passes the captured IBinder and that result to _lambda$login$6$ViewCmpLogin, and returns the
 * same result object.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.os.IBinder;

import std.Function;
import std.Result;

public final /* synthetic */ class _$$Lambda$ViewCmpLogin$oMY2wr9b__Pw4MozWcoXRoaaKSE implements Function {
    /**
     * Both captured values are fixed at construction and reused on every apply call.
     */
    public final /* synthetic */ ViewCmpLogin login;
    public final /* synthetic */ IBinder binder;

    public /* synthetic */ _$$Lambda$ViewCmpLogin$oMY2wr9b__Pw4MozWcoXRoaaKSE(ViewCmpLogin viewCmpLogin, IBinder iBinder) {
        this.login = viewCmpLogin;
        this.binder = iBinder;
    }

    public final Object apply(Object obj) {
        ViewCmpLogin viewCmpLogin = this.login;
        IBinder iBinder = this.binder;
        Result result = (Result) obj;
        viewCmpLogin._lambda$login$6$ViewCmpLogin(iBinder, result);
        return result;
    }
}
