package de.brilaro.cewe.applib.core.analytics.actions;

import de.brilaro.cewe.wdyppm.v1.EffectType;

/**
 * Image effects applied in the editor, one per effect type.
 */
public enum EffectAction {
    PerfectlyClearDefault(EffectType.PerfectlyClearDefault),
    PerfectlyClearFixDark(EffectType.PerfectlyClearFixDark),
    PerfectlyClearFixTint(EffectType.PerfectlyClearFixTint);

    private final EffectType mType;

    EffectAction(EffectType type) {
        mType = type;
    }

    /**
     * The action of the effect type, null for an effect that is not tracked.
     */
    public static EffectAction getByType(EffectType type) {
        for (EffectAction a : values()) {
            if (a.mType == type) {
                return a;
            }
        }
        return null;
    }
}
