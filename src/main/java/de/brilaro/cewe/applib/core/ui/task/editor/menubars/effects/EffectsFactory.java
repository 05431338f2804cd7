package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;

import de.brilaro.athentech.perfectlyclear.PerfectlyClearDefault;
import de.brilaro.athentech.perfectlyclear.PerfectlyClearFixDark;
import de.brilaro.athentech.perfectlyclear.PerfectlyClearFixTint;
import de.brilaro.cewe.wdyppm.v1.EffectType;

/**
 * Makes the filter settings an image effect is stored as in a photo area.
 */
public final class EffectsFactory {

	private EffectsFactory() {
	}

	/** Settings of the effect's filter (of the type its filter is registered by), named by the effect (its filter id). */
	public static FilterSettings createEffectProperties(EffectType type) {
		final Class<? extends FilterSettings> c = type == EffectType.PerfectlyClearFixDark ? PerfectlyClearFixDark.Settings.class
				: type == EffectType.PerfectlyClearFixTint ? PerfectlyClearFixTint.Settings.class : PerfectlyClearDefault.Settings.class;
		final FilterSettings settings = ImageFilterFactory.modifiableTemplate(c);
		settings.filterId().set(type.getFilterId());
		return settings;
	}
}
