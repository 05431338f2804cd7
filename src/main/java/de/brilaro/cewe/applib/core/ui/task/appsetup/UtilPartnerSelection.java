package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;

import androidx.core.util.Pair;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.Result;

/**
 * The partner (keyaccount) chosen in the setup: its name and country, and the way back to the
 * partner choice.
 */
public final class UtilPartnerSelection {

	private UtilPartnerSelection() {
	}

	/**
	 * The partner's name and the name of the country the app orders for (in the app's language).
	 * Reads the created modules only, so it does not wait; an error when they are not there yet.
	 */
	public static Result<Pair<String, String>, Exception> getPartnerNameAndCountry(Context ctx) {
		try {
			final CWResources cewe = AbsApplicationCewe.getCeweResourcesInMain(ctx);
			final String name = cewe.getServiceProvider().getKeyaccountName();
			return Result.ok(Pair.create(name, getCountryName(ctx, cewe)));
		} catch (Exception e) {
			return Result.err(e);
		}
	}

	private static String getCountryName(Context ctx, CWResources cewe) {
		final CWModuleManager mm = AbsApplicationCewe.getInstance(ctx).getCEWEModuleManager();
		final Locale locale = new CWCXTCIService(mm.getModule(CWMConfiguration.class).getConfigDelegate()).getXTCIClientData().getLocale();
		return UtilCountrySelection.translate(locale, UtilCountrySelection.getActiveLocale(ctx), cewe);
	}

	/**
	 * Forgets the setup (partner and country) and starts the app anew, so the partner choice
	 * shows again.
	 */
	public static void resetPartner(Context ctx) {
		final CWMSetup setup = AbsApplicationCewe.getInstance(ctx).getCEWEModuleManager().getModule(CWMSetup.class);
		setup.getConfiguration().setSetupComplete(false);
		try {
			setup.commit();
		} catch (IOException e) {
			LoggerFactory.getLogger(UtilPartnerSelection.class).error("resetting the partner failed", e);
			setup.getConfiguration().setSetupComplete(true);
			main.run(() -> Dlg.buildMessage(ctx)
					.setTitle(R.string.dialog_partner_title)
					.setMessage(String.valueOf(e.getLocalizedMessage()))
					.addButton(android.R.string.ok, Dialog::dismiss)
					.create().show());
			return;
		}
		UIController.getInstance(ctx).resetApplication();
	}

	/**
	 * Asks whether to choose another partner, naming the current one; yes resets the partner.
	 * Reads the partner, so call it off the main thread.
	 */
	public static void openChangePartnerDialog(Context ctx) throws EntityNotFoundException {
		final CWResources cewe = AbsApplicationCewe.getCeweResourcesInMain(ctx);
		final String partner = cewe.getServiceProvider().getKeyaccountName() + ", " + getCountryName(ctx, cewe);
		main.run(() -> Dlg.buildMessage(ctx)
				.setTitle(R.string.dialog_partner_title)
				.setMessage(ctx.getString(R.string.dialog_partner_change_message, partner))
				.addButton(R.string.dialog_partner_country_change, dialog -> {
					dialog.dismiss();
					resetPartner(ctx);
				})
				.addButtonNo(Dialog::dismiss)
				.create().show());
	}
}
