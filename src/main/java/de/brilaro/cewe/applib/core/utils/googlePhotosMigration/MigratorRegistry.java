package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import de.brilaro.cewe.project.CWProject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The migrators of the project types: a project is migrated by the migrator of its class or of
 * the nearest superclass that has one.
 */
public class MigratorRegistry {

	private static final MigratorRegistry sInstance = new MigratorRegistry();

	private final Map<Class<?>, GooglePhotosMigration.ProjectMigrator> mMigrators = new LinkedHashMap<>();

	public static MigratorRegistry migratorRegistry() {
		return sInstance;
	}

	public synchronized void addMigrator(Class<? extends CWProject> type, GooglePhotosMigration.ProjectMigrator migrator) {
		mMigrators.put(type, migrator);
	}

	/**
	 * Null when neither the class nor a superclass has a migrator.
	 */
	public synchronized GooglePhotosMigration.ProjectMigrator getMigrator(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			GooglePhotosMigration.ProjectMigrator m = mMigrators.get(c);
			if (m != null) {
				return m;
			}
		}
		return null;
	}
}
