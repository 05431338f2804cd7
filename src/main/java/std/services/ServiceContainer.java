package std.services;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Err;
import std.Features;
import std.Lang;
import std.concurrent.Exec;
import std.concurrent.Executor;

/**
 * Holds modules (ServiceDSL.Module) and starts them in the order of their dependencies: a module
 * starting first starts the modules exporting what it requires (and what its exports come
 * After), waits until they run, then creates its exports and runs its run fields on its executor
 * (a background thread unless it declares an Executor field). Modules are only declared until
 * something starts them: start(), a module requiring them, or one of their events. The container
 * exports itself and the background executor (for modules requiring an Executor).
 */
public class ServiceContainer {
	public enum ServiceStatus {
		/**
		 * declared, not started
		 */
		Declared,
		/**
		 * waiting for its dependencies or creating its exports
		 */
		Starting,
		Running,
		Stopped,
		Failed
	}

	public enum FeaturesContainer implements Features.Feature {
		/**
		 * prints each status change
		 */
		Debug
	}

	/**
	 * Told about every status change of every module.
	 */
	public interface ModuleStatusReceiver {
		void onStatusChanged(DeclaredModule module);
	}

	/**
	 * Why a module failed. The error of a module which failed because a dependency failed counts
	 * as handled: the dependency reports the cause.
	 */
	public static final class ModuleError {
		private final Err<?> mError;
		private final boolean mHandled;

		ModuleError(Err<?> error, boolean handled) {
			mError = error;
			mHandled = handled;
		}

		public Err<?> getError() {
			return mError;
		}

		public boolean isHandled() {
			return mHandled;
		}

		@Override
		public String toString() {
			return mError.toString();
		}
	}

	/**
	 * While tracking is on, each declared module is tracked: once removed, it should be garbage
	 * collected; if it stays reachable, it has leaked.
	 */
	public static final class ModuleTrackings {
		private final String mName;
		private final WeakReference<ServiceDSL.Module> mModule;
		private volatile boolean mRemoved;

		ModuleTrackings(DeclaredModule module) {
			mName = module.toString();
			mModule = new WeakReference<>(module.mModule);
		}

		public boolean hasLeaked() {
			return mRemoved && mModule.get() != null;
		}

		@Override
		public String toString() {
			return mName + (mRemoved ? " removed" : " declared") + (hasLeaked() ? ", still reachable" : "");
		}
	}

	private final List<DeclaredModule> mModules = new ArrayList<>();
	private final List<ModuleStatusReceiver> mReceivers = new CopyOnWriteArrayList<>();
	private final List<ModuleTrackings> mTrackings = new CopyOnWriteArrayList<>();
	private volatile boolean mTracking;

	public ServiceContainer() {
		Services.provide(() -> this, this, Exec.inBackground()).start();
	}

	public DeclaredModule declare(ServiceDSL.Module module) {
		final DeclaredModule dm = new DeclaredModule(module, DeclarationScanner.scan(module));
		synchronized (this) {
			mModules.add(dm);
			if (mTracking) {
				dm.mTrackings = new ModuleTrackings(dm);
				mTrackings.add(dm.mTrackings);
			}
			// a new module may be what a starting one waits for
			proceedAll();
			// an event may wait for a status reached before
			for (DeclaredModule other : new ArrayList<>(mModules)) {
				if (other != dm && dm.mStatus == ServiceStatus.Declared) dm.onEvent(other);
			}
		}
		return dm;
	}

	/**
	 * Starts the declared modules exporting the type.
	 */
	public synchronized void start(Class<?> exportType) {
		for (DeclaredModule dm : new ArrayList<>(mModules)) {
			if (dm.exportsType(exportType)) dm.start();
		}
	}

	/**
	 * Stops the modules exporting the type, and first the modules depending on them.
	 */
	public synchronized void stop(Class<?> exportType) {
		for (DeclaredModule dm : new ArrayList<>(mModules)) {
			if (dm.exportsType(exportType)) dm.stop();
		}
	}

	/**
	 * Stops and forgets the module declared with the given instance.
	 */
	public synchronized void remove(ServiceDSL.Module module) {
		for (DeclaredModule dm : new ArrayList<>(mModules)) {
			if (dm.mModule == module) dm.remove();
		}
	}

	public synchronized List<DeclaredModule> getModules() {
		return new ArrayList<>(mModules);
	}

	public void registerModuleStatusReceiver(ModuleStatusReceiver receiver) {
		mReceivers.add(receiver);
	}

	public void setTracking(boolean tracking) {
		mTracking = tracking;
	}

	public List<ModuleTrackings> getTrackings() {
		return Collections.unmodifiableList(new ArrayList<>(mTrackings));
	}

	/**
	 * @return the module which provides the type: a running one, else the last declared one
	 */
	private DeclaredModule provider(Class<?> type) {
		DeclaredModule found = null;
		for (DeclaredModule dm : mModules) {
			if (!dm.exportsType(type)) continue;
			if (dm.mStatus == ServiceStatus.Running) return dm;
			found = dm;
		}
		return found;
	}

	private void proceedAll() {
		for (DeclaredModule dm : new ArrayList<>(mModules)) {
			if (dm.mStatus == ServiceStatus.Starting && !dm.mLaunched) dm.proceed();
		}
	}

	/**
	 * Sets the status and tells the receivers and the events of the modules not yet started.
	 */
	private void setStatus(DeclaredModule dm, ServiceStatus status) {
		dm.mStatus = status;
		if (Features.isActive(FeaturesContainer.Debug)) Lang.println("module {}: {}", dm, status);
		for (ModuleStatusReceiver r : mReceivers) r.onStatusChanged(dm);
		for (DeclaredModule other : new ArrayList<>(mModules)) {
			if (other != dm && other.mStatus == ServiceStatus.Declared) other.onEvent(dm);
		}
		proceedAll();
	}

	/**
	 * A module as declared in the container.
	 */
	public final class DeclaredModule {
		final ServiceDSL.Module mModule;
		private final DeclarationScanner.Scan mScan;
		private final List<ModuleError> mErrors = new CopyOnWriteArrayList<>();
		private final List<DeclaredModule> mProviders = new ArrayList<>();
		private volatile ServiceStatus mStatus = ServiceStatus.Declared;
		private boolean mLaunched;
		private boolean mRemoved;
		private boolean mStopping;
		private ModuleTrackings mTrackings;

		private DeclaredModule(ServiceDSL.Module module, DeclarationScanner.Scan scan) {
			mModule = module;
			mScan = scan;
		}

		public ServiceStatus getStatus() {
			return mStatus;
		}

		public List<ModuleError> getErrors() {
			return new ArrayList<>(mErrors);
		}

		/**
		 * @return the exported types known so far (an export of unknown type counts once created)
		 */
		public List<Class<?>> getExportedTypes() {
			final List<Class<?>> types = new ArrayList<>();
			for (DeclarationScanner.Declaration d : mScan.declarations) {
				if (d.getType() != DeclarationScanner.DeclarationType.Export) continue;
				try {
					types.add(((DeclarationScanner.DeclarationExport) d).getDeclaredType());
				} catch (RuntimeException unknownYet) {
					// not created yet
				}
			}
			return types;
		}

		/**
		 * @return true if the module exports the type or a subtype of it
		 */
		public boolean exportsType(Class<?> type) {
			for (Class<?> et : getExportedTypes()) {
				if (type.isAssignableFrom(et)) return true;
			}
			return false;
		}

		/**
		 * Starts the module once its dependencies run; a running or starting module stays as it is.
		 */
		public void start() {
			synchronized (ServiceContainer.this) {
				if (mRemoved || mStatus == ServiceStatus.Starting || mStatus == ServiceStatus.Running) return;
				mErrors.clear();
				mLaunched = false;
				setStatus(this, ServiceStatus.Starting);
				if (mStatus == ServiceStatus.Starting && !mLaunched) proceed();
			}
		}

		/**
		 * Stops the modules depending on this one, then this one, freeing its exports.
		 */
		public void stop() {
			synchronized (ServiceContainer.this) {
				if (mStopping || (mStatus != ServiceStatus.Starting && mStatus != ServiceStatus.Running)) return;
				mStopping = true;
				try {
					for (DeclaredModule dm : new ArrayList<>(mModules)) {
						if (dm.mProviders.contains(this) || (dm.mStatus == ServiceStatus.Starting && dm.waitsFor(this))) dm.stop();
					}
				} finally {
					mStopping = false;
				}
				final boolean wasRunning = mStatus == ServiceStatus.Running;
				mProviders.clear();
				setStatus(this, ServiceStatus.Stopped);
				if (wasRunning) freeExports();
			}
		}

		/**
		 * Stops the module and takes it out of the container.
		 */
		public void remove() {
			synchronized (ServiceContainer.this) {
				stop();
				mRemoved = true;
				mModules.remove(this);
				if (mTrackings != null) mTrackings.mRemoved = true;
			}
		}

		private List<Class<?>> dependencies() {
			final List<Class<?>> types = new ArrayList<>();
			for (DeclarationScanner.Declaration d : mScan.declarations) {
				if (d.getType() == DeclarationScanner.DeclarationType.Require)
					types.add(((DeclarationScanner.DeclarationRequire) d).getDeclaredType());
			}
			types.addAll(mScan.after);
			return types;
		}

		private boolean waitsFor(DeclaredModule p) {
			for (Class<?> type : dependencies()) {
				if (provider(type) == p) return true;
			}
			return false;
		}

		/**
		 * Starts what is missing; launches the module once all of it runs. Holds the lock.
		 */
		private void proceed() {
			final List<DeclaredModule> providers = new ArrayList<>();
			boolean ready = true;
			for (Class<?> type : dependencies()) {
				final DeclaredModule p = provider(type);
				if (p == null) {
					ready = false;
					continue;
				}
				if (p.mStatus == ServiceStatus.Failed) {
					fail(new Err<>(ServiceStatus.Failed, "dependency failed: " + p), true);
					return;
				}
				providers.add(p);
				if (p.mStatus != ServiceStatus.Running) {
					ready = false;
					p.start();
					// starting the dependency may have changed this module
					if (mStatus != ServiceStatus.Starting || mLaunched) return;
				}
			}
			if (!ready) return;
			mLaunched = true;
			mProviders.clear();
			mProviders.addAll(providers);
			final Executor exec = mScan.executor != null ? mScan.executor : Exec.inBackground();
			exec.submit(this::launch);
		}

		/**
		 * Injects the dependencies, creates the exports and runs the run fields, on the executor.
		 */
		private void launch() {
			synchronized (ServiceContainer.this) {
				if (mStatus != ServiceStatus.Starting) return;
				for (DeclarationScanner.Declaration d : mScan.declarations) {
					if (d.getType() != DeclarationScanner.DeclarationType.Require) continue;
					final DeclarationScanner.DeclarationRequire r = (DeclarationScanner.DeclarationRequire) d;
					final DeclaredModule p = provider(r.getDeclaredType());
					if (p == null || p.mStatus != ServiceStatus.Running) {
						// a dependency went away meanwhile: wait for it again
						mLaunched = false;
						proceed();
						return;
					}
					r.setValue(p.exportOf(r.getDeclaredType()));
				}
			}
			try {
				for (DeclarationScanner.Declaration d : mScan.declarations) {
					if (d.getType() == DeclarationScanner.DeclarationType.Export)
						((DeclarationScanner.DeclarationExport) d).createExport();
				}
				for (DeclarationScanner.Declaration d : mScan.declarations) {
					if (d.getType() == DeclarationScanner.DeclarationType.Run)
						((DeclarationScanner.DeclarationRun) d).mRun.run();
				}
			} catch (Throwable t) {
				synchronized (ServiceContainer.this) {
					freeExports();
					if (mStatus == ServiceStatus.Starting) fail(new Err<>(ServiceStatus.Failed, t), false);
				}
				return;
			}
			synchronized (ServiceContainer.this) {
				if (mStatus == ServiceStatus.Starting) setStatus(this, ServiceStatus.Running);
				else freeExports();
			}
		}

		private void fail(Err<?> error, boolean handled) {
			mErrors.add(new ModuleError(error, handled));
			setStatus(this, ServiceStatus.Failed);
		}

		private void freeExports() {
			for (DeclarationScanner.Declaration d : mScan.declarations) {
				if (d.getType() == DeclarationScanner.DeclarationType.Export)
					((DeclarationScanner.DeclarationExport) d).freeExport();
			}
		}

		private Object exportOf(Class<?> type) {
			for (DeclarationScanner.Declaration d : mScan.declarations) {
				if (d.getType() != DeclarationScanner.DeclarationType.Export) continue;
				final DeclarationScanner.DeclarationExport e = (DeclarationScanner.DeclarationExport) d;
				if (e.getExport() != null && type.isInstance(e.getExport())) return e.getExport();
			}
			return null;
		}

		/**
		 * Hands the status of the other module to this module's events, for each type it exports.
		 */
		private void onEvent(DeclaredModule other) {
			for (DeclarationScanner.Declaration d : mScan.declarations) {
				if (d.getType() != DeclarationScanner.DeclarationType.Event) continue;
				for (Class<?> type : other.getExportedTypes()) {
					if (mStatus != ServiceStatus.Declared) return;
					((DeclarationScanner.DeclarationEvent) d).onStatusChanged(other, type, this);
				}
			}
		}

		@Override
		public String toString() {
			return mScan.declarationSite;
		}
	}
}
