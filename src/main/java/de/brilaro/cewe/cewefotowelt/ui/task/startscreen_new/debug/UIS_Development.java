/*
 * Builds a developer screen: the constructor creates a ViewBastel view, installs it as content and
 * gives it one Runnable per button. Most actions do one of three things: switch forward to another
 * UI state, create a new project of one product type and open its editor, or search the workspace
 * index for an existing project of a type and open it. Project creation runs on
 * Exec.inLimitedBackground. Progress printing, error dialogs and state switches run in callbacks
 * on Exec.inMain. The remaining actions show test dialogs, a drawing surface or a leak report in
 * the log, or provoke a failing future.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.InfoBundle;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinder;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.startscreen.debug.AbsUISDevelopment;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.UtilCard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.StyleSelectionFragmentCard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.UIS_StyleSelectionCard;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.svg_designs.CardDesign;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.wacom.model.Drawing;
import de.brilaro.wacom.model.PenSettings;
import de.brilaro.wacom.ui.DrawingAreas;
import de.brilaro.wacom.ui.DrawingToolbar;
import de.brilaro.wacom.ui.IDrawingArea;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Function;
import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.AsyncIterator;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.services.ServiceContainer;

/**
 * All behaviour is wired in the constructor; besides it the class only overrides the price list
 * categories, the back button handling and the state name, and adds the shared project name
 * helper.
 */
public class UIS_Development extends AbsUISDevelopment {

   private final int ADDRESS_REQUEST_CODE = 1;

   /**
    * The superclass constructor may throw SwitchingException, which propagates unchanged. Every
    * action registered below closes over the controller argument or the inherited mController and
    * mContext, so the actions act on this state's controller.
    */
   public UIS_Development(final UIController controller) throws SwitchingException {
	super(controller);
	// Stops the app setup progress operation before the view is built, so it does not keep running
	// once this screen takes over.
	SetupProgress.stopOperation();
	final ViewBastel v = new ViewBastel(controller);
	setContentView(v);
	// Provokes a failure on purpose to exercise the future error handling path.
	v.setActionCrashFuture(new Runnable() {
	    @Override
	    public void run() {
		// GCD.submit runs the named Callable, whose only act is to throw a RuntimeException.
		// prepare(...).attach() hands the resulting future to the default future manager for this
		// context, so the failure is reported through that manager rather than thrown on the
		// button's thread.
		DefaultFutureManager.getInstance(getContext()).prepare(GCD.submit("crash provoke", new Callable<Object>() {
		    @Override
		    public Object call() throws Exception {
			throw new RuntimeException("provoked crash");
		    }
		})).attach();
	    }
	});
	v.setActionShowServiceDialog(new Runnable() {
	    @Override
	    public void run() {
		// Shows the management console as a dialog above this state; no state switch happens.
		ViewManagementConsole.showAsDialog(controller);
	    }
	});
	// Switches forward through UIStates, which supplies the applib controller and the
	// ServiceProjects service to the factory lambda that builds the workspace state.
	v.setActionWorkspace(() -> UIStates.setGoingForward(getController(), de.brilaro.cewe.applib.core.ui.UIController.class,
		ServiceProjects.class, (controller1, projects) -> new UIS_Workspace(controller1, projects)));
	v.setActionAssistent(new Runnable() {
	    @Override
	    public void run() {
	    }
	});
	v.setActionLocFinder(new Runnable() {
	    @Override
	    public void run() {

		// The false flag is forwarded unchanged. The first lambda receives the finder and starts a
		// store search. The second lambda is the selection callback: it only logs the chosen entry
		// and does not read isSave.
		LocationFinderFactory.getInstance().showDialogSelectStore(getContext(), false, (LocationFinder finder) -> {
			// mController is cast to the applib controller type to reach the XTCI service module,
			// whose configuration abstraction parameterises the store query.
			final LocationQuery locationQuery = LocationQuery.queryStores(((de.brilaro.cewe.applib.core.ui.UIController) mController)
				.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction());
			finder.search(locationQuery);
		}, (entry, isSave) -> LoggerFactory.getLogger(getClass()).info("selected {}", entry));

	    }
	});
	v.setActionCart(new Runnable() {
	    @Override
	    public void run() {
		// Replaces this state with a new shopping cart state built from the same controller.
		setGoingForward(new OnSwitchState() {
		    @Override
		    public AbsUserInterfaceState switchState() throws SwitchingException {
			return new UIS_Shoppingcart<>(controller);
		    }
		});
	    }
	});
	// Opens an existing postcard instead of creating one. The workspace index is built
	// asynchronously, then queried, and the first matching postcard entry that loads is opened in
	// its editor.
	v.setActionEditorPostcard(new Runnable() {
	    @Override
	    public void run() {

		final CWWorkspace workspace = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace();
		// The index task yields the workspace's DataSource; progress values are only printed to
		// the console on the main executor.
		TaskWithProgress<DataSource, Float> task = workspace.getIndexAsync();
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println
			("{} ", progress));

		// The cast pins the lambda's generic types for whenDone. The callback runs on the main
		// executor and returns Result.none() on every branch.
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<DataSource, std.concurrent.AsyncErr>>) result -> {
		    if (result.hasErr()) {
			// If building the index fails, an exception dialog is shown and no query is made.
			DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, null);
		    } else if (result.isOk()) {
			final DataSource ds = result.get();
			final Executor exec = Exec.inMain();
			// The query keeps every field, filters to projects whose DTProjectStatus is Normal,
			// and sorts by DTLastMod ascending, so the least recently modified projects come
			// first.
			final DSQuery.Projection projection = DSQuery.ProjectionBuilder.all();
			final DSQuery.Filter filter = DSQuery.FilterBuilder.declare().where(DTProjectStatus.class)
				.is(DTProjectStatus.ProjectStatus.Normal).finish();
			final DSQuery.SortingBuilder sortingBuilder = DSQuery.SortingBuilder.declare();
			sortingBuilder.sortBy(DTLastMod.class, DSQuery.SortingDirection.Ascending);
			final DSQuery.Query query = DSQuery.Query.create(projection, filter, sortingBuilder.finish());
			// The iterator delivers its events on the main executor, so the observer below may
			// switch UI states directly.
			final AsyncIterator<DTO> it = AsyncIterator.withEntries(exec, ds, query);

			it.registerDataSetObserver(new AsyncIterator.DataSetObserver<DTO>() {
			    @Override
			    public void onDataSetChanged(AsyncIterator.DataSetChangedEvent<DTO> evt) {
				// Only a NoChanges event is acted on. Appended, Invalidated and Failed are
				// ignored, and any other event type raises a Panic.
				switch (evt.getType()) {
				case Appended:
				case Invalidated:
				    break;
				case NoChanges:
				    // Entries are checked in query order. For entries [book, postcard A, postcard
				    // B], postcard A is opened if it loads, and the inner break leaves the loop,
				    // so B is never tried. If A fails to load, B is tried next. If no postcard
				    // loads, nothing happens.
				    for (DTO p : evt.getEntries().get()) {
					if (p.getAbstraction(DTProjectType.class).get().getValue()
						.equals("cwpostcard")) {
					    // The workspace loads a project by the last segment of the entry's DTId
					    // path.
					    Result<? extends CWProject<?>, DSErr> prjRes = workspace.load(p.get(DTId.class).get()
						    .getLastSegment());
					    if (prjRes.isOk()) {
						ProjectSpecifics
							.switchToUIS(UIStates.UIDirection.Forward, controller,
								"clicking on bastelmenu", prjRes.get(), false);
						break;
					    }
					}
				    }

				    break;
				case Failed:
				    break;
				default:
				    throw new Panic();
				}
			    }
			});
			// Asks the iterator to provide entries up to index Long.MAX_VALUE, which sets no
			// practical upper bound. update then triggers the refresh whose event the observer
			// handles. The observer is registered first, so it is in place before update runs.
			it.provideIndex(Long.MAX_VALUE);
			it.update();
		    }
		    return Result.none();
		});


	    }
	});
	// Follows the same index, query and open flow as the postcard action above, but matches the
	// project type value "cwbook".
	v.setActionEditorBook(new Runnable() {
	    @Override
	    public void run() {


		final CWWorkspace workspace = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace();
		TaskWithProgress<DataSource, Float> task = workspace.getIndexAsync();
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println("{} ", progress));

		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<DataSource, std.concurrent.AsyncErr>>) result -> {
		    if (result.hasErr()) {
			DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, null);
		    } else if (result.isOk()) {
			final DataSource ds = result.get();
			final Executor exec = Exec.inMain();
			final DSQuery.Projection projection = DSQuery.ProjectionBuilder.all();
			final DSQuery.Filter filter = DSQuery.FilterBuilder.declare().where(DTProjectStatus.class)
				.is(DTProjectStatus.ProjectStatus.Normal).finish();
			final DSQuery.SortingBuilder sortingBuilder = DSQuery.SortingBuilder.declare();
			sortingBuilder.sortBy(DTLastMod.class, DSQuery.SortingDirection.Ascending);
			final DSQuery.Query query = DSQuery.Query.create(projection, filter, sortingBuilder.finish());
			final AsyncIterator<DTO> it = AsyncIterator.withEntries(exec, ds, query);

			it.registerDataSetObserver(new AsyncIterator.DataSetObserver<DTO>() {
			    @Override
			    public void onDataSetChanged(AsyncIterator.DataSetChangedEvent<DTO> evt) {
				switch (evt.getType()) {
				case Appended:
				case Invalidated:
				    break;
				case NoChanges:
				    for (DTO p : evt.getEntries().get()) {
					if (p.getAbstraction(DTProjectType.class).get().getValue()
						.equals("cwbook")) {
					    Result<? extends CWProject<?>, DSErr> prjRes = workspace.load(p.get(DTId.class).get()
						    .getLastSegment());
					    if (prjRes.isOk()) {
						ProjectSpecifics
							.switchToUIS(UIStates.UIDirection.Forward, controller,
								"clicking on bastelmenu", prjRes.get(), false);
						break;
					    }
					}
				    }

				    break;
				case Failed:
				    break;
				default:
				    throw new Panic();
				}
			    }
			});
			it.provideIndex(Long.MAX_VALUE);
			it.update();
		    }
		    return Result.none();
		});

	    }
	});
	v.setActionStartScreen(new Runnable() {
	    @Override
	    public void run() {
		// Switches forward to the start screen state through ProjectSpecifics, passing a reason
		// text.
		ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, controller, "new Startscreen");
	    }
	});
	v.setActionOldStartScreen(new Runnable() {
	    @Override
	    public void run() {
		// The old start screen no longer exists; this button only shows a long toast saying so.
		Toast.makeText(getContext(), "Already removed! :O", Toast.LENGTH_LONG).show();
	    }
	});
	// Creates a new empty postcard and opens it. The project name is formatted from the current
	// date on the calling thread before the task is built, so the background callable only reads
	// the captured final string.
	v.setActionNewPostcard52(new Runnable() {
	    @Override
	    public void run() {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
		final String projectName = getRString(R.string.sc_created_at, dateFormat.format(new Date()));

		TaskWithProgress<CWProjectPostcard, Float> task = TaskWithProgress.create(
			Exec.inLimitedBackground(),
			Float.class,
			(TaskWithProgress.Callable<CWProjectPostcard, Float>) context -> {

			    // Creation has two steps. create registers a new project in the workspace with
			    // Normal status, and initEmpty then fills it. A failed create returns its own
			    // error unchanged.
			    Result<CWProjectPostcard, DSErr> result = getCEWE().getModule(CWMWorkspace.class).getWorkspace()
				    .create(CWProjectPostcard.class, projectName, DTProjectStatus.ProjectStatus.Normal);

			    if (result.isOk()) {
				CWProjectPostcard projectPostcard = result.get();
				try {
				    projectPostcard.initEmpty(8838, projectName, null, null);
				} catch (Exception e) {
				    e.printStackTrace();
				    return Result.err(DSErr.auto(e));
				}


				return Result.ok(projectPostcard);
			    } else {
				return Result.err(result.getErr());
			    }
			}
		);
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println
			("{} ", progress));
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<CWProjectPostcard, std.concurrent.AsyncErr>>)
			result -> {
			    // On success the editor for the new project is opened with the last flag true. On
			    // failure an exception dialog is shown whose dismiss listener does nothing.
			    if (result.isOk()) {
				ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controller,
					"clicking on bastelmenu", result.get(), true);
			    } else {
				DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null,
					new Dialog.ListenerOnDismiss() {
					    @Override
					    public void onDismiss(Dialog dialog, boolean canceled) {

					    }
					});
			    }
			    return Result.none();
			});

	    }
	});
	// Performs the same steps with the same arguments as the postcard action above, including the
	// same initEmpty literal and name.
	v.setActionNewPostcard53(new Runnable() {
	    @Override
	    public void run() {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
		final String projectName = getRString(R.string.sc_created_at, dateFormat.format(new Date()));

		TaskWithProgress<CWProjectPostcard, Float> task = TaskWithProgress.create(
			Exec.inLimitedBackground(),
			Float.class,
			(TaskWithProgress.Callable<CWProjectPostcard, Float>) context -> {

			    Result<CWProjectPostcard, DSErr> result = getCEWE().getModule(CWMWorkspace.class).getWorkspace()
				    .create(CWProjectPostcard.class, projectName, DTProjectStatus.ProjectStatus.Normal);

			    if (result.isOk()) {
				CWProjectPostcard projectPostcard = result.get();
				try {
				    projectPostcard.initEmpty(8838, projectName, null, null);
				} catch (Exception e) {
				    e.printStackTrace();
				    return Result.err(DSErr.auto(e));
				}


				return Result.ok(projectPostcard);
			    } else {
				return Result.err(result.getErr());
			    }
			}
		);
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println
			("{} ", progress));
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<CWProjectPostcard, std.concurrent.AsyncErr>>)
			result -> {
			    if (result.isOk()) {
				ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controller,
					"clicking on bastelmenu", result.get(), true);
			    } else {
				DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null,
					new Dialog.ListenerOnDismiss() {
					    @Override
					    public void onDismiss(Dialog dialog, boolean canceled) {

					    }
					});
			    }
			    return Result.none();
			});
	    }
	});
	// Creates a book with a fixed design style. The style is looked up by id, its previews and
	// style dependencies are fetched, and only then is the book initialised with that style and
	// the given titles.
	v.setActionNewBook(new Runnable() {
	    @Override
	    public void run() {

		TaskWithProgress<CWProjectBook, Float> task = TaskWithProgress.create(
			Exec.inLimitedBackground(),
			Float.class,
			(TaskWithProgress.Callable<CWProjectBook, Float>) context -> {

			    Result<CWProjectBook, DSErr> result = getCEWE().getModule(CWMWorkspace.class).getWorkspace()
				    .create(CWProjectBook.class, "Super Urlaub", DTProjectStatus.ProjectStatus.Normal);

			    if (result.isOk()) {
				CWProjectBook projectBook = result.get();
				try {
				    CWResources factory = getCEWE().getModule(CWMResources.class).getFactory();
				    DesignStyleV2 designStyleV2 = factory.getDlcManager().getDesignStyle("125105");
				    try {
					// If ensuring previews fails or is interrupted, the error is logged under the
					// ServicePrefetchDLC logger and creation continues with the style already
					// obtained.
					factory.getDlcManager().ensureDesignStylePreviews("125105");
				    } catch (DLCManager.DLCManagerException | InterruptedException e) {
					LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
				    }
				    // Dependencies are downloaded before initEmpty so the style's resources are
				    // requested first. An exception from the download or from initEmpty ends the
				    // task with a DSErr result.
				    UtilDownload.downloadStyleDependencies(factory.getDlcManager(), designStyleV2, 4);
				    projectBook.initEmpty(8068, "testbuch", "Super Urlaub", 26, designStyleV2);
				} catch (Exception e) {
				    e.printStackTrace();
				    return Result.err(DSErr.auto(e));
				}
				return Result.ok(projectBook);
			    } else {
				return Result.err(result.getErr());
			    }
			}
		);
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println
			("{} ", progress));
		// Result handling matches the other creation actions: open the editor with the last flag
		// true on success, or show an exception dialog on failure.
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<CWProjectBook, std.concurrent.AsyncErr>>) result -> {
		    if (result.isOk()) {
			ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controller,
				"clicking on bastelmenu", result.get(), true);
		    } else {
			DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null,
				new Dialog.ListenerOnDismiss() {
				    @Override
				    public void onDismiss(Dialog dialog, boolean canceled) {

				    }
				});
		    }
		    return Result.none();
		});

	    }
	});
	v.setActionNewCalendar(new Runnable() {
	    @Override
	    public void run() {
		// The calendar settings are built on the calling thread and captured by the background
		// callable: a design id, January of a fixed start year, holidays off and the German
		// locale.
		final CalendariumSettings settings = new CalendariumSettings();
		settings.setDesignId("488-CAL11-SF");
		settings.setStartMonth(CalendariumSettings.Month.JANUARY);
		settings.setStartYear(2014);
		settings.setHolidays(false);
		settings.setLocale(Locale.GERMANY);

		TaskWithProgress<CWProjectCalendar, Float> task = TaskWithProgress.create(
			Exec.inLimitedBackground(),
			Float.class,
			(TaskWithProgress.Callable<CWProjectCalendar, Float>) context -> {

			    // The project is created with a fixed display name that is also passed to
			    // initEmpty as its title, together with the settings above.
			    Result<CWProjectCalendar, DSErr> projectCalendar = getCEWE().getModule(CWMWorkspace.class).getWorkspace()
				    .create(CWProjectCalendar.class, "dein superkalenderjahr", DTProjectStatus.ProjectStatus.Normal);

			    if (projectCalendar.isOk()) {
				CWProjectCalendar calendar = projectCalendar.get();
				try {
				    calendar.initEmpty(9286, "calendar", "dein superkalenderjahr", settings);
				} catch (Exception e) {
				    e.printStackTrace();
				    return Result.err(DSErr.auto(e));
				}
				return Result.ok(calendar);
			    } else {
				return Result.err(projectCalendar.getErr());
			    }
			}
		);
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang
			.println("{} ", progress));
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<CWProjectCalendar, std.concurrent.AsyncErr>>) result -> {
		    if (result.isOk()) {
			ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controller, "clicking on bastelmenu", result.get(), true);
		    } else {
			DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
			    @Override
			    public void onDismiss(Dialog dialog, boolean canceled) {

			    }
			});

		    }
		    return Result.none();
		});
	    }
	});
	v.setActionPriceList(new Runnable() {
	    @Override
	    public void run() {
		// Opens the price list with the categories from getCategoriesToPricelist, which here is
		// every category. The two trailing nulls are forwarded unchanged.
		ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, getController(), "Coming from assistant", getCategoriesToPricelist(), null, null);
	    }
	});
	v.setActionLicenses(new Runnable() {
	    @Override
	    public void run() {
		// Uses the state switching call only to run code. The license bundles are read from XML
		// and listed in a short toast, and switchState returns null instead of a new state.
		setGoingForward(new OnSwitchState() {
		    @Override
		    public AbsUserInterfaceState switchState() throws SwitchingException {
			final List<InfoBundle> infos = InfoBundle.getXMLBundles();
			Toast.makeText(mContext, "Licenses: "+infos, Toast.LENGTH_SHORT).show();
			return null;
		    }
		});
	    }
	});
	v.setActionExpressCheckout(new Runnable() {
	    @Override
	    public void run() {
		setGoingForward(new OnSwitchState() {
		    @Override
		    public AbsUserInterfaceState switchState() throws SwitchingException {
			// Switches to a new express checkout state built with the controller and the flag
			// true.
			return new UIS_CheckoutExpress<>(controller, true);
		    }
		});
	    }
	});

	// Follows the same create, initialise and open flow as the other creation actions for a wall
	// decoration project. The name comes from getProjectName, which is evaluated once for create
	// and again for initEmpty.
	v.setActionWallDeco(new Runnable() {
	    @Override
	    public void run() {

		TaskWithProgress<CWProjectWallDeco, Float> task = TaskWithProgress.create(
			Exec.inLimitedBackground(),
			Float.class,
			(TaskWithProgress.Callable<CWProjectWallDeco, Float>) context -> {

			    Result<CWProjectWallDeco, DSErr> direct = getCEWE().getModule(CWMWorkspace.class).getWorkspace()
				    .create(
					    CWProjectWallDeco.class, getProjectName(), DTProjectStatus.ProjectStatus.Normal);
			    if (direct.isOk()) {
				CWProjectWallDeco projectPoster = direct.get();
				try {

				    // The project is initialised with the default orientation from UtilWDYPPM.
				    projectPoster.initEmpty(8192, getProjectName(), UtilWDYPPM.Orientation.DEFAULT);


				} catch (Exception e) {
				    e.printStackTrace();
				    return Result.err(DSErr.auto(e));
				}

				return Result.ok(projectPoster);
			    } else {
				return Result.err(direct.getErr());
			    }
			}
		);
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println
			("{} ", progress));
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<CWProjectWallDeco, std.concurrent.AsyncErr>>) result -> {
		    if (result.isOk()) {
			ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", result.get(), true);
		    } else {
			DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
			    @Override
			    public void onDismiss(Dialog dialog, boolean canceled) {

			    }
			});
		    }
		    return Result.none();
		});
	    }
	});
	// Follows the same flow as the wall decoration action, for a poster project with its own
	// initEmpty literal and the default orientation.
	v.setActionPoster(new Runnable() {
	    @Override
	    public void run() {

		TaskWithProgress<CWProjectPoster, Float> task = TaskWithProgress.create(
			Exec.inLimitedBackground(),
			Float.class,
			(TaskWithProgress.Callable<CWProjectPoster, Float>) context -> {

			    Result<CWProjectPoster, DSErr> direct = getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(
				    CWProjectPoster.class, getProjectName(), DTProjectStatus.ProjectStatus.Normal);
			    if (direct.isOk()) {
				CWProjectPoster projectPoster = direct.get();
				try {

				    projectPoster.initEmpty(7074, getProjectName(), UtilWDYPPM.Orientation.DEFAULT);


				} catch (Exception e) {
				    e.printStackTrace();
				    return Result.err(DSErr.auto(e));
				}

				return Result.ok(projectPoster);
			    } else {
				return Result.err(direct.getErr());
			    }
			}
		);
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println
			("{} ", progress));
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<CWProjectPoster, std.concurrent.AsyncErr>>) result -> {
		    if (result.isOk()) {
			ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", result.get(), true);
		    } else {
			DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
			    @Override
			    public void onDismiss(Dialog dialog, boolean canceled) {

			    }
			});
		    }
		    return Result.none();
		});
	    }
	});
	// Unlike the other creation actions, initEmpty here also receives the app's resources and its
	// datasource pool. Both are looked up from the context inside the background callable.
	v.setActionNewAdventCalendar(new Runnable() {
	    @Override
	    public void run() {

		TaskWithProgress<CWProjectAdventCalendar, Float> task = TaskWithProgress.create(
			Exec.inLimitedBackground(),
			Float.class,
			(TaskWithProgress.Callable<CWProjectAdventCalendar, Float>) context -> {

			    Result<CWProjectAdventCalendar, DSErr> direct = getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(
				    CWProjectAdventCalendar.class, getProjectName(), DTProjectStatus.ProjectStatus.Normal);
			    if (direct.isOk()) {
				CWProjectAdventCalendar projectAdventCalendar = direct.get();
				try {
				    projectAdventCalendar.initEmpty(AbsApplicationCewe.getCeweResources(getContext()), 7723,
					    getProjectName(), AbsApplicationCewe.getInstance(getContext()).getDatasourcePool(),
					    UtilWDYPPM.Orientation.DEFAULT);

				} catch (Exception e) {
				    e.printStackTrace();
				    return Result.err(DSErr.auto(e));
				}

				return Result.ok(projectAdventCalendar);
			    } else {
				return Result.err(direct.getErr());
			    }
			}
		);
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println
			("{} ", progress));
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<CWProjectAdventCalendar, std.concurrent.AsyncErr>>) result -> {
		    if (result.isOk()) {
			ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", result.get(), true);
		    } else {
			DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
			    @Override
			    public void onDismiss(Dialog dialog, boolean canceled) {

			    }
			});
		    }
		    return Result.none();
		});
	    }
	});
	// initEmpty takes only the name. On success the editor is opened with the last flag false,
	// while the other creation actions pass true.
	v.setActionPrintCreative(new Runnable() {
	    @Override
	    public void run() {

		TaskWithProgress<CWProjectPrintCreative, Float> task = TaskWithProgress.create(
			Exec.inLimitedBackground(),
			Float.class, (TaskWithProgress.Callable<CWProjectPrintCreative, Float>)
				context -> {
			    Result<CWProjectPrintCreative,
				    DSErr> direct = getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(
				    CWProjectPrintCreative.class, getProjectName(), DTProjectStatus.ProjectStatus.Normal);
			    if (direct.isOk()) {
				CWProjectPrintCreative projectPrintCreative = direct.get();
				try {


				    projectPrintCreative.initEmpty(getProjectName());


				} catch (Exception e) {
				    e.printStackTrace();
				    return Result.err(DSErr.auto(e));
				}

				return Result.ok(projectPrintCreative);
			    } else {
				return Result.err(direct.getErr());
			    }
			}
		);
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println
			("{} ", progress));
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<CWProjectPrintCreative, std.concurrent.AsyncErr>>) result -> {
		    if (result.isOk()) {
			ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", result.get(), false);
		    } else {
			DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
			    @Override
			    public void onDismiss(Dialog dialog, boolean canceled) {

			    }
			});
		    }
		    return Result.none();
		});
	    }
	});
	// Both the workspace entry and initEmpty use the same fixed name literal instead of the date
	// based name.
	v.setActionNewPhotoscreen(new Runnable() {
	    @Override
	    public void run() {

		TaskWithProgress<CWProjectPhotoscreen, Float> task = TaskWithProgress.create(
			Exec.inLimitedBackground(),
			Float.class,
			(TaskWithProgress.Callable<CWProjectPhotoscreen, Float>) context -> {

			    Result<CWProjectPhotoscreen,
				    DSErr> direct = getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(
				    CWProjectPhotoscreen.class, "testLeinwand", DTProjectStatus.ProjectStatus.Normal);
			    if (direct.isOk()) {
				CWProjectPhotoscreen projectPhotoscreen = direct.get();
				try {

				    projectPhotoscreen.initEmpty(9082, "testLeinwand", UtilWDYPPM.Orientation.DEFAULT);

				} catch (Exception e) {
				    e.printStackTrace();
				    return Result.err(DSErr.auto(e));
				}

				return Result.ok(projectPhotoscreen);
			    } else {
				return Result.err(direct.getErr());
			    }
			}
		);
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println
			("{} ", progress));
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<CWProjectPhotoscreen, std.concurrent.AsyncErr>>)
			result -> {
			    if (result.isOk()) {
				ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(),
					"clicking on bastelmenu", result.get(), true);
			    } else {
				DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null,
					new Dialog.ListenerOnDismiss() {
					    @Override
					    public void onDismiss(Dialog dialog, boolean canceled) {

					    }
					});
			    }
			    return Result.none();
			});

	    }
	});
	// Opens the card design chooser for one category. A design picked there is turned into a new
	// card project by the provider defined below.
	v.setActionGoToCardDesignChooser(new Runnable() {
	    @Override
	    public void run() {
		// The supplier runs when the controller switches state. It builds a minimal category JSON
		// object that has an id and empty representatives, priceClasses and subCategories arrays,
		// and wraps it in a DesignCategory with an empty second argument.
		mController.setGoingForward(() -> {
		    JSONObject object = new JSONObject();
		    object.put("id", "category-wedding");
		    object.put("representatives", new JSONArray());
		    object.put("priceClasses", new JSONArray());
		    object.put("subCategories", new JSONArray());
		    DesignCategory category = new DesignCategory(object, "");

		    CWResources creativeWelt = controller.getCEWE().getModule
			    (CWMResources.class).getFactory();

		    DLCManager dlcManager = creativeWelt.getDlcManager();
		    // The DLC manager is copied to a final local so the provider lambda below can use it
		    // to ensure fonts.
		    final DLCManager finalDlcManager = dlcManager;

		    // The anonymous subclass overrides createIProjectDataProvider, so choosing a design
		    // runs the provider below to create the card project.
		    return new UIS_StyleSelectionCard((UIController) mController, 9101, category) {
			@Override
			public UtilCard.IProjectDataProvider createIProjectDataProvider(final StyleSelectionFragmentCard.InfoCard infoCard) {
			    // The provider creates a card project, then blocks on ensureFont(...).await() for
			    // each font the chosen design requires, and only then calls createWithDesign. This
			    // way every required font has been requested and awaited before the design is
			    // applied.
			    return (cardDesignData, progressCallback) -> {

				CWMWorkspace cwmWorkspace = getController().getCEWE().getModule(CWMWorkspace.class);
				CWProjectCard cwProjectCard = null;
				Result<CWProjectCard, DSErr> result = cwmWorkspace.getWorkspace()
					.create(CWProjectCard.class, "testKarte", DTProjectStatus.ProjectStatus.Normal);

				if (result.isOk()) {
				    cwProjectCard = result.get();
				    try {
					CWResourcesFactory resourcesFactory = getController().getCEWE()
						.getModule(CWMResources.class).getFactory();

					CardDesign design = new CardDesign(resourcesFactory, cardDesignData);
					for (String font : design.getRequiredFonts()) {
					    finalDlcManager.ensureFont(font).await();
					}

					// UIS_Development.this qualifies the call to this class's private
					// getProjectName from inside the anonymous subclass.
					cwProjectCard.createWithDesign(resourcesFactory, 9101, UIS_Development.this.getProjectName(),
						cardDesignData);
				    } catch (Exception e) {
					e.printStackTrace();
					return Result.err(DSErr.auto(e));
				    }
				    return Result.ok(cwProjectCard);
				}
				return Result.err(result.getErr());
			    };
			}
		    };
		});
	    }
	});
	// Creates an empty card directly through createEmpty with the resources factory, without the
	// design chooser. On success it opens the editor with the last flag true.
	v.setActionNewCard(new Runnable() {
	    @Override
	    public void run() {
		TaskWithProgress<CWProjectCard, Float> task = TaskWithProgress.create(
			Exec.inLimitedBackground(),
			Float.class,
			(TaskWithProgress.Callable<CWProjectCard, Float>) context -> {

			    Result<CWProjectCard, DSErr> result = getCEWE().getModule(CWMWorkspace.class).getWorkspace()
				    .create(CWProjectCard.class, "testKarte", DTProjectStatus.ProjectStatus.Normal);

			    if (result.isOk()) {
				CWProjectCard card = result.get();
				try {
				    CWResources creativeWelt = getCEWE().getModule(CWMResources.class).getFactory();
				    card.createEmpty(creativeWelt, 7235, "testKarte");
				} catch (Exception e) {
				    e.printStackTrace();
				    return Result.err(DSErr.auto(e));
				}

				return Result.ok(card);
			    } else {
				return Result.err(result.getErr());
			    }
			}
		);
		task.withProgress(Exec.inMain(), (TaskWithProgress.ProgressConsumer<Float>) (interruptible, progress) -> Lang.println
			("{} ", progress));
		task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<CWProjectCard, std.concurrent.AsyncErr>>) result -> {
		    if (result.isOk()) {
			ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", result.get(), true);
		    } else {
			DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null,
				new Dialog.ListenerOnDismiss() {
				    @Override
				    public void onDismiss(Dialog dialog, boolean canceled) {

				    }
				});
		    }
		    return Result.none();
		});
	    }
	});
	// Shows a drawing test in a dialog: a toolbar above a texture view drawing area, both bound to
	// one new Drawing and default pen settings.
	v.setActionDrawingSettings(new Runnable() {
	    @Override
	    public void run() {

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		final Drawing drawing = new Drawing();
		DrawingToolbar drawingToolbar = new DrawingToolbar(getContext(), new PenSettings());
		IDrawingArea drawingArea = DrawingAreas.createTextureViewArea(getContext(), drawing, drawingToolbar);


		// Turns on smoothing on the drawing area for the whole drawing.
		drawingArea.setSmoothAll(true);

		layout.setDrawingCacheEnabled(false);
		layout.setMinimumWidth(800);

		// LayoutParams values are pixels. The toolbar gets a fixed width of 1000 and its content
		// height, and the drawing area fills the rest of the vertical layout, which has a minimum
		// width of 800.
		layout.addView(drawingToolbar.getMainLayout(), new LinearLayout.LayoutParams(1000, LinearLayout.LayoutParams
			.WRAP_CONTENT));
		layout.addView(drawingArea.getMainView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(layout);

		// The OK button only dismisses the dialog.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		    }
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	    }
	});
	// Writes a leak report to the log from the service container's module trackings.
	v.setActionLeakDetection(()->{
	    WDYApplication instance = AbsApplicationCewe.getInstance(getContext());

	    LoggerFactory.getLogger(getClass()).info("LEAK REPORT");
	    // Only trackings that report hasLeaked are logged, each followed by a spacer line, between
	    // the LEAK REPORT and END markers. With no leaks, only the two markers appear.
	    for (ServiceContainer.ModuleTrackings trackings : instance.getServiceContainer().getTrackings()) {
		if (!trackings.hasLeaked()) {
		    continue;
		}
		LoggerFactory.getLogger(getClass()).info(trackings.toString());
		LoggerFactory.getLogger(getClass()).info("  ");
	    }
	    LoggerFactory.getLogger(getClass()).info("END");
	});

	//Für verifizierung des Netwerkkomponenten
	v.setActionTestInternetDialog(()-> Task.create(Exec.inMain(),()->{
	    // The task runs on the main executor and builds a ServiceUnavailable error whose Id is
	    // created empty for a named source. The internet error dialog is shown for it with no-op
	    // callbacks, a null argument and the flag false.
	    DSErr err=new DSErr(DSErr.DSErrType.ServiceUnavailable);
	    err.setId(Id.createEmpty("dropbox"));
	DefaultFutureManager.getDialogErrorInternet(mContext,()->{},()->{},err.asException(),null,false).show_2();
	return Result.none();
	}));
	v.setActionTestLocalChannelErrorDialog(()->Task.create(Exec.inMain(),()->{
	    // Shows the generic error dialog for a ServiceUnavailable error that carries a local data
	    // source id and a file path. The dialog is built in a task on the main executor and is
	    // passed no optional extra.
	    DSErr err=new DSErr(DSErr.DSErrType.ServiceUnavailable);
	err.setDataSourceId("local-fs");
	err.setPath(Path.create("local-fs", "test", "test.jpg"));
	Dlg.fixShowError(getController().getContext(),err , Optional.none()).show_2();
	return Result.none();
	}));
    }

    @Override
    protected List<PriceListCategories> getCategoriesToPricelist() {
	// Every price list opened from this screen lists all categories.
	return PriceListCategories.allCategories();
    }

    /**
     * Formats today's date with the user's locale date format and inserts it into the
     * sc_created_at string resource. Each call reads the clock again, so the result depends on
     * when it is called.
     */
    private String getProjectName() {
	DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
	return getRString(R.string.sc_created_at, dateFormat.format(new Date()));
    }

    @Override
    public boolean dispatchBackButtonClick() {
	return false;
    }

    @Override
    public String getName() {
	// Reports the name "startscreen" for this state.
	return "startscreen";
    }
}
