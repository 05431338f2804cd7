/*
 * Runs the shipping step of checkout. A fullscreen dialog lets the user pick a delivery type and
 * shipment method, and each pick is written straight into the shared CartChanges, which is also
 * handed to every listener callback. goToNextStep then looks up the chosen method among the model
 * shipment methods. If that method requires an extra field it first shows an input dialog. It then
 * opens a store or pickup-point finder, or hands control back through ListenerDeliveryNextStep for
 * address entry. The dialogs turn auto-dismiss off and schedule their own dismissal through
 * ctrl.postIn.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import android.content.Context;
import android.os.Bundle;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.dialog.DialogWebsite;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic.ViewDelivery;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.math.Vec2i;

import java.util.Set;

import std.Optional;

/**
 * Static helpers only; all dialog state lives in the CartChanges instance and the listeners passed
 * in by the caller.
 */
public class DialogDelivery {

	public interface ListenerDeliveryDialog {
		void onOk(Dialog dlg, CartChanges cartChanges);

		void onCancel(Dialog dlg, CartChanges cartChanges);

		void onError(Dialog dlg, CartChanges cartChanges);
	}

	public interface ListenerDeliveryNextStep {
		void onEditAdress();

		void onUpdateCheckout(long contentId, String locationId);
	}

	/**
	 * Sizes the shipping dialogs: content fills the visible area, clamped to 250–350 dp wide and
	 * 100–700 dp high, converted to pixels.
	 */
	public static class DialogDeliverySizeSpec implements DialogBuilderContent.SizeSpec {

		@Override
		public Vec2i getSpec(Context ctx, int visibleWidth, int visibleHeight) {
			return new Vec2i(visibleWidth, visibleHeight);
		}

		@Override
		public Integer getContentMinWidth() {
			return UIProperties.dipToPix(250f);
		}

		@Override
		public Integer getContentMinHeight() {
			return UIProperties.dipToPix(100f);
		}

		public Integer getContentMaxWidth() {
			return UIProperties.dipToPix(350f);
		}

		public Integer getContentMaxHeight() {
			return UIProperties.dipToPix(700f);
		}

	}

	/**
	 * Opens a dialog where the user can choose a delivery type.
	 * {@link CartChanges} will be also updated with the user selection.
	 */
	public static Dialog showDelivery(UIController ctrl, ServicePermissions permissions,
			CartChanges cartChanges, ListenerDeliveryDialog listener) {

		ViewDelivery delivery = new ViewDelivery(ctrl, permissions);

		FullscreenDialogBuilder builder = UtilDialog.createOptionalFullscreenWrapped(ctrl.getContext(),
		        delivery, ctrl.getResources().getString(R.string.shipping), .8f, new DialogDeliverySizeSpec());

		// With auto-dismiss off, each button handler decides when the dialog closes; dismissal is
		// posted 10 ms later rather than done inline.
		builder.setAutoDismiss(false);
		builder.setBackButtonListener((dlg) -> {
			listener.onCancel(dlg, cartChanges);
			ctrl.postIn(10, () -> dlg.dismiss());

		});
		builder.setNextButtonListener((dlg) -> {
			ctrl.postIn(10, () -> dlg.dismiss());

			// Keeps only the data of the chosen path: without a shipment method the pickup-point
			// id, user id and phone are cleared; with one, the address is cleared.
			if (cartChanges.getShipmentMethod() == null) {
				cartChanges.setShipmentMethodPickupPointId(null);
				cartChanges.setUserId(null);
				cartChanges.setMobilePhone(null);
			} else {
				cartChanges.setAddress(null);
			}

			listener.onOk(dlg, cartChanges);
		});
		// A cancelling dismissal, as opposed to a button press, is also reported to the listener
		// as onCancel.
		builder.setOnDismissListener((dlg, cancelled) -> {
			if (cancelled) {
				listener.onCancel(dlg, cartChanges);
			}
		});

		Dialog dlg = builder.create().show();

		// Attached after show() so onError can hand the shown dialog to the listener; delivery
		// choices are copied into cartChanges from here on.
		delivery.setListener(new ViewDelivery.IViewDelivery() {
			@Override
			public void onError() {
				listener.onError(dlg, cartChanges);
			}

			@Override
			public void onChangeDelivery(DeliveryType type, ShipmentMethod shipmentMethod) {
				if (cartChanges != null) {
					// A point-of-sale id is kept only for POINT_OF_SALES; any other type clears it
					// before the new type and method are stored.
					if (type != DeliveryType.POINT_OF_SALES) {
						cartChanges.setPosId(null);
					}

					cartChanges.setDeliveryType(type);
					cartChanges.setShipmentMethod(shipmentMethod);
				}
			}
		});

		return dlg;
	}

	/**
	 * Asks for the additional value that shipment method sMV2 requires. The view's next action
	 * validates the trimmed input against the method's pattern and stores it in cartChanges; the
	 * back button and cancelling dismissals report onCancel.
	 */
	public static Dialog showAdditionalShippingRequirements(UIController ctrl,
			de.brilaro.cewe.xtci.model.ShipmentMethod sMV2, CartChanges cartChanges, Address mAddress,
			ListenerDeliveryDialog listenerDeliveryDialog) {
		ViewAdditionalShippingRequirements input =
				new ViewAdditionalShippingRequirements(ctrl, sMV2, cartChanges, mAddress,
				new ViewAdditionalShippingRequirements.ListenerShipmentRequirements() {
					@Override
					public void onClickRegister(String url) {
						// A register link in the view opens its url in a website dialog.
						onExternalAction(url, ctrl);
					}
				});

		FullscreenDialogBuilder builder = UtilDialog.createOptionalFullscreenWrapped(ctrl.getContext(),
				input, ctrl.getResources().getString(R.string.shipping), .8f, new DialogDeliverySizeSpec());

		builder.setAutoDismiss(false);
		builder.setBackButtonListener((dlg) -> {
			ctrl.postIn(10, () -> dlg.dismiss());
			listenerDeliveryDialog.onCancel(dlg, cartChanges);
		});
		builder.setOnDismissListener((dlg, cancelled) -> {
			if (cancelled) {
				listenerDeliveryDialog.onCancel(dlg, cartChanges);
			}
		});

		FullscreenDialog dlg = builder.create();

		input.setOnNextListener((v) -> {
			// fail scenario
			if (!input.getInput().trim().matches(sMV2.getAdditionalFieldPattern())) {
				input.markAsError();
			} else {
				ctrl.postIn(10, () -> dlg.dismiss());
				input.removeErrorMarks();

				// Key "user_id" stores the input as user id; any other key stores it as mobile
				// phone; the other field is cleared so only one is set.
				if (sMV2.getAdditionalFieldKey().equals("user_id")) {
					cartChanges.setUserId(input.getInput().trim());
					cartChanges.setMobilePhone(null);
				} else {
					cartChanges.setUserId(null);
					cartChanges.setMobilePhone(input.getInput().trim());
				}

				listenerDeliveryDialog.onOk(dlg, cartChanges);
			}
		});
		return dlg.show();
	}

	/**
	 * Shows url in a DialogWebsite; load errors go to Dlg.fixShowError with an internet-error
	 * callback, and cancel or completion do nothing.
	 */
	private static void onExternalAction(String url, UIController controller) {
		DialogWebsite websiteDialog = new DialogWebsite(controller.getContext(), url, new DialogWebsite.DialogWebsiteListener() {

			@Override
			public void onError(DialogWebsite.DialogWebsiteError e) {
				Dlg.fixShowError(controller.getContext(), e, Optional.some(new DefaultSourceNameProvider()), Optional.some(new CWInternetErrorCallback(controller)));
				e.printStackTrace();
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onComplete(Bundle bundle) {
			}

		});
		websiteDialog.show();
	}

	/**
	 * Entry point after the delivery choice: opens the additional-field dialog when the chosen
	 * method requires it, otherwise goes straight on to location or address selection.
	 */
	public static void goToNextStep(final UIController ctrl,
			final ListenerDeliveryNextStep listener, LocationFinderFactory.LocationDialogCallback comingStep, CartChanges cartChanges,
			Set<de.brilaro.cewe.xtci.model.ShipmentMethod> shipmentMethods, Address address) {

		final DeliveryType delivery = cartChanges.getDeliveryType();
		ShipmentMethod mShipmentMethod = cartChanges.getShipmentMethod();

		de.brilaro.cewe.xtci.model.ShipmentMethod sMV2 = null;

		// STANDARD_DELIVERY never needs a lookup; other methods are matched by string id, e.g.
		// enum id 7 matches model id "7", and the last match wins.
		if (mShipmentMethod != null && cartChanges.getShipmentMethod() != ShipmentMethod.STANDARD_DELIVERY) {
			for (de.brilaro.cewe.xtci.model.ShipmentMethod sM : shipmentMethods) {
				if (sM.getId().equals("" + cartChanges.getShipmentMethod().getId())) {
					sMV2 = sM;
				}
			}
		}

		// A required flag of 1 inserts the extra input step; error or cancel there closes the flow
		// with comingStep.onClosed(none, true).
		if (sMV2 != null && sMV2.getAdditionalFieldRequired() == 1) {
			DialogDelivery.showAdditionalShippingRequirements(ctrl, sMV2, cartChanges, address, new DialogDelivery.ListenerDeliveryDialog() {
						@Override
						public void onError(Dialog dlg, CartChanges cartChanges) {
							dlg.dismiss();
							comingStep.onClosed(Optional.none(), true);
						}

						@Override
						public void onCancel(Dialog dlg, CartChanges cartChanges) {
							dlg.dismiss();
							comingStep.onClosed(Optional.none(), true);
						}

						@Override
						public void onOk(Dialog dlg, CartChanges cartChanges) {
							dlg.dismiss();

							goToLocationOrAddressDialog(ctrl, listener, comingStep, cartChanges, delivery);

						}
					});

		} else {
			goToLocationOrAddressDialog(ctrl, listener, comingStep, cartChanges, delivery);
		}
	}

	/**
	 * Operator precedence makes this "POINT_OF_SALES, or a shipment method with pickup points
	 * available". In that case the finder searches pickup points for non-standard methods and
	 * stores otherwise. A picked location with a loc id yields onUpdateCheckout(locId, null); one
	 * without yields onUpdateCheckout(-1, id); no pick yields comingStep.onClosed(none, false).
	 */
	private static void goToLocationOrAddressDialog(final UIController ctrl,
			final ListenerDeliveryNextStep listener, LocationFinderFactory.LocationDialogCallback comingStep, CartChanges cartChanges, DeliveryType delivery) {
		// if delivery is set to POS or shipment methods having pickup point then select one store
		if (delivery != null && delivery == DeliveryType.POINT_OF_SALES || cartChanges.getShipmentMethod() != null && cartChanges.getShipmentMethod().arePickupPointsAvailable()) {
			LocationFinderFactory.getInstance().showDialogSelectStore(ctrl.getContext(), true, finder -> {
				CWMXTCIService xtciService = ctrl.getCEWE().getModule(CWMXTCIService.class);
				CWCXTCIService abstraction = xtciService.getConfigurationAbstraction();
				if (cartChanges.getShipmentMethod() != null && cartChanges.getShipmentMethod() != ShipmentMethod.STANDARD_DELIVERY) {
					finder.search(LocationQuery.queryPickupPoints(abstraction, cartChanges.getShipmentMethod()));
				} else {
					finder.search(LocationQuery.queryStores(abstraction));
				}
			}, (optional, canceled) -> {
				if (optional.isPresent()) {
					if (optional.get().getLocId() != null) {
						listener.onUpdateCheckout(optional.get().getLocId().getValue(), null);
					} else {
						listener.onUpdateCheckout(-1L, optional.get().getId().getValue());
					}
				} else {
					comingStep.onClosed(Optional.none(), false);
				}
			});
		} else { // else enter shipping address or if delivery type is shipping
			listener.onEditAdress();
		}
	}

}
