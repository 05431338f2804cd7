package de.brilaro.xml.serializer.reflection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mapped fields of each class, found once by the scan provider and kept.
 */
public class ReflectionCache {
    private static ReflectionCache sInstance = new ReflectionCache(new AnnotationScanProvider());

    private final AnnotationScanProvider mProvider;
    private final Map<Class<?>, List<AnnotationScanProvider.FieldMapping>> mCache = new HashMap<>();

    private ReflectionCache(AnnotationScanProvider provider) {
        mProvider = provider;
    }

    /**
     * Replaces the shared cache by an empty one that uses the given provider.
     */
    public static synchronized ReflectionCache getNewInstance(AnnotationScanProvider provider) {
        sInstance = new ReflectionCache(provider);
        return sInstance;
    }

    public static synchronized ReflectionCache getInstance() {
        return sInstance;
    }

    public synchronized List<AnnotationScanProvider.FieldMapping> scan(Class<?> type) {
        List<AnnotationScanProvider.FieldMapping> m = mCache.get(type);
        if (m == null) {
            m = mProvider.scan(type);
            mCache.put(type, m);
        }
        return m;
    }
}
