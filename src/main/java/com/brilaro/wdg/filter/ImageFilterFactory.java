package com.brilaro.wdg.filter;

import de.brilaro.property.Properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered filters, by their settings type.
 */
public final class ImageFilterFactory {
    private static final Map<Class<?>, ImageFilter<?>> sFilters = new ConcurrentHashMap<>();

    private ImageFilterFactory() {
    }

    /**
     * Registers (or replaces) the filter of the class's settings type; the class needs a public
     * no-argument constructor.
     */
    public static void register(Class<? extends ImageFilter<?>> filterClass) {
        try {
            ImageFilter<?> filter = filterClass.getDeclaredConstructor().newInstance();
            sFilters.put(filter.getSettingsType(), filter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + filterClass, e);
        }
    }

    /**
     * New, empty settings of the type, to be filled in.
     */
    public static <S extends FilterSettings> S modifiableTemplate(Class<S> settingsType) {
        return Properties.create(settingsType);
    }

    /**
     * The filter for the settings; throws when none is registered.
     */
    @SuppressWarnings("unchecked")
    static <S extends FilterSettings> ImageFilter<S> filterFor(S settings) {
        for (Map.Entry<Class<?>, ImageFilter<?>> e : sFilters.entrySet()) {
            if (e.getKey().isInstance(settings)) {
                return (ImageFilter<S>) e.getValue();
            }
        }
        throw new IllegalArgumentException("no filter registered for " + settings);
    }
}
