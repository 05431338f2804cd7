/*
 * Stores, loads and removes one value per name in key-value sessions, either on disk under
 * filesDir/uictrl or in memory, and runs each operation as an asynchronous task through GCD.
 * Callers must call init before getInstance. Each public operation first takes a per-name lock on
 * the calling thread, blocking while another operation on the same name is pending. The task
 * releases the lock after closing its session, so operations on one name run one at a time. The
 * class-based helpers use the fully qualified class name as the store id.
 */
package de.brilaro.android.core.utils;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;
import de.brilaro.jkvc.mem.MemSessionProviderBuilder;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

public class UtilJKVC
{
	/**
	 * Every init call replaces this instance, and the new instance starts with an empty lock set.
	 */
	private static UtilJKVC sInstance;
	/**
	 * Names whose operation is queued or running; the set is also the monitor for wait and
	 * notifyAll. Locking ignores ks, so the same name in two stores still contends. A null name
	 * makes the TreeSet throw NullPointerException.
	 */
	private final Set<String> mLockedKeys = new TreeSet<>();
	private File mFilesDir;

	private UtilJKVC(File filesDir)
	{
		mFilesDir = filesDir;

	}

	public static UtilJKVC getInstance()
	{
		if (sInstance == null)
		{
			throw new IllegalStateException("call init() first!");
		}
		return sInstance;
	}

	public static void init(File filesDir)
	{
		sInstance = new UtilJKVC(filesDir);
	}


	/**
	 * Registers a disk provider named "p_" + ks on first use, then opens a new session on every
	 * call, which the caller must close. Only exists() decides the error, because mkdirs also
	 * returns false when the folder is already there.
	 */
	public Session getStoragePersistent(String ks)
	{
		String name = "p_" + ks;
		if (!SessionManager.hasSessionProvider(name))
		{
			File root = new File(mFilesDir, "uictrl");
			root.mkdirs();
			if (!root.exists())
			{
				throw new InternalError("failed to access " + root);
			}

			DiskSessionProviderBuilder builder = new DiskSessionProviderBuilder();
			builder.setDirectory(root);
			builder.register(name);
		}
		return SessionManager.createSession(name);
	}

	public Session getStorageTransient(String ks)
	{
		// The "t_" prefix keeps in-memory provider names apart from the persistent "p_" ones.
		String name = "t_" + ks;
		if (!SessionManager.hasSessionProvider(name))
		{
			MemSessionProviderBuilder builder = new MemSessionProviderBuilder();
			builder.register(name);
		}
		return SessionManager.createSession(name);
	}

	/**
	 * Not reentrant: a second call with a held name, from any thread including the task that holds
	 * it, blocks until unlockKey runs.
	 */
	private void lockKey(String name) throws InterruptedException
	{
		synchronized (mLockedKeys)
		{
			while (mLockedKeys.contains(name))
			{
				mLockedKeys.wait();
			}
			mLockedKeys.add(name);
		}
	}

	private void unlockKey(String name)
	{
		synchronized (mLockedKeys)
		{
			mLockedKeys.remove(name);
			// notifyAll wakes every waiter, and each one rechecks its own name in the while loop.
			mLockedKeys.notifyAll();
		}
	}

	/**
	 * The lock is taken before submitting and handed over to the task, which releases it in
	 * finally. If submit itself throws, the catch releases it instead, so the name is not left
	 * locked. An interrupt while waiting becomes InterruptedRuntimeException with no lock held.
	 */
	public ListenableFuture<Void> saveData(final String name, final String ks, final Object object, final boolean transientStorage)
	{
		try
		{
			lockKey(name);

		}
		catch (InterruptedException e)
		{
			throw new InterruptedRuntimeException();
		}
		try
		{
			return GCD.submit("saveData_" + ks, new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					try
					{
						Session session;
						if (transientStorage)
						{
							session = getStorageTransient(ks);
						}
						else
						{
							session = getStoragePersistent(ks);
						}
						try
						{
							Entry entry = new Entry();
							// Wrapped under the field "value", which loadData reads back.
							entry.setObject("value", object);
							session.put(name, entry);
						} finally
						{
							session.close();
						}

					} finally
					{
						// Released only after the session is closed, so the next operation on this
						// name sees the finished write.
						unlockKey(name);
					}
					return null;
				}
			});

		}
		catch (Throwable t)
		{
			unlockKey(name);
			throw t;
		}

	}

	/**
	 * Uses the same lock handoff as saveData. The future resolves to null when nothing is stored
	 * under name, and to the stored value otherwise.
	 */
	public ListenableFuture<Object> loadData(final String name, final String ks, final boolean transientStorage)
	{
		try
		{
			lockKey(name);

		}
		catch (InterruptedException e)
		{
			throw new InterruptedRuntimeException();
		}
		try
		{
			return GCD.submit("loadData_" + ks, () ->
			{
				try
				{
					Session session;
					if (transientStorage)
					{
						session = getStorageTransient(ks);
					}
					else
					{
						session = getStoragePersistent(ks);
					}
					try
					{
						Result res = session.get(name);
						if (res == null)
						{
							return null;
						}
						return res.getObject("value");
					} finally
					{
						session.close();
					}

				} finally
				{
					unlockKey(name);
				}

			});
		}
		catch (Throwable t)
		{
			unlockKey(name);
			throw t;
		}
	}

	public ListenableFuture<Void> removeData(final String name, final String ks, final boolean transientStorage)
	{
		try
		{
			lockKey(name);

		}
		catch (InterruptedException e)
		{
			throw new InterruptedRuntimeException();
		}
		try
		{
			return GCD.submit("removeData_" + ks, new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					try
					{
						Session session;
						if (transientStorage)
						{
							session = getStorageTransient(ks);
						}
						else
						{
							session = getStoragePersistent(ks);
						}
						try
						{
							session.remove(name);
						} finally
						{
							session.close();
						}

					} finally
					{
						unlockKey(name);
					}
					return null;
				}
			});
		}
		catch (Throwable t)
		{
			unlockKey(name);
			throw t;
		}
	}


	public ListenableFuture<Void> saveDataTransient(String name, AbsUserInterfaceState<?> state, Object data)
	{
		// The store id is the runtime class of state, so each subclass gets its own store.
		return saveData(name, state.getClass().getName(), data, true);
	}

	public ListenableFuture<Void> saveDataTransient(String name, Class<?> clazz, Object data)
	{
		return saveData(name, clazz.getName(), data, true);
	}

	public ListenableFuture<Object> loadDataTransient(String name, AbsUserInterfaceState<?> state)
	{
		return loadData(name, state.getClass().getName(), true);
	}

	public ListenableFuture<Object> loadDataTransient(String name, Class<?> clazz)
	{
		return loadData(name, clazz.getName(), true);
	}

	public ListenableFuture<Void> removeDataTransient(String name, Class<?> clazz)
	{
		return removeData(name, clazz.getName(), true);
	}

	public ListenableFuture<Void> saveDataPersistent(String name, Class<?> clazz, Object data)
	{
		return saveData(name, clazz.getName(), data, false);
	}

	public ListenableFuture<Object> loadDataPersistent(String name, Class<?> clazz)
	{
		return loadData(name, clazz.getName(), false);
	}
}
