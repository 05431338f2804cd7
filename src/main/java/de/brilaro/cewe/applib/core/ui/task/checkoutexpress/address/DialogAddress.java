/*
 * Builds the express-checkout dialogs for editing the billing and shipping addresses, plus a
 * message dialog for cross-country partner confirmation. Each address dialog wraps a ViewAddress
 * and starts it transparent. A background task waits until the form reports it is fully loaded,
 * and then the dialog fades in. The next button asks the view to save. The view's listener then
 * receives an address id or null, and on an id it dismisses the dialog after a delay and notifies
 * the caller's ListenerAddress. getFlatAddress renders an address as text off the main thread
 * through UtilAddress.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.util.Pair;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UtilPartnerSelection;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.DialogDelivery;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.core.concurrent.Forked;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;

public class DialogAddress
{

	/**
	 * Delay passed to UIController.postIn before a dialog is dismissed after a successful save or
	 * selection, so the dismissal is scheduled rather than run inside the listener callback.
	 */
	static final int HIDE_DELAY_FRAMES = 90;

	/**
	 * Runs in the background because the layout lookup in UtilAddress.makeFlatAddress can throw
	 * IOException or InterruptedException. Any exception it throws is returned as an error Result
	 * of type Failed instead of propagating.
	 */
	public static Task<String> getFlatAddress(UIController uiController, Address address, AddressType forAddressType)
	{
		return Task.create(Exec.inBackground(), () -> {
			CWResources resources = uiController.getCEWE().getModule(CWMResources.class).getFactory();

			try
			{
				String flatAddress = UtilAddress.makeFlatAddress(
						resources.getAddressLayoutProvider(),
						address,
						forAddressType,
						resources.getServiceProvider().getKeyaccount());

				return Result.ok(flatAddress);
			}
			catch (Exception e)
			{
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
			}
		});
	}

	/**
	 * A null addressOld gives an empty form, so saving adds a new address; otherwise saving
	 * updates it. AutoDismiss is off, so the next button alone never closes the dialog; only a
	 * non-null id from the view does.
	 */
	public static Dialog showBilling(final Context ctx, Address addressOld, final ListenerAddress cb)
	{
		ViewAddress va = new ViewAddress(ctx, addressOld, AddressType.BILLING_PRIVATE_MAIL);
		// Kept invisible until the form is filled, then faded in by the task below.
		va.setAlpha(0f);
		FullscreenDialogBuilder b = UtilDialog.createFullscreenWrapped(ctx, va,
				ctx.getString(R.string.bill_adress), 0.8f);
		b.setAutoDismiss(false);
		b.setBackButtonListener(cb::onCancel);
		b.setNextButtonListener(fullscreenDialog -> va.onSaveAlterations(AddressEnums.Type.Billing));
		// Only dismissals flagged as cancelled through the dialog buttons are reported to the
		// caller as a cancellation.
		b.setOnDismissListener((fullscreenDialog, cancelledViaButtons) -> {
			if (cancelledViaButtons)
			{
				cb.onCancel(fullscreenDialog);
			}
		});
		Dialog d = b.create().show();

		// isFullyLoaded blocks until the form is filled, and that fill is posted to the main
		// thread. Waiting on the main thread would therefore never return, so the wait runs in the
		// background.
		Task.create(Exec.inBackground(), () -> {
			va.isFullyLoaded();

			return Result.none();
		}).whenDone(Exec.inMain(), r -> {

			// After loading, waits 150 ms and then animates alpha from 0 to 1 over the platform's
			// short animation duration.
			main.runDelayed(150L, () ->

					ObjectAnimator.ofFloat(va, View.ALPHA, 0f, 1.0f)
							.setDuration(
									ctx.getResources().getInteger(android.R.integer.config_shortAnimTime))
							.start()
			);
			return Result.none();
		});

		// The id is written to the cart as the billing address even when it is null. Only a
		// non-null id dismisses the dialog; a null id (failed validation or a server error) keeps
		// it open for correction. The caller receives null here, and the id travels only through
		// the cart properties.
		va.setListener(addrId -> {
			UIController uiController = UIController.getInstance(ctx);
			CWMCart mCart = uiController.getCEWE().getModule(CWMCart.class);
			mCart.getProperties().setBillingAddress(addrId);

			if (addrId != null)
			{
				uiController.postIn(HIDE_DELAY_FRAMES, d::dismiss);
				cb.onAddressChanged(null);
				return;
			}
		});

		return d;

	}


	/**
	 * Puts two radio buttons above the form. One sends to the billing address and starts disabled;
	 * the other sends to a different address, starts checked and shows the form. Selecting the
	 * billing option hides the form, and the next button then closes the dialog without saving
	 * anything.
	 */
	public static Dialog showShipping(final Context ctx, final Address addressOld, final ListenerAddress cb)
	{
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setAlpha(0.0f);

		ViewAddress va = new ViewAddress(ctx, addressOld, AddressType.SHIPPING_PRIVATE_MAIL);

		final RadioButton rBill;
		final RadioButton rDiff;
		int pad = UIProperties.GetPadding();
		int ppad = pad * 2;
		RadioGroup rgroup = new RadioGroup(ctx);
		rgroup.setOrientation(LinearLayout.VERTICAL);
		rgroup.setPadding(ppad, ppad, ppad, ppad);


		{

			rBill = new AppCompatRadioButton(ctx);
			rBill.setText(ctx.getString(R.string.checkout_send_to_billing_address));
			rBill.setMovementMethod(LinkMovementMethod.getInstance());

			rBill.setOnCheckedChangeListener((v, ischecked) -> {

				if (ischecked)
				{
					// INVISIBLE keeps the form's space, and the next button reads this visibility
					// to decide whether to save.
					va.setVisibility(View.INVISIBLE);
				}

			});

			// Stays disabled unless the background check below finds the billing address usable.
			rBill.setEnabled(false);
			rBill.setSingleLine(false);
			rBill.setPadding(pad, pad, pad, pad);
			rgroup.addView(rBill, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}

		{
			rDiff = new AppCompatRadioButton(ctx);
			rDiff.setText(ctx.getString(R.string.checkout_send_to_other_address));
			rDiff.setMovementMethod(LinkMovementMethod.getInstance());

			rDiff.setOnCheckedChangeListener((v, ischecked) -> {
				if (ischecked)
				{
					va.setVisibility(View.VISIBLE);
				}
			});

			rDiff.setEnabled(true);
			rDiff.setSingleLine(false);
			rDiff.setPadding(pad, pad, pad, pad);
			rgroup.addView(rDiff, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			rDiff.setChecked(true);
		}

		// The billing option is offered only if the billing address is non-empty and either equals
		// addressOld or has an ISO country present in the ordering details' country list. Any
		// exception only logs a warning and leaves the option disabled.
		Forked.forkRunIgnoreInterrupt(() -> {


			boolean enableRadioButtonForBillingAddress = false;
			try
			{
				XTCIService xtciService = AbsApplicationCewe.getXtciService(ctx);
				Address billingAddress = xtciService.getBillingAddressAsync().get();

				if (billingAddress.isEmpty())
				{
					return;
				}

				if (!billingAddress.equals(addressOld))
				{
					// check whether installation id country supports this
					for (Country c : xtciService.getOrderingDetails().getContent().getCountries().getCountries())
					{
						if (c.getId().equals(billingAddress.getIsoCountry()))
						{
							enableRadioButtonForBillingAddress = true;
							break;
						}
					}
				}
				else
				{
					enableRadioButtonForBillingAddress = true;
				}
			}
			catch (Exception e)
			{
				LoggerFactory.getLogger(DialogAddress.class).warn(e.getMessage());
			}

			if (enableRadioButtonForBillingAddress)
			{
				// Widget changes are posted to the main thread. Checking rBill fires its listener,
				// which hides the form, and the group unchecks rDiff.
				main.runNow(() -> {
					rBill.setEnabled(true);
					rBill.setChecked(true);
				});
			}

		});

		ll.addView(rgroup, new LayoutLinear.LayoutParams(LayoutLinear.LayoutParams.MATCH_PARENT, LayoutLinear.LayoutParams.WRAP_CONTENT));

		ll.addView(va);

		FullscreenDialogBuilder b = UtilDialog.createOptionalFullscreenWrapped(ctx, ll,
				ctx.getString(R.string.sc_title_shipping_address), 0.8f,
				new DialogDelivery.DialogDeliverySizeSpec());
		b.setAutoDismiss(false);
		b.setBackButtonListener(cb::onCancel);
		// When the form is visible it is saved as a Shipping address, and the result arrives
		// through va's listener. Otherwise the billing option is selected, so the dialog is
		// dismissed later and the caller is given null.
		b.setNextButtonListener(d -> {

			if (va.getVisibility() == View.VISIBLE)
			{
				va.onSaveAlterations(AddressEnums.Type.Shipping);
			}
			else
			{
				UIController.getInstance(ctx).postIn(HIDE_DELAY_FRAMES, () -> d.dismiss());
				cb.onAddressChanged(null);
				return;
			}
		});

		Dialog d = b.create().show();

		// Unlike billing, the saved id is handed to the caller and nothing is written to the cart
		// here. A null id keeps the dialog open.
		va.setListener(addrId -> {
			if (addrId == null)
			{
				return;
			}
			UIController.getInstance(ctx).postIn(HIDE_DELAY_FRAMES, () -> d.dismiss());
			cb.onAddressChanged(addrId);
		});


		//start delayed animation as soon as address is fully loaded

		Task.create(
				Exec.inBackground(),
				()->{
					va.isFullyLoaded();
					return Result.none();
				})
				.whenDone(Exec.inMain(),
						r->{
							// The same 150 ms fade as for billing, but applied to the whole
							// container, so the radio group fades in together with the form.
							main.runDelayed(150l,()->{
								ObjectAnimator animator = ObjectAnimator.ofFloat(ll, View.ALPHA, 0f, 1f).setDuration(
										ll.getResources().
												getInteger(android.R.integer.config_shortAnimTime));
								animator.start();
							});
							return Result.none();
						});



		return d;
	}

	/**
	 * Loads the cart, customization and resource modules under a non-cancelable waiting dialog,
	 * then shows the message on the main thread. An InterruptedException from that loading is only
	 * printed. The okay button runs removeAddressAndDeliveryType, and the partner-change button is
	 * added only in a multi-customer setup. When abortProcess is given, it runs on every dismissal
	 * whatever viaButtons says.
	 */
	public static void showEFTACrossCountryRegistrationDialog(Context ctx,
												 Runnable removeAddressAndDeliveryType,
												 Runnable abortProcess)
	{
		WaitingDialog.forRunnable(ctx, false, null,
				() -> {
					try
					{
						CWMCart mCart = AbsApplicationCewe.getMCart(ctx);
						CWMCustomization cwmCustomization = AbsApplicationCewe.getCWMCustomization(ctx);
						CWResources ceweResources = AbsApplicationCewe.getCeweResources(ctx);

						main.runNow(() -> {

							DialogBuilderMessage msg = Dlg.buildMessage(ctx);
							Result<Pair<String, String>, Exception> partnerPair = UtilPartnerSelection.getPartnerNameAndCountry(ctx);
							String defaultPartner = ctx.getString(R.string.other_unknown);

							// If the partner lookup fails, the message is just the "unknown"
							// string rather than the formatted partner sentence.
							msg.setMessage(partnerPair.isOk() ?
									ctx.getString(R.string.dialog_partner_shipping, partnerPair.get().first + ", " + partnerPair.get().second)
									: defaultPartner);

							msg.addButton(R.string.button_okay, (Dialog dlg) ->
							{
								dlg.dismiss();

								CEWECartProperties newProp = new CEWECartProperties(mCart.getProperties().getProperties());
								newProp.setShippingAddress(null);
								newProp.setDeliveryType(null);
								mCart.commit();

								if (removeAddressAndDeliveryType != null)
									removeAddressAndDeliveryType.run();
							});

							if (UtilCountrySelection.isMulticustomer(ceweResources, cwmCustomization))
								msg.addButton(R.string.dialog_partner_country_change, (Dialog dlg) ->
								{
									dlg.dismiss();
									UtilPartnerSelection.resetPartner(ctx);
								});

							Dialog option = msg.create();
							if (abortProcess != null)
							{
								option.setOnDismissListener((Dialog.ListenerOnDismiss<DialogMessage>) (dialog, viaButtons) -> {
									abortProcess.run();
								});
							}
							option.show();
						});

					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				});

	}


	/**
	 * Callbacks from the address dialogs. onAddressChanged receives null from showBilling and from
	 * the shipping-to-billing choice, and an id only when a shipping address was saved.
	 */
	public interface ListenerAddress
	{
		/**
		 * @param selAdr the new selected address
		 */
		void onAddressChanged(Long selAdr);

		void onCancel(Dialog d);

		void onDelete(Address selected, Dialog d);
	}
}
