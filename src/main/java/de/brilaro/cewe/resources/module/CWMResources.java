/*
 * Builds the resource factory when the module manager creates this module. It wraps the shared
 * configuration as resource settings and prepares a "res" folder inside the private directory. It
 * then constructs CWResourcesFactory from that folder, the given database descriptor, the H2
 * settings and the DLC manager. A module listener hands the factory its XTCI once a CWMXTCIService
 * module finishes initialising. sync, destroy and reset forward to the factory.
 */
package de.brilaro.cewe.resources.module;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleDependency;

import java.io.File;

public class CWMResources extends CWModule
{
	public static final String ID = CWMResources.class.getName();

	private CWCResources config;
	private CWResourcesFactory factory;
	private ResourceDatabase db;
	private DLCManager dlcManager;

	public CWMResources(ResourceDatabase rdb, DLCManager dlcManager, ModuleDependency... deps)
	{
		// Adds CWMConfiguration to the caller's dependencies, because cwModuleCreate reads that
		// module.
		super(ID, ModuleDependency.mergeVar(deps, new ModuleDependency(CWMConfiguration.ID)));
		this.db = rdb;
		this.dlcManager = dlcManager;
	}

	@Override
	protected void cwModuleCreate(CWModuleManager cwModuleManager)
	{
		// This local shadows the config field; the field receives the resource-specific wrapper
		// built from it.
		CWMConfiguration config = cwModuleManager.getModule(CWMConfiguration.class);
		this.config = new CWCResources(config.getConfiguration());

		try
		{
			File cacheDir = config.getConfigurationAbstraction().getPrivateDirectory();
			// Only the "res" child is created here; the private directory itself must already
			// exist.
			if (!cacheDir.exists())
			{
				throw new RuntimeException("cacheDir does not exist: " + cacheDir);
			}
			cacheDir = new File(cacheDir, "res");
			// The result of mkdirs is not checked directly; the exists check after it reports a
			// failed creation instead.
			if (!cacheDir.isDirectory())
				cacheDir.mkdirs();
			if (!cacheDir.exists())
			{
				throw new RuntimeException("not able to create/access cacheDir: " + cacheDir);
			}

			CWResourcesFactory.H2Filesystem cacheStrategy = this.config.getH2Filesystem();
			String h2tweaks = this.config.getH2Tweaks();
			factory = new CWResourcesFactory(cacheDir, db, cacheStrategy, h2tweaks, config.getConfiguration(), dlcManager);
			// The XTCI is not required at creation. The factory receives it only when a module
			// assignable to CWMXTCIService completes its init.
			cwModuleManager.registerModuleListener(new AbsModuleManager.ModuleListener()
			{
				@Override
				public void onModuleInitStarted(AbsModuleManager<?> absModuleManager, IModule iModule)
				{
				}

				@Override
				public void onModuleInitComplete(AbsModuleManager<?> absModuleManager, IModule iModule)
				{
					if (CWMXTCIService.class.isAssignableFrom(iModule.getClass()))
					{
						factory.setXtciService(((CWMXTCIService) iModule).getXTCI());
					}
				}
			});
			// Prefetch runs inside the try, so a failure there also ends module creation with the
			// wrapped exception.
			if (this.config.isPrefetch())
			{
				factory.prefetch();
			}
		} catch (Exception e)
		{
			// Every failure, including the two directory exceptions above, is rethrown wrapped in
			// this exception.
			throw new RuntimeException("not able to init resource factory", e);
		}
	}

	public void sync()
	{
		// factory stays null if creation failed before assignment, so sync is then a no-op.
		if (factory != null)
		{
			factory.sync();
		}
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager cwModuleManager)
	{
		// Same null guard as sync, since creation may have thrown before factory was set.
		if (factory != null)
			factory.destroy();
	}

	/**
	 * The restart creates a new factory on the same H2 database file, which stays locked while this
	 * one holds it open: close it first.
	 */
	@Override
	public void reset(CWModuleManager cwModuleManager)
	{
		cwModuleDestroy(cwModuleManager);
	}

	public CWResourcesFactory getFactory()
	{
		return factory;
	}

	/**
	 * Describes the resource database file: its name, hash and sizes. The constructors chain, so
	 * zipName stays null and zippedSize stays 0 unless a longer constructor supplies them.
	 */
	public static class ResourceDatabase
	{
		private String zipName;
		private String databaseName;
		private String originalHash;
		private long zippedSize;
		private long originalSize;

		public ResourceDatabase(String databaseName, String originalHash, long originalSize)
		{
			this.databaseName = databaseName;
			this.originalHash = originalHash;
			this.originalSize = originalSize;
		}

		public ResourceDatabase(String databaseName, String originalHash, long originalSize, long zippedSize)
		{
			this(databaseName, originalHash, originalSize);
			this.zippedSize = zippedSize;
		}

		public ResourceDatabase(String zipName, String databaseName, String originalHash, long originalSize, long zippedSize)
		{
			this(databaseName, originalHash, originalSize, zippedSize);
			this.zipName = zipName;
		}

		public String getZipName()
		{
			return zipName;
		}

		public void setZipName(String zipName)
		{
			this.zipName = zipName;
		}

		public String getDatabaseName()
		{
			return databaseName;
		}

		public void setDatabaseName(String databaseName)
		{
			this.databaseName = databaseName;
		}

		public String getOriginalHash()
		{
			return originalHash;
		}

		public void setOriginalHash(String originalHash)
		{
			this.originalHash = originalHash;
		}

		public long getOriginalSize()
		{
			return originalSize;
		}

		public void setOriginalSize(long originalSize)
		{
			this.originalSize = originalSize;
		}

		public long getZippedSize()
		{
			return zippedSize;
		}

		public void setZippedSize(long zippedSize)
		{
			this.zippedSize = zippedSize;
		}
	}
}
