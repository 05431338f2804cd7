package de.brilaro.cewe.applib.core.analytics.actions;

import de.brilaro.cewe.wdyppm.v1.EffectType;

/**
 * Image effects applied in the editor, one per {@link EffectType}.
 */
public enum EffectAction {
    PERFECTLY_CLEAR_DEFAULT(EffectType.PerfectlyClearDefault),
    PERFECTLY_CLEAR_FIX_DARK(EffectType.PerfectlyClearFixDark),
    PERFECTLY_CLEAR_FIX_TINT(EffectType.PerfectlyClearFixTint);

    private final EffectType mType;

    EffectAction(EffectType type) {
        mType = type;
    }

    /**
     * @return the action of the given effect, null for an effect without one
     */
    public static EffectAction getByType(EffectType type) {
        for (EffectAction action : values()) {
            if (action.mType == type) {
                return action;
            }
        }
        return null;
    }
}
