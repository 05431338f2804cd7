/*
 * Routes the app's UI between states: each opened project goes to the editor, the print list or a
 * store-location step based on its project type, and prior and up navigation both just step
 * backward. The constructor registers this controller on the standard message bus as the
 * startup-fail service and then subscribes once to the ServiceProjects export, caching it for
 * getServiceProjects. Workspace, cart and module manager are looked up from application modules on
 * each call. On-site print projects block the calling thread until a store-location dialog shown
 * on the main thread is confirmed or cancelled.
 */
package de.brilaro.cewe.cewefotowelt.ui;

import android.content.Context;

import java.lang.reflect.Field;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.ui.task.store_picker.LocationFinderDialog;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.property.Property;
import de.brilaro.shoppingcart.CartManager;

import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public class UIController extends de.brilaro.cewe.applib.core.ui.UIController<AbsActivityCewe> {


    @Deprecated
    protected ServiceProjects mWorkaroundServiceProjects;


    public UIController(ServiceActivityEvents<AbsActivityCewe> activityEvents,
            ServicePermissions<AbsActivityCewe> permissions) {
        super(activityEvents, permissions);
        // Registers this instance under the name "STARTUPFAIL_SERVICE" as the implementation of
        // the startup-fail service interface.
        MessageBusFactory.getStandardBus().registerServiceWeakly("STARTUPFAIL_SERVICE",
                CFWModuleManager.CWStartupFailService.class, this);

        performReferenceWorkarounds();
    }

    public ServiceProjects getServiceProjects() {
        return mWorkaroundServiceProjects;
    }

    @Deprecated
    private void performReferenceWorkarounds() {
        // The callback runs once, when ServiceProjects is exported with Running status, and only
        // stores the delivered instance.
        Services.runOnce(this, ServiceDSL.ifExport(ServiceProjects.class, ServiceContainer.ServiceStatus.Running),
                ServiceProjects.class, serviceProjects -> {
                    mWorkaroundServiceProjects = serviceProjects;
                });
    }

    @Override
    protected CWActConfig createActionbarConfigurator() {
        CWActConfig config = new CWActConfig();
        // Applied to each action bar configurator this controller creates, before it is handed
        // back.
        prohibitClickThroughActionMode(config);
        return config;
    }

    @Override
    public void switchToUIStateStart(UIStates.UIDirection direction) {
        ProjectSpecifics.switchToUISStart(direction, this);
    }

    /**
     * override switchToUIState in order to switch to proper ui in case of new project type (prints)
     */
    @Override
    public boolean switchToUIState(UIStates.UIDirection dir, CWProject<?> project) {
        // Types missing from the switch below fall through and return false, telling the caller
        // the project was not handled.
        PhotoworldProjectType type = PhotoworldProjectType.fromId(project.getProjectModelKind());
        switch (type) {
            case WALLDECO:
            case POSTCARD:
            case PUREBOOK:
            case PHOTOBOOK:
            case CALENDAR:
            case GREETING_CARD:
            case POSTER:
            case PHOTOSCREEN:
            case PRINTCREATIVE:
            case ADVENT_CALENDAR:
            case CASES:
            case EVENTBOX:
                // All these types share the generic editor switch, so this path always reports
                // success.
                ProjectSpecifics.switchToUIS(dir, this, "opening editor from project manager", project, false);
                return true;
            case PHOTODESK_OMS:
                // The result depends on the user's answer in the store-location dialog, not on the
                // type alone.
                return goToDFMUIS(dir, (CWProjectAbstractPrints) project);
            case PHOTODESK_XTCI:
                // This photo desk type opens its print list directly, with no store-location step.
                UIStates.setGoing(dir, this, () -> new UIS_XTCIPrintList(this, (CWProjectAbstractPrints) project));
                return true;
        }
        return false;
    }

    /**
     * Shows the store-location dialog on the main thread and waits on a ConditionalBoolean:
     * choosing a location navigates and yields true, while the dismiss callback yields false.
     */
    private boolean goToDFMUIS(UIStates.UIDirection dir, CWProjectAbstractPrints project) {
        ConditionalBoolean cb = new ConditionalBoolean();
        main.runNow(() -> {
            new LocationFinderDialog(getContext(), storeLocation -> {
                // Saves the chosen store location into the project index as an auto-save before
                // choosing the next state.
                project.save(CWProject.SafeKind.Auto, transaction -> {
                    return CWProjectIndex.writeStoreLocation(transaction, storeLocation);
                });


                PrintCollection printCollection = project.getModel().get();
                Property<LastUsedSettings> lastUsedSettings = printCollection.lastUsedSettings();

                // Print settings are needed first when no last-used settings exist or their
                // default article id is null or empty; for example an id of "" opens the
                // all-prints settings, while any non-empty id opens the print list.
                if (!lastUsedSettings.isPresent() ||
                        lastUsedSettings.get().defaultArticleId().get() == null ||
                        lastUsedSettings.get().defaultArticleId().get().isEmpty()) {
                    UIStates.setGoing(dir, this, () -> new UIS_SettingsForAllPrints(this, project));
                } else {
                    UIStates.setGoing(dir, this, () -> new UIS_DFMPrintList(this, project));
                }
                // Set only after navigation is queued, which releases the waiting caller with
                // true.
                cb.set(true);
            }, () -> cb.set(false));
        });
        try {
            // Blocks until the dialog sets a result; if the thread is interrupted the switch
            // counts as failed.
            return cb.get();
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Override
    public void switchToPriorState(UIStates.UIDirection direction) {
        // Prior navigation always takes one step back, ignoring the direction.
        this.goBackward();
    }

    @Override
    public void switchToUpState(UIStates.UIDirection direction, Class<? extends AbsUserInterfaceState> state) {
        // The requested state class is ignored, so up navigation behaves exactly like prior
        // navigation.
        goBackward();
    }

    @Override
    public void switchToUIStateShoppingCart(UIStates.UIDirection direction) {
        UIStates.setGoing(direction, this, () -> {
            return new UIS_Shoppingcart<>(this);

        });
    }

    @Override
    public CWWorkspace getWorkspace() {
        // The module manager is looked up through the application instance on every call, so no
        // reference is cached here.
        CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);
        return workspaceModule.getWorkspace();
    }


    @Override
    public AbsApplicationCewe getApplication() {
        AbsActivityCewe activity = getActivity();
        return activity.getWDYApplication();
    }

    @Override
    public boolean isDebug() {
        // Hard-wired to false for this controller.
        return false;
    }

    public CartManager getShoppingcart() {
        CWMCart cwmCart = getCEWE().getModule(CWMCart.class);
        return cwmCart.getCartmanager();
    }


    /**
     * True shows the development screen and false returns to the start screen; both move backward.
     */
    public void changeModeDev(boolean dev) {
        if (dev) {
            UIStates.setGoing(UIStates.UIDirection.Backward, this, () -> {
                return new UIS_Development(this);
            });
        } else {
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, this, "change dev mode");
        }
    }

    @Override
    @Deprecated
    public CFWModuleManager getCEWE() {
        Context context = getContext();
        return AbsApplicationCewe.getInstance(context).getCEWEModuleManager();
    }

    @Override
    public void restartModules() {
        getActivity().restartModules();
    }

    @Override
    public void resetApplication() {
        AbsApplicationCewe application = getApplication();
        application.reset(getActivity());
    }

    /**
     * Builds the class name from the package, reads a public static field and returns its value.
     * For example, package a.b and "DEBUG" read a.b.BuildConfig.DEBUG. A missing class or field,
     * or a field it cannot access, prints a stack trace and returns null.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Action bar configurator created by createActionbarConfigurator, adding an optional
     * create-suggestion menu action.
     */
    public class CWActConfig extends CWActionbarConfigurator {

        public CWActConfig() {
            super();
        }

        public de.brilaro.cewe.applib.core.ui.UIController<AbsActivityCewe>.CWActionbarConfigurator showCreateSuggestion(
                StandardActionbarConfigurator.OnMenuItemClicked onMenuItemClicked) {

            // The menu is set before the action is bound to its item id, and the method returns
            // this so calls can be chained.
            setActionbarMenu(R.menu.main_activity_actions_create_photobook);
            addAction(R.id.action_create_sugestion, onMenuItemClicked);
            return this;
        }
    }
}
