package de.brilaro.cewe.applib.core.modules;

import android.content.Context;
import android.content.SharedPreferences;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.CartManagerFactory;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.shoppingcart.CartManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * Module of the shopping cart: the cart the workspace module keeps, its manager (pricing at XTCI)
 * and its properties. A temporary cart can stand in for the default one; the login the user asked
 * to be remembered for the checkout is kept apart from any cart.
 */
public class CWMCart extends CWModule {

	public static final String ID = CWMCart.class.getName();

	private static final String PREFS = "cwmcart";
	private static final String KEY_LOGIN = "remembered_login";
	private static final String KEY_PASSWORD = "remembered_password";

	private final AbsApplicationCewe mApp;
	private final Class<? extends AbsCWMWorkspace> mWorkspaceModule;
	private CWModuleManager mManager;
	private CartManager mCartManager;
	private final List<File> mTemporaryCarts = new ArrayList<>();
	private File mCurrentTemporaryCart;
	private ServiceContainer.DeclaredModule mRef;

	public CWMCart(AbsApplicationCewe app, Class<? extends AbsCWMWorkspace> workspaceModule, String workspaceModuleId, ModuleDependency... deps) {
		super(ID, ModuleDependency.mergeVar(deps, new ModuleDependency(workspaceModuleId)));
		mApp = app;
		mWorkspaceModule = workspaceModule;
	}

	@Override
	protected void cwModuleCreate(CWModuleManager manager) {
		mManager = manager;
		manageCart();
		mRef = Services.provide(mApp, this);
		mRef.start();
		AbsApplicationCewe.setMCart(mApp, this);
	}

	private synchronized void manageCart() {
		AbsCWMWorkspace workspace = mManager.getModule(mWorkspaceModule);
		de.brilaro.cewe.resources.module.CWMResources resources = mManager.getModule(de.brilaro.cewe.resources.module.CWMResources.class);
		CWMXTCIService xtci = mManager.getModule(CWMXTCIService.class);
		mCartManager = CartManagerFactory.manageCart(workspace.getCart(), workspace.getWorkspace(), resources.getFactory(), xtci.getXTCI());
	}

	public synchronized CartManager getCartmanager() {
		return mCartManager;
	}

	/**
	 * The properties of the current cart; changes go into the cart and are kept on commit.
	 */
	public synchronized CEWECartProperties getProperties() {
		return new CEWECartProperties(mCartManager.getCart().getProperties());
	}

	public synchronized boolean isCartEmpty() {
		return mCartManager.getCart().getOrders().isEmpty();
	}

	/**
	 * Puts the project into the cart (or one more of it) and keeps the cart.
	 */
	public void addProject(String projectId) {
		synchronized (this) {
			mCartManager.addOrder(projectId);
		}
		commit();
	}

	/**
	 * Removes every order and keeps the cart at once (the start screen reloads it); the checkout
	 * choices stay, the coupons (redeemed with the orders) go.
	 */
	public synchronized void clear() {
		mCartManager.getCart().getOrders().clear();
		getProperties().setCouponData(null);
		getProperties().setOrdersApplicableForTransferCoupon(null);
		commitNow();
	}

	/**
	 * Keeps the cart in the background.
	 */
	public void commit() {
		Forked.fork(this::commitNow);
	}

	public synchronized void commitNow() {
		try {
			mCartManager.getCart().commit();
		} catch (IOException e) {
			LoggerFactory.getLogger(CWMCart.class).error("cannot keep the cart", e);
		}
	}

	/**
	 * Works on the cart of the file (a copy of the current cart when it does not exist yet) or,
	 * for null, on the default cart again.
	 */
	public synchronized void switchToCart(File temporaryCart) {
		CWMWorkspace workspace = (CWMWorkspace) mManager.getModule(mWorkspaceModule);
		if (temporaryCart == null) {
			workspace.setupDefaultCart();
		} else {
			workspace.setupTemporaryCart(temporaryCart);
			mTemporaryCarts.add(temporaryCart);
		}
		mCurrentTemporaryCart = temporaryCart;
		manageCart();
	}

	/**
	 * Deletes the files of the temporary carts switched to, but the one in use.
	 */
	public synchronized void deleteTemporaryCarts() {
		for (File f : new ArrayList<>(mTemporaryCarts)) {
			if (f.equals(mCurrentTemporaryCart)) {
				continue;
			}
			if (!f.exists() || f.delete()) {
				mTemporaryCarts.remove(f);
			}
		}
	}

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void rememberLogin(String login) {
		prefs().edit().putString(KEY_LOGIN, login).apply();
	}

	public String getRememberedLogin() {
		return prefs().getString(KEY_LOGIN, null);
	}

	public void rememberPassword(String password) {
		prefs().edit().putString(KEY_PASSWORD, password).apply();
	}

	public String getRememberedPassword() {
		return prefs().getString(KEY_PASSWORD, null);
	}

	public void clearPassword() {
		prefs().edit().remove(KEY_PASSWORD).apply();
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager manager) {
		if (mRef != null) {
			mRef.remove();
			mRef = null;
		}
	}

	@Override
	public void reset(CWModuleManager manager) {
		super.reset(manager);
		cwModuleDestroy(manager);
	}
}
