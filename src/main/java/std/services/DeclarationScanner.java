package std.services;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Destroyable;
import std.Panic;
import std.concurrent.Executor;

/**
 * Reads the declarations of a module from its fields: require, export, run, event, Imports,
 * Exports, an Executor to start it on, and the After annotations of its exports.
 */
public final class DeclarationScanner {
	public enum DeclarationType {
		Require,
		Export,
		Event,
		Run
	}

	public enum EventAction {
		/**
		 * the event started the module
		 */
		Processed,
		Ignored
	}

	public interface Declaration {
		DeclarationType getType();
	}

	/**
	 * A dependency: the container sets the instance exported for the declared type.
	 */
	public interface DeclarationRequire extends Declaration {
		Class<?> getDeclaredType();

		void setValue(Object instance);

		Object getValue();

		Object getImportedValue();
	}

	/**
	 * An instance the module offers to other modules.
	 */
	public interface DeclarationExport extends Declaration {
		/**
		 * @throws RuntimeException if the type is not known yet
		 */
		Class<?> getDeclaredType();

		Object getExport();

		void createExport() throws Throwable;

		void freeExport();
	}

	/**
	 * Told about each status change of a module (for each of its exported types) while the
	 * module declaring it is not started.
	 */
	public interface DeclarationEvent extends Declaration {
		EventAction onStatusChanged(ServiceContainer.DeclaredModule moduleNeedingTheDependency, Class<?> eventClsRequired,
									ServiceContainer.DeclaredModule moduleResolvingTheDependencChange);
	}

	/**
	 * A run field: executed once the exports are created.
	 */
	static final class DeclarationRun implements Declaration {
		final Runnable mRun;

		DeclarationRun(Runnable run) {
			mRun = run;
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Run;
		}
	}

	/**
	 * The result of a scan.
	 */
	static final class Scan {
		final List<Declaration> declarations = new ArrayList<>();
		/**
		 * exported types which must be running before the exports are created
		 */
		final List<Class<?>> after = new ArrayList<>();
		Executor executor;
		String declarationSite;
	}

	private DeclarationScanner() {
	}

	static Scan scan(final ServiceDSL.Module module) {
		final Scan scan = new Scan();
		scan.declarationSite = declarationSite(module.getClass());
		for (Class<?> cls = module.getClass(); cls != null && cls != ServiceDSL.Module.class; cls = cls.getSuperclass()) {
			for (Field f : cls.getDeclaredFields()) {
				if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) continue;
				scanField(module, f, scan);
			}
		}
		return scan;
	}

	private static void scanField(final ServiceDSL.Module module, final Field f, final Scan scan) {
		final Class<?> type = f.getType();
		final Object value;
		try {
			f.setAccessible(true);
			value = f.get(module);
		} catch (IllegalAccessException e) {
			throw new Panic(e);
		}
		if (type == ServiceDSL.require.class) {
			scan.declarations.add(new FieldRequire(module, f, value));
		} else if (type == ServiceDSL.export.class) {
			scan.declarations.add(new FieldExport(module, f));
			final ServiceDSL.After after = f.getAnnotation(ServiceDSL.After.class);
			if (after != null) scan.after.addAll(Arrays.asList(after.value()));
		} else if (type == ServiceDSL.run.class) {
			if (value != null) scan.declarations.add(new DeclarationRun((Runnable) value));
		} else if (type == ServiceDSL.event.class) {
			if (value != null) scan.declarations.add((Declaration) value);
		} else if (type == ServiceDSL.Imports.class) {
			if (value != null) scan.declarations.addAll(((ServiceDSL.Imports) value).getDeclarations());
		} else if (type == ServiceDSL.Exports.class) {
			if (value != null) scan.declarations.addAll(((ServiceDSL.Exports) value).getDeclarations());
		} else if (type == Executor.class) {
			scan.executor = (Executor) value;
		}
	}

	/**
	 * The class of the field's type argument, null for a type variable.
	 */
	static Class<?> typeArgument(final Field f) {
		final Type t = f.getGenericType();
		if (!(t instanceof ParameterizedType)) return null;
		final Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
		if (arg instanceof Class) return (Class<?>) arg;
		if (arg instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) arg).getRawType();
		return null;
	}

	/**
	 * Where the module was declared: the caller of ServiceContainer.declare, skipping as many
	 * further frames as the class's DeclarationOffset says.
	 */
	private static String declarationSite(final Class<?> moduleClass) {
		final ServiceDSL.DeclarationOffset offset = moduleClass.getAnnotation(ServiceDSL.DeclarationOffset.class);
		final StackTraceElement[] trace = new Throwable().getStackTrace();
		int i = 0;
		while (i < trace.length && !trace[i].getClassName().equals(ServiceContainer.class.getName())) i++;
		while (i < trace.length && trace[i].getClassName().startsWith(ServiceContainer.class.getName())) i++;
		i += offset == null ? 0 : offset.value();
		return i < trace.length ? trace[i].toString() : moduleClass.getName();
	}

	/**
	 * A require field; the container puts an accessor to the imported instance into the field.
	 */
	private static final class FieldRequire implements DeclarationRequire {
		private final ServiceDSL.Module mModule;
		private final Field mField;
		private final Class<?> mType;
		private volatile Object mValue;

		FieldRequire(ServiceDSL.Module module, Field field, Object initial) {
			mModule = module;
			mField = field;
			final Class<?> type = initial instanceof ServiceDSL.DeclRequire
					? ((ServiceDSL.DeclRequire<?>) initial).getRequiredClass() : typeArgument(field);
			if (type == null)
				throw new Panic("the type of " + field + " is unknown, set a ServiceDSL.DeclRequire");
			mType = type;
		}

		@Override
		public Class<?> getDeclaredType() {
			return mType;
		}

		@Override
		public void setValue(Object instance) {
			mValue = instance;
			try {
				mField.set(mModule, (ServiceDSL.require<Object>) () -> mValue);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override
		public Object getValue() {
			return mValue;
		}

		@Override
		public Object getImportedValue() {
			return mValue;
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Require;
		}
	}

	/**
	 * An export field; createExport calls it. A created Destroyable is destroyed by freeExport.
	 */
	private static final class FieldExport implements DeclarationExport {
		private final ServiceDSL.Module mModule;
		private final Field mField;
		private final Class<?> mType;
		private volatile Object mExport;

		FieldExport(ServiceDSL.Module module, Field field) {
			mModule = module;
			mField = field;
			mType = typeArgument(field);
		}

		@Override
		public Class<?> getDeclaredType() {
			if (mType != null) return mType;
			final Object export = mExport;
			if (export == null) throw new RuntimeException("type of " + mField + " not known before its export");
			return export.getClass();
		}

		@Override
		public Object getExport() {
			return mExport;
		}

		@Override
		public void createExport() throws Throwable {
			final ServiceDSL.export<?> export = (ServiceDSL.export<?>) mField.get(mModule);
			if (export == null) throw new Panic(mField + " is not set");
			final Object instance = export.call();
			if (instance == null) throw new Panic(mField + " exported null");
			mExport = instance;
		}

		@Override
		public void freeExport() {
			final Object export = mExport;
			mExport = null;
			if (export instanceof Destroyable) ((Destroyable) export).destroy();
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.Export;
		}
	}
}
