/*
 * Refreshes the article and address-layout data derived from XTCI ordering details when the module
 * is created. A validation token is built from the key account, locale, server URL, a hash of the
 * deactivated articles and CACHE_VERSION. The token is forced when the address layouts are
 * invalid. A stale token makes the update run synchronously, and any failure is critical.
 * Otherwise the update runs in the background and then commits the configuration module. Product
 * articles are preloaded in the background either way.
 */
package de.brilaro.cewe.resources.module;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.Language;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.CacheValidationToken;

public class CWMResourcesUpdateXTCIData extends CWModule
{
	public static final String ID = CWMResourcesUpdateXTCIData.class.getName();
	/**
	 * Configuration key; when true, PHOTO_BASE_PRICE is added to the discount types passed to the
	 * article rebuild.
	 */
	public static final String APM2019_ENABLED = "APM2019_ENABLED";
	/**
	 * Part of the validation code, so changing it changes the code for every installation.
	 */
	public static String CACHE_VERSION = "1";
	private CWResourcesFactory factory;
	/**
	 * Worker group, under the uppermost thread group, for the forked address-layout tasks.
	 */
	private ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "xtci-update");

	public CWMResourcesUpdateXTCIData(ModuleDependency... deps)
	{
		super(ID, ModuleDependency.mergeVar(deps, new ModuleDependency(CWMResources.ID), new ModuleDependency(CWMConfiguration.ID), new ModuleDependency(CWMXTCIService.ID)));
	}

	@Override
	protected void cwModuleCreate(CWModuleManager cwModuleManager) throws CriticalModuleException
	{
		CWMConfiguration module = cwModuleManager.getModule(CWMConfiguration.class);
		CWMResources cwmr = cwModuleManager.getModule(CWMResources.class);
		CWMXTCIService cwmxtciService = cwModuleManager.getModule(CWMXTCIService.class);
		// The cast requires the factory's article provider to be an ImplArticleProvider; any other
		// type throws ClassCastException.
		ImplArticleProvider articleProvider = (ImplArticleProvider) cwmr.getFactory().getArticleProvider();
		AddressLayoutProvider addressLayoutProvider = cwmr.getFactory().getAddressLayoutProvider();

		final List<DiscountType> discountTypes;
		if (module.getConfiguration().getEntry(APM2019_ENABLED).getBoolean())
		{
			discountTypes = Collections.unmodifiableList(Arrays.asList(DiscountType.QUANTITY, DiscountType.QUANTITY_FOR_TRANSFER, DiscountType.INHERITED_FOR_ADDONS,
					DiscountType.THRESHOLD_FOR_TRANSFER, DiscountType.PHOTO_BASE_PRICE));
		} else
		{
			discountTypes = Collections.unmodifiableList(Arrays.asList(DiscountType.QUANTITY, DiscountType.QUANTITY_FOR_TRANSFER, DiscountType.INHERITED_FOR_ADDONS,
					DiscountType.THRESHOLD_FOR_TRANSFER));
		}
		final CacheValidationToken cvt = new CacheValidationToken();
		cvt.setPath(Path.create("cw", ID, "articleDbCacheAuthentication"));
		// The code is a plain concatenation, so a change in any of its five parts yields a
		// different code.
		cvt.setValidationCode(
				cwmxtciService.getXTCI().getClientData().getKeyaccountId() +
						cwmxtciService.getXTCI().getClientData().getLocale().toString() +
						cwmxtciService.getXTCI().getServerData().getUrl().toString() +
						calcHashFromList(ImplArticleProvider.fetchDeactivatedArticles(articleProvider.getConfiguration())) +
						CACHE_VERSION
		);

		// Invalid address layouts force an update even when the code is unchanged.
		cvt.setForceUpdate(!addressLayoutProvider.isValid());

		// A stale token blocks module creation until the update ends. The other branch defers the
		// same update to a background task.
		if (cvt.needsUpdate())
		{
			Connection connection;

			try
			{
				// The connection is fetched in its own try, so a pool failure maps to the same
				// critical exception as a failed update.
				connection = cwmr.getFactory().getConnectionPool().getConnection();
			} catch (Exception e)
			{
				throw new CriticalModuleException("an update of the initial db was not possible", e);
			}

			// try-with-resources on the existing variable closes the connection after the update,
			// whether it succeeds or throws.
			try (connection)
			{
				processUpdate(cvt, connection, articleProvider, addressLayoutProvider, cwmxtciService, discountTypes);
			} catch (Exception e)
			{
				throw new CriticalModuleException("an update of the initial db was not possible", e);
			}
		} else
		{
			cwModuleManager.executeBackground("optional resource update", () ->
			{
				Connection connection = cwmr.getFactory().getConnectionPool().getConnection();

				try (connection)
				{
					processUpdate(cvt, connection, articleProvider, addressLayoutProvider, cwmxtciService, discountTypes);
				}
				// Reached only if processUpdate returned, so a failed background update skips the
				// commit.
				module.commit();
				return null;
			});

		}
		cwModuleManager.executeBackground("preload ProductArticles", () ->
		{
			ConstructionManualsProvider manualsProvider = cwmr.getFactory().getConstructionManualsProvider();
			try
			{
				// The argument is one week in milliseconds: 1000*60*60*24*7 = 604,800,000, which
				// still fits in an int.
				if (manualsProvider.shouldPreloadProducts(1000 * 60 * 60 * 24 * 7))
				{
					manualsProvider.preloadProducts(articleProvider.getSupportedArticleIds());
				} else
				{
					Log.d(CWMResourcesUpdateXTCIData.class, "ProductArticles already preloaded.");
				}
			} catch (Throwable e)
			{
				Log.e(CWMResourcesUpdateXTCIData.class, e);
			}
			return null;
		});
	}

	private void processUpdate(CacheValidationToken token, Connection connection, ImplArticleProvider articleProvider, AddressLayoutProvider addressLayoutProvider,
							   CWMXTCIService xtciService, List<DiscountType> discountTypes) throws Exception
	{
		OrderingDetailsResponse orderingDetailsResponse;
		try
		{
			// A missing saved response becomes null below, which forces the rebuild branch.
			orderingDetailsResponse = articleProvider.getOrderingDetailsResponse();
		} catch (EntityNotFoundException e)
		{
			LoggerFactory.getLogger(getClass()).error("No saved response found!");
			orderingDetailsResponse = null;
		}


		OrderingDetailsResponse orderingDetails = xtciService.getXTCI().getOrderingDetails();

		// Rebuilds when the token is stale, no response was saved, or the saved content differs
		// from the fetched one in its important aspects. Otherwise it only updates from the
		// fetched details.
		if (token.needsUpdate() || (orderingDetailsResponse == null || !orderingDetailsResponse.getContent().equalsInImportantAspects(orderingDetails.getContent())))
		{
			xtciService.getReloadableResourceCache().resetCache();
			try
			{
				// A commit failure is only logged; the rebuild continues.
				xtciService.getReloadableResourceCache().commit();
			} catch (IOException e)
			{
				LoggerFactory.getLogger(getClass()).error("Could not commit reloadable resource cache!", e);
			}

			LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("orderingdetails has changed, rebuilding");
			articleProvider.update(connection, xtciService.getXTCI(), discountTypes);
			// Address layouts are reset only for a stale token, not when only the ordering details
			// changed.
			if (token.needsUpdate())
			{
				addressLayoutProvider.reset();
			}
			// The token is recorded only on the rebuild path and only after articleProvider.update
			// returns, so a throw there leaves it unrecorded.
			token.updateCache().logErr();
		} else
		{
			LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("orderingdetails has not changed since last check, no rebuild needed");
			articleProvider.update(connection, orderingDetails);
		}
		// Layouts are updated and awaited first, because setXTCIAddressParameters reads a layout
		// from the provider.
		updateAddressLayouts(addressLayoutProvider, xtciService.getXTCI());
		setXTCIAddressParameters(addressLayoutProvider, xtciService.getXTCI());
	}

	/**
	 * Runs forked without waiting, and every exception is only logged. The locale comes from the
	 * first language and first country in the ordering details, so an empty list ends the task
	 * through that log. Only the country part is used for the layout lookup.
	 */
	private void setXTCIAddressParameters(AddressLayoutProvider addressLayoutProvider, XTCIService xtciService)
	{
		Forked.forkInto(mThreads, () ->
		{
			try
			{
				OrderingDetailsResponse orderingDetails = xtciService.getOrderingDetails();
				Country country = orderingDetails.getContent().getCountries().getCountries().get(0);
				Language language = orderingDetails.getContent().getLanguages().getLanguages().get(0);
				Locale locale = new Locale(language.getId(), country.getId());
				int keyAccountId = xtciService.getClientData().getKeyaccountId();
				xtciService.updateSessionCreationArgs(Arrays.asList(addressLayoutProvider.getAddressLayout(AddressLayoutProvider.LayoutType.BILLING_PRIVATE, locale.getCountry(), keyAccountId).gatherXTCIFlags()));
			} catch (Exception e)
			{
				Log.e(CWMResourcesUpdateXTCIData.class, "setXTCIAddressParameters failed", e);
			}
		});

	}

	/**
	 * Runs the layout update on mThreads and blocks until it ends. An IOException is carried back
	 * through the AtomicReference and rethrown on the calling thread.
	 */
	private void updateAddressLayouts(AddressLayoutProvider addressLayoutProvider, XTCIService xtciService) throws IOException
	{
		SimpleCondition condition = new SimpleCondition();
		AtomicReference<Throwable> error = new AtomicReference<>();

		// run the update on the worker group and wait for it to finish
		Forked.forkInto(mThreads, () ->
		{
			try
			{
				addressLayoutProvider.updateFromXTCI(xtciService);
			} catch (InterruptedException e)
			{

			} catch (IOException e)
			{
				Log.e(CWMResourcesUpdateXTCIData.class, "updateAddressLayouts failed", e);
				error.set(e);
			} finally
			{
				// Signalling in finally releases the waiter on every outcome, including runtime
				// exceptions, which record no error.
				condition.signal();
			}
		});
		// Waiting ignores interrupts of the calling thread; only the signal ends it.
		condition.awaitUninterruptibly();
		if (error.get() != null)
		{
			// Only IOExceptions are ever stored, so the cast holds.
			throw (IOException) error.get();
		}
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager cwModuleManager)
	{
		if (factory != null)
			factory.destroy();
	}

	public CWResources getFactory()
	{
		return factory;
	}

	/**
	 * Feeds the strings to the hash calculator in list order, so the same articles in a different
	 * order give a different hash.
	 */
	private static String calcHashFromList(List<String> list)
	{
		HashCalculator calculator = Objects.getHashCalculator();
		for (String s : list)
		{
			calculator.update(s);
		}
		return calculator.getHash();
	}
}
