/*
 * A stateless Function that casts its argument to Result, hands it to the static
 * ViewProjectsWithoutTabs._lambda$selectOnlineProjects$4, and returns the same object.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import std.Function;
import std.Result;

public final /* synthetic */ class _$$Lambda$ViewProjectsWithoutTabs$ntuSFNbevGZya3ohuYtUqatXUG4 implements Function {
    /**
     * The class holds no state and its constructor is private, so this one shared instance serves
     * every caller.
     */
    public static final /* synthetic */ _$$Lambda$ViewProjectsWithoutTabs$ntuSFNbevGZya3ohuYtUqatXUG4 INSTANCE = new _$$Lambda$ViewProjectsWithoutTabs$ntuSFNbevGZya3ohuYtUqatXUG4();

    private /* synthetic */ _$$Lambda$ViewProjectsWithoutTabs$ntuSFNbevGZya3ohuYtUqatXUG4() {
    }

    public final Object apply(Object obj) {
        Result result = (Result) obj;
        ViewProjectsWithoutTabs._lambda$selectOnlineProjects$4(result);
        return result;
    }
}
