package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.cewe.wdyppm.v1.EffectType;
import de.brilaro.property.Properties;

/**
 * Makes the filter settings an image effect is stored as in a photo area.
 */
public final class EffectsFactory {

	private EffectsFactory() {
	}

	/** Settings of the effect's filter, named by the effect (its filter id). */
	public static FilterSettings createEffectProperties(EffectType type) {
		final FilterSettings settings = Properties.create(FilterSettings.class);
		settings.filterId().set(type.getFilterId());
		return settings;
	}
}
