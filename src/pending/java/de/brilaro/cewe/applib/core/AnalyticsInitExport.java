/*
 * Service export that, when called, runs the wrapped initializer's onAnalyticsInit and then
 * returns that same initializer as the exported value.
 */
package de.brilaro.cewe.applib.core;

import std.services.ServiceDSL;

public final class AnalyticsInitExport implements ServiceDSL.export {
    public final AbsApplicationCewe.MAnalyticsInit init;

    public AnalyticsInitExport(AbsApplicationCewe.MAnalyticsInit init) {
        this.init = init;
    }

    @Override
    public final Object call() {
        init.onAnalyticsInit();
        return init;
    }
}
