package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.Locale;

import std.Lang;
import std.None;
import std.Optional;
import std.Procedure;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Creates location finders, choosing the map or list variant, and shows them in a fullscreen
 * dialog. Each instance tracks at most one open dialog in mOpenDialog.
 */
public final class LocationFinderFactory {
    /**
     * Set by the full showDialog and cleared by closeDialog; while it is null, closeDialog does
     * nothing.
     */
    Dialog mOpenDialog;
    private boolean mRestrictToPartnerCountry;

    /**
     * Returns a new instance on every call, so closeDialog only reaches a dialog opened through
     * the same instance.
     */
    public static LocationFinderFactory getInstance() {
        return new LocationFinderFactory();
    }

    private LocationFinderFactory() {
        // private, use getInstance
    }

    private LocationFinder create( @NonNull Context context, @Nullable Locale locale, int textResForSelection, @Nullable AbsExtraBottomView extraBottomView, boolean restrictToLocale,  @Nullable Runnable onNoStoresFound
    ) {
        // Uses the map builder when a Maps or Play services shared library is present, and the
        // list builder otherwise.
        if (isGoogleMapsSupported(context)) {
            BuilderLocationFinderGoogleMap builderLocationFinderGoogleMap = new BuilderLocationFinderGoogleMap(context);
            builderLocationFinderGoogleMap.setLocale(locale);
            builderLocationFinderGoogleMap.setTextResForSelection(textResForSelection);
            builderLocationFinderGoogleMap.setExtraBottomView(extraBottomView);
            builderLocationFinderGoogleMap.setRestrictToPartnerCountry(restrictToLocale);
            builderLocationFinderGoogleMap.setOnNoStoresFoundCallback(onNoStoresFound);
            return builderLocationFinderGoogleMap.create();

        }else {
            BuilderLocationFinderSimpleList builderLocationFinderSimpleList = new BuilderLocationFinderSimpleList(context);
            builderLocationFinderSimpleList.setLocale(locale);
            builderLocationFinderSimpleList.setTextResForSelection(textResForSelection);
            builderLocationFinderSimpleList.setExtraBottomView(extraBottomView);
            builderLocationFinderSimpleList.setOnNoStoresFoundCallback(onNoStoresFound);
            builderLocationFinderSimpleList.setRestrictToPartnerCountry(restrictToLocale);
            return builderLocationFinderSimpleList.create();

        }
    }

    /**
     * Needed data when a selection happens
     */
    public interface LocationDialogCallback {
        /**
         * isAborted is true when the user backs out or no stores are found, and false on a pick or
         * apply. selected may be none in either case.
         */
        void onClosed(@NonNull Optional<StoreLocation> selected, boolean isAborted);
    }

    /**
     * Same as construct but will show a couple of prefilled values
     *
     * @see #showDialog(Context, boolean,int, int, Procedure, LocationDialogCallback)
     */
    public void showDialogSelectStore(@NonNull Context context,
                                      boolean restrictToPartnerCountry,
                                      @NonNull Procedure<LocationFinder> onFinderAvailableCallback,
                                      @NonNull LocationFinderFactory.LocationDialogCallback dialogCallback) {
        showDialog(context,
                restrictToPartnerCountry,
                R.string.locfinder_select_shop,
                R.string.cart_btn_choose_store, onFinderAvailableCallback, dialogCallback);
    }

    /**
     * Shows a ready to go Dialog to the choose store use case.
     * Will need a callback where to get the selected finder or set options
     * and a callback with the selection when user finishes selecting
     * Will set an default extraBottomView and the locationfinder
     * will show on top.
     * see {@link #showDialog(Context, boolean, Procedure, LocationDialogCallback, int, int, AbsExtraBottomView, boolean)} to
     * further modify those
     */
    public void showDialog(@NonNull Context context,
                           boolean restrictToPartnerCountry,
                           int textResForSelection,
                           int titleRes,
                           @NonNull Procedure<LocationFinder> onFinderAvailableCallback,
                           @NonNull LocationDialogCallback dialogCallback) {

        showDialog(context,
                restrictToPartnerCountry,
                onFinderAvailableCallback,
                dialogCallback,
                textResForSelection,
                titleRes,
                createDefaultExtraBottomView(context, textResForSelection, dialogCallback),
                false);
    }

    /**
     * Shows a ready to go Dialog to the choose store use case.
     * Will need a callback where to get the selected finder or set options
     * and a callback with the selection when user finishes selecting
     * Will set an default extraBottomView and the locationfinder
     * will show on top.
     * see {@link #showDialog(Context, boolean, Procedure, LocationDialogCallback, int, int, AbsExtraBottomView, boolean)} to
     * further modify those
     */
    public void showDialog(@NonNull Context context,
                           boolean restrictToPartnerCountry, int textResForSelection,
                           int titleRes,
                           @NonNull Procedure<LocationFinder> onFinderAvailableCallback,
                           @NonNull LocationDialogCallback dialogCallback,
                           boolean showApplyButton) {

        showDialog(context,
                restrictToPartnerCountry,
                onFinderAvailableCallback,
                dialogCallback,
                textResForSelection,
                titleRes,
                createDefaultExtraBottomView(context, textResForSelection, dialogCallback),
                showApplyButton);
    }

    /**
     * Same as construct but will show a couple of prefilled values. Offers the extra factor to use an external extrabottomview. This
     * is for situations where you need some extra button with custom action(options) - e.g the Generic filiale
     * finder use case
     *
     * @see #showDialog(Context, boolean, Procedure, LocationDialogCallback, int, int, AbsExtraBottomView, boolean)
     */
    public void showDialog(@NonNull Context context,
                           boolean restrictToPartnerCountry,
                           @NonNull Procedure<LocationFinder> onFinderAvailableCallback,
                           @NonNull LocationDialogCallback dialogCallback, int textResForSelection, int titleRes,
                           @NonNull AbsExtraBottomView extraBottomView) {

        showDialog(context, restrictToPartnerCountry, onFinderAvailableCallback, dialogCallback, textResForSelection, titleRes, extraBottomView, false);
    }


    /**
     * Generic builder method. Will work with all possible options
     * in this dialog embedding use case
     */
    public void showDialog(@NonNull Context context,
                           boolean restrictToPartnerCountry,
                           @NonNull Procedure<LocationFinder> onFinderAvailableCallback,
                           @NonNull LocationDialogCallback dialogCallback, int textResForSelection, int titleRes,
                           @NonNull AbsExtraBottomView extraBottomView, boolean showApplyButton) {

        // The finder and dialog are built only after the permission flow ends. That flow continues
        // on every outcome, so the dialog also opens when permission is refused.
        requestGPSPermission(context, () -> {
            LocationFinder locationFinder = createLocationFinder(context, textResForSelection, extraBottomView, restrictToPartnerCountry, dialogCallback);
            FullscreenDialogBuilder fullscreenDialogBuilder =
                    FullscreenDialogBuilder.buildAlwaysFullscreenDialog(context,
                            context.getString(titleRes),
                            locationFinder.getView(),
                            0,
                            null);

            fullscreenDialogBuilder.setNoPaddings();
            fullscreenDialogBuilder.setFullScreenModeToWrapContent(false);
            fullscreenDialogBuilder.setCancelable(true);
            // Buttons do not close the dialog themselves; closing goes through closeDialog.
            fullscreenDialogBuilder.setAutoDismiss(false);
            if (showApplyButton && dialogCallback != null) {
                fullscreenDialogBuilder.setTextOk(R.string.button_apply);
                fullscreenDialogBuilder.setNextButtonListener(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        // Reports the current selection as not aborted but leaves the dialog open.
                        dialogCallback.onClosed(locationFinder.getSelectedStore(), false);
                    }
                });
            }
            fullscreenDialogBuilder.setBackButtonListener(dialog -> {
                // Each back press undoes one layer: first an open extra view, then the soft
                // keyboard, and only then the dialog itself, which is reported as aborted.
                if (!locationFinder.closeExtraView()) {
                    if (!UtilsAndroid.closeKeyboard(context, locationFinder.getView().getWindowToken())) {
                        closeDialog(context);
                        if (dialogCallback != null) {
                            dialogCallback.onClosed(locationFinder.getSelectedStore(), true);
                        }
                    }
                }
            });
            fullscreenDialogBuilder.setOnDismissListener(new Dialog.ListenerOnDismiss() {
                @Override
                public void onDismiss(Dialog dialog, boolean b) {
                    // Runs for every dismissal, including those from closeDialog, so the finder is
                    // destroyed whenever the dialog goes away.
                    locationFinder.destroy();
                }
            });

            mOpenDialog = fullscreenDialogBuilder.create().show_2();
            mOpenDialog.show_2();

            // Called after the dialog is shown. Options, queries and locations set by the callback
            // go straight to the already built inner finder.
            onFinderAvailableCallback.apply(locationFinder);

        });
    }

    /**
     * Requests fine location, then checks that location services are on. ignorePrem runs on the
     * main thread in every outcome (granted, refused or failed), after any dialog shown here is
     * dismissed.
     */
    private void requestGPSPermission(Context context, Runnable ignorePrem) {
        ServicePermissions<?> servicePermissions = UIController.getInstance(context).getServicePermissions();
        CWMXTCIService xtciService = UIController.getInstance(context).getCEWE().getModule(CWMXTCIService.class);
        xtciService.getConfigurationAbstraction();

        servicePermissions.request(ServicePermissions.Feature.AccessFineLocation,
                        new ServicePermissions.ShowRationaleForFeature() {
                            @Override
                            public boolean show(ServicePermissions.Feature feature, Task.SettableTask<None> task) {
                                Dlg.buildMessage(servicePermissions.getActivity())
                                        .setMessage(R.string.locfinder_info_location_permission)
                                        .addButton(R.string.button_okay, (dialog) -> {
                                            dialog.dismiss_2();
                                        })
                                        .setOnDismissListener((dialog, canceled) -> {
                                            // Completing the task on dismiss, whichever way the
                                            // dialog closes, lets the permission request continue.
                                            task.set(Result.none());
                                        }).create().show_2();
                                // we show our own Dialog; only the fine location feature continues afterwards
                                return feature.getPermissionId().equals(ServicePermissions.Feature.AccessFineLocation.getPermissionId());
                            }
                        }, false).whenDone(Exec.inMain(), res -> {
            if (res.isOk()) {
                boolean canDoLocation = Locatiety.isLocationServiceAvailable(servicePermissions.getActivity());

                if (!canDoLocation) {
                    Dlg.buildMessage(servicePermissions.getActivity())
                            .setTitle(R.string.dlg_loc_title)
                                        .setMessage(R.string.dlg_loc_msg)
                                        .addButton(R.string.dlg_loc_btn_gotomap, (dialog) -> {
                                            dialog.dismiss_2();
                                        })
                                        .addButton(R.string.dlg_loc_btn_opensettings, (dialog) -> {
                                            // The permission service's activity must be an
                                            // AbsActivityCewe, or the cast below throws.
                                            Intent gpsOptionsIntent = new Intent(
                                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            (((AbsActivityCewe)servicePermissions.getActivity())).startActivity(gpsOptionsIntent);
                                        })
                                        .setOnDismissListener((dialog, canceled) -> {
                                            // Runs whichever button dismissed the dialog, so the
                                            // finder opens even when location stays off.
                                            ignorePrem.run();
                                        }).create().show_2();
                }else {
                    ignorePrem.run();
                }
            } else {
                //maybe there is still a hope, location might be legal anyways at this point
                Lang.println("cannot do locationservice {}", res.getErr());
                ignorePrem.run();
            }

            return Result.none();
        });

    }



    /**
     * Same permission flow as showDialog, but the finder is handed over without a dialog and
     * mOpenDialog is left unchanged. closeDialog calls from the finder's callbacks then only
     * affect a dialog this instance already has open.
     */
    public void checkGPSPermissionAndCreateLocationFinder(@NonNull Context context,
                                                          int textResForSelection,
                                                          @NonNull AbsExtraBottomView extraBottomView, boolean restrictToPartnerCountry,
                                                          @NonNull LocationDialogCallback dialogCallback,
                                                          @NonNull Procedure<LocationFinder> onFinderAvailableCallback) {

        requestGPSPermission(context, new Runnable() {
            @Override
            public void run() {
                LocationFinder locationFinder = createLocationFinder(context, textResForSelection, extraBottomView, restrictToPartnerCountry, dialogCallback);

                onFinderAvailableCallback.apply(locationFinder);
            }
        });
    }


    /**
     * This will create a location-finder from the ground.
     */
    public LocationFinder createLocationFinder(@NonNull Context context,
                                                int textResForSelection,
                                                @NonNull AbsExtraBottomView extraBottomView, boolean restrictToPartnerCountry,
                                                @NonNull LocationFinderFactory.LocationDialogCallback dialogCallback
                                                ) {
        // The finder's locale comes from the XTCI client data built from the current
        // configuration.
        CWConfigAbstraction configAbstraction = UIController.getInstance(context).getCEWE()
                .getModule(CWMConfiguration.class).getConfiguration();
        CWCXTCIService xtciService = new CWCXTCIService(configAbstraction);
        Locale locale = xtciService.getXTCIClientData().getLocale();
        LocationFinder locationFinder = create(context,
                locale,
                textResForSelection,
                extraBottomView, restrictToPartnerCountry,() -> {

                    // Called when no stores are found: closes any open dialog and reports an empty
                    // result as aborted.
                    closeDialog(context);
                    if (dialogCallback != null) {
                        dialogCallback.onClosed(Optional.none(), true);
                    }
                }
        );

        // The value passed to this callback is not used; the selection is read back from the
        // finder instead.
        locationFinder.setOnStoreChosenCallback(selected -> {
            closeDialog(context);
            if (dialogCallback != null) {
                dialogCallback.onClosed(
                        locationFinder.getSelectedStore(), false);
            }
        });


        return locationFinder;
    }


    // closes the current dialog. this is also called when dialogs are closed due to reasons other than the user pressing "close"
    public void closeDialog(@NonNull Context context) {
        if (mOpenDialog != null) {
            // Hides the keyboard through the activity's decor view, so context must resolve to an
            // activity.
            UtilsAndroid.closeKeyboard(context, UtilsAndroid.contextToActivity(context)
                    .getWindow()
                    .getDecorView().getWindowToken());
            mOpenDialog.dismiss_2();
            // Clearing the field makes repeated calls no-ops.
            mOpenDialog = null;
        }

    }

    /**
     * Default bottom view with no store detail view. Its button closes the dialog and reports the
     * given store, or none when it is null, as not aborted.
     */
    private AbsExtraBottomView createDefaultExtraBottomView(final Context context, final int textResForSelection, final LocationDialogCallback dialogCallback) {
        return new AbsExtraBottomView(context) {
            @Override
            protected View getExtraStoreView(StoreLocation location, XTCIService service) throws InterruptedException {
                return null;
            }

            @Override
            public AbsExtraBottomView.ExtraViewButtonClickListener getButtonClickListener() {
                return (view, location) -> {
                    LocationFinderFactory.this.closeDialog(context);
                    if (dialogCallback != null) {
                        dialogCallback.onClosed(location == null ? Optional.none() : Optional.some(location), false);
                    }
                };
            }

            @Override
            public String getButtonText() {
                return getContext().getString(textResForSelection);

            }

            @Override
            protected boolean hasExtraView() {
                return false;
            }

            @Override
            public boolean showCloseButton() {
                // Whether a close button shows is controlled by a boolean resource.
                return getContext().getResources().getBoolean(R.bool.filial_finder_show_close_button);
            }
        };

    }

    private boolean isGoogleMapsSupported(Context context) {
        // checks the system shared libraries for the maps or play services library
       String libraries[] = context.getPackageManager().getSystemSharedLibraryNames();
        // A null library list counts as unsupported; the first matching name returns true.
        if (libraries != null) {
            for (String lib : libraries) {
                if ("com.google.android.maps".equals(lib)) {
                    return true;

                }if ("com.google.android.gms".equals(lib)) {
                    return true;

                }

            }return false;

        }
        return false;

    }

    public enum FinderOptions {
        /**
         * If set, long press on the map will enable the custom picker mode. Means,
         * the location will be set visible by the location marker with an
         * underlying address placeholder at the bottom.
         */
        CUSTOM_PICKER,

        /**
         * If set, the listview will not be shown. This is intended to use the picker mode mostly.
         */
        HIDE_LISTVIEW,

        /**
         * This will highlight the current client position and show a list entry near user location at
         * the top of the list
         */
        SHOW_CLIENT_POSITION,

        /**
         * This will show a listview containing the stores as items on top of the map. This can be collapsed using the expand listview button at the bottom right
         */
        SHOW_LISTVIEW_AS_OVERLAY;
    }

    interface PriceListCallBack {
        Task<PricelistResponse> getPriceListForStore(StoreLocation store);
    }



}
