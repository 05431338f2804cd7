/*
 * Stateless singleton Function1 that passes its argument as a Boolean to a static UIS_Editor
 * method and returns that argument unchanged.
 */
package de.brilaro.cewe.applib.core.ui.task.editor;

import kotlin.jvm.functions.Function1;

public final class GroupStateForUserAreas42 implements Function1 {
    public static final GroupStateForUserAreas42 INSTANCE = new GroupStateForUserAreas42();

    private GroupStateForUserAreas42() {}

    @Override
    public final Object invoke(Object needsFabMargin) {
        // A non-Boolean argument fails this cast before the call.
        UIS_Editor._lambda$getGroupStateForUserAreas$42((Boolean) needsFabMargin);
        return needsFabMargin;
    }
}
