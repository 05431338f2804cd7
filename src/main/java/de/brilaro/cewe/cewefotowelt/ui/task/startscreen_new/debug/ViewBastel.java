/*
 * Builds a scrollable developer screen of buttons that open app features, show test dialogs and
 * notifications, or run diagnostics and benchmarks. The constructor creates a vertical
 * LinearLayout, init() fills it and attaches inline listeners, and the layout is wrapped in a
 * ScrollView that a NavigableFrame shows as its content. Many buttons get no listener in init();
 * the owner wires them later through the matching setAction methods, each of which binds a
 * Runnable. A second group of buttons is only collected in a list and is inserted into the layout
 * when the reveal button is pressed. Slow work such as the price-list request, the benchmark and
 * the resource fill runs off the UI thread through Forked, Task with Exec.inBackground(), or a
 * plain Thread.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import android.app.Notification;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.MapActivity;
import de.brilaro.cewe.applib.core.analytics.firebaseremote.UtilFirebaseRemoteConfig;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.service.projects.CMPTransferJobsData;
import de.brilaro.cewe.applib.core.service.projects.CMPTransferNotificationBuilder;
import de.brilaro.cewe.applib.core.service.projects.DebuggingHelperService;
import de.brilaro.cewe.applib.core.utils.Season;
import de.brilaro.cewe.applib.core.utils.SimpleEvent;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cases.CWProjectCase;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.shinyfilepicker.ShinyFilepickerState;
import de.brilaro.cewe.fatlib.Callback;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.view_navigation.NavigableFrame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Extends FrameLayout so the owner can place it directly; its only direct child is the
 * NavigableFrame, which holds the scrolling button list.
 */
public class ViewBastel extends FrameLayout {

    /**
     * Vertical container for every visible button; child positions matter because the reveal
     * button is inserted at index 5 and the deferred buttons at index 2.
     */
    private LinearLayout mMainLl;

    /**
     * These buttons are created and added in init(); those without an inline listener stay inert
     * until the owner calls the matching setAction method.
     */
    private Button mBtnStartScreen;
    private Button mChristianDemSeinButton;
    private Button mTestNewCalInEditor;
    private Button mBtnServiceDialog;
    private Button mBtnAssistentManager;
    private Button mBtnEditorPostcard;
    private Button mBtnEditorBook;
    private Button mBtnPoster;
    private Button mBtnWallDeco;
    private Button mBtnPriceList;
    private Button mBtnLicenses;
    private Button mGeoButton;
    private Button mBtnLocFinder;
    private Button mBtnCart;
    private Button mBtnOrderInfo;
    private Button mBtnHandyHuelle;
    private Button mBtnWorkspaceManager;
    private Button mBtnOldStartScreen;
    private Button mBtnNewCalendar;
    private Button mBtnNewBook;
    private Button mBtnNewPostcardFPC52;
    private Button mBtnNewPostcardFPC53;
    private Button mBtnPhotoscreen;
    private Button mBtnByEric;
    private Button mCrashButton;

    private Button mBtnDrawSettings;
    private Button mBtnCrashFuture;
    private Button mBtnLeakDetection;

    private Button mBtnNewCard;
    private Button mBtnCardDesignChooser;
    private Button mBtnNewAdventCalendar;
    private Button mNewViews;
    private Button mBtnTestInternetDialog;
    private Button mBtnTestLocalChannelErrorDialog;
    private Button mBtnExpressCheckout;
    private Button mBtnPrintCreative;

    /**
     * Supplies the context, the workspace for the benchmark, the module registry for the resource
     * fill, and forward navigation for the file picker.
     */
    private UIController mController;

    /**
     * Buttons kept out of the layout until the reveal button is pressed; createButton puts new
     * entries at the front, while the others are appended at the end.
     */
    private ArrayList<View> mBtnsEricsButtons;
    private Button mBtnOrderInfoIntentTest;
    private Button mBtnOrderInfoIntentTest2;

    /**
     * The steps run in a fixed order: mMainLl must exist before init() adds to it, and init() must
     * finish before any setAction call, because the setters dereference button fields that init()
     * assigns.
     */
    public ViewBastel(UIController controller) {
        super(controller.getContext());
        // Logs the controller's activity and context at error level so they show up in default log
        // output.
        LoggerFactory.getLogger(getClass()).error("######### {} {}", controller.getActivity(), controller.getContext());
        mController = controller;
        mMainLl = new LinearLayout(controller.getContext());
        mMainLl.setOrientation(LinearLayout.VERTICAL);

        init();
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(mMainLl, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The assignment inside the addView call stores the frame for later use; forwardTo then
        // shows the scroll view as the frame's current content.
        addView(mNavigableFrame = new NavigableFrame(getContext()));
        mNavigableFrame.forwardTo(scrollView);
    }

    private void init() {
        // mViewCount is static and is compared before it is incremented, so only the first
        // instance created in the process gets this background; later instances keep the default
        // one.
        if (mViewCount++ == 0) {
            setBackgroundColor(0xff2A8E26);
        }

        TextView v = new TextView(getContext());
        v.setText("BastelStartScreen");

        mMainLl.addView(v);

        // Must be created before any createButton call or any direct add below, since those all
        // write into this list.
        mBtnsEricsButtons = new ArrayList<>();

        mBtnStartScreen = new Button(getContext());
        mBtnStartScreen.setText("Startscreen");
        mMainLl.addView(mBtnStartScreen);

        mBtnOldStartScreen = new Button(getContext());
        mBtnOldStartScreen.setText("Old Startscreen");
        mMainLl.addView(mBtnOldStartScreen);

        mChristianDemSeinButton = new Button(getContext());
        mChristianDemSeinButton.setText("Timo dem sein Button");
        mMainLl.addView(mChristianDemSeinButton);
        mTestNewCalInEditor = new Button(getContext());
        mTestNewCalInEditor.setText("Test new Calendar in Editor");
        mMainLl.addView(mTestNewCalInEditor);

        mCrashButton = new Button(getContext());
        mCrashButton.setText("Crash");
        mMainLl.addView(mCrashButton);

        mBtnHandyHuelle = new Button(getContext());
        mBtnHandyHuelle.setText("Handyhülle");
        mMainLl.addView(mBtnHandyHuelle);

        mBtnExpressCheckout = new Button(getContext());
        mBtnExpressCheckout.setText("Express Checkout");
        mMainLl.addView(mBtnExpressCheckout);


        mBtnEditorPostcard = new Button(getContext());
        mBtnEditorPostcard.setText("Editor Postcard");
        // Both editor buttons get a 10 dp bottom margin, converted to pixels by
        // UIProperties.dipToPix, which separates them from the buttons that follow.
        LinearLayout.LayoutParams paramsEditor = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsEditor.bottomMargin = UIProperties.dipToPix(10);
        mMainLl.addView(mBtnEditorPostcard, paramsEditor);

        mBtnEditorBook = new Button(getContext());
        mBtnEditorBook.setText("Editor Book");
        LinearLayout.LayoutParams paramsEditorBook = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsEditorBook.bottomMargin = UIProperties.dipToPix(10);
        mMainLl.addView(mBtnEditorBook, paramsEditorBook);

        mBtnPrintCreative = new Button(getContext());
        mBtnPrintCreative.setText("Create Creative Print");
        mMainLl.addView(mBtnPrintCreative);

        mBtnPoster = new Button(getContext());
        mBtnPoster.setText("Create Poster 30x90PPP");
        mMainLl.addView(mBtnPoster);

        mBtnWallDeco = new Button(getContext());
        mBtnWallDeco.setText("Create WallDeco 30x90AGP");
        mMainLl.addView(mBtnWallDeco);

        mBtnPriceList = new Button(getContext());
        mBtnPriceList.setText("price list");
        // Full width with wrapped height and no margin, unlike the editor buttons above.
        LinearLayout.LayoutParams paramsPriceList = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mMainLl.addView(mBtnPriceList, paramsPriceList);

        mBtnLicenses = new Button(getContext());
        mBtnLicenses.setText("show licenses");
        LinearLayout.LayoutParams paramsShowLicenses = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mMainLl.addView(mBtnLicenses, paramsShowLicenses);

        mBtnServiceDialog = new Button(getContext());
        mBtnServiceDialog.setText("Show Management CONSOLE");
        mMainLl.addView(mBtnServiceDialog);

        mBtnWorkspaceManager = new Button(getContext());
        mBtnWorkspaceManager.setText("Show Workspace Manager");
        mMainLl.addView(mBtnWorkspaceManager);

        mBtnAssistentManager = new Button(getContext());
        mBtnAssistentManager.setText("Show Assistent Manager - Calendar");
        mMainLl.addView(mBtnAssistentManager);

        mBtnPhotoscreen = new Button(getContext());
        mBtnPhotoscreen.setText("New Photoscreen");
        mMainLl.addView(mBtnPhotoscreen);

        mBtnLocFinder = new Button(getContext());
        mBtnLocFinder.setText("Location Finder");
        mMainLl.addView(mBtnLocFinder);

        mBtnCart = new Button(getContext());
        mBtnCart.setText("Cart");
        mMainLl.addView(mBtnCart);

        mBtnNewPostcardFPC52 = new Button(getContext());
        mBtnNewPostcardFPC52.setText("New Postcard FPC52");
        mMainLl.addView(mBtnNewPostcardFPC52);

        mBtnNewPostcardFPC53 = new Button(getContext());
        mBtnNewPostcardFPC53.setText("New Postcard FPC53");
        mMainLl.addView(mBtnNewPostcardFPC53);

        mBtnNewBook = new Button(getContext());
        mBtnNewBook.setText("New Book");
        mMainLl.addView(mBtnNewBook);

        mBtnNewCalendar = new Button(getContext());
        mBtnNewCalendar.setText("Kalendar");
        // VISIBLE is already the default for a new view, so this call leaves the state unchanged.
        mBtnNewCalendar.setVisibility(View.VISIBLE);
        mMainLl.addView(mBtnNewCalendar);

        mBtnDrawSettings = new Button(getContext());
        mBtnDrawSettings.setText("Drawing Settings");
        mMainLl.addView(mBtnDrawSettings);
        mBtnDrawSettings.setVisibility(View.VISIBLE);

        mBtnCrashFuture = new Button(getContext());
        mBtnCrashFuture.setText("Crash in Future");
        mMainLl.addView(mBtnCrashFuture);
        mBtnCrashFuture.setVisibility(View.VISIBLE);

        mBtnLeakDetection = new Button(getContext());
        mBtnLeakDetection.setText("detect leaks");
        mMainLl.addView(mBtnLeakDetection);

        mBtnNewCard = new Button(getContext());
        mBtnNewCard.setText("Create new greeting card");
        mMainLl.addView(mBtnNewCard);

        mBtnCardDesignChooser = new Button(getContext());
        mBtnCardDesignChooser.setText("Go to card design chooser");
        mMainLl.addView(mBtnCardDesignChooser);

        mBtnNewAdventCalendar = new Button(getContext());
        mBtnNewAdventCalendar.setText("Create new advent calendar");
        mMainLl.addView(mBtnNewAdventCalendar);

        mBtnOrderInfo = new Button(getContext());
        mBtnOrderInfo.setText("GoTo Order Info");
        // The order-info buttons and the remote-config button below go only into the deferred
        // list, not into mMainLl, so they appear only after the reveal button is pressed.
        mBtnsEricsButtons.add(mBtnOrderInfo);

        mBtnOrderInfoIntentTest = new Button(getContext());
        mBtnOrderInfoIntentTest.setText("Order-Info-Intent-Test");
        mBtnsEricsButtons.add(mBtnOrderInfoIntentTest);

        mBtnOrderInfoIntentTest2 = new Button(getContext());
        mBtnOrderInfoIntentTest2.setText("Order-Info-Intent-Test 2");
        mBtnsEricsButtons.add(mBtnOrderInfoIntentTest2);

        mGeoButton = new Button(getContext());
        mGeoButton.setText("Karte testen");
        mMainLl.addView(mGeoButton);
        // Starts the map screen with both the "Address" and "LatLng" entries set to null in the
        // bundle.
        mGeoButton.setOnClickListener(view -> {
            MapActivity ma = new MapActivity();
            Bundle data = new Bundle();
            data.putString("Address", null);
            data.putParcelable("LatLng", null);
            ma.start(getContext(), data);
        });

        Button t = new Button(getContext());
        t.setText("Fetch Remote Config");
        t.setOnClickListener(view -> {
            UtilFirebaseRemoteConfig.fetchRemoteConfig(getContext());
        });
        mBtnsEricsButtons.add(t);


        // The request runs through Forked.forkRunIgnoreInterrupt so the network call stays off the
        // UI thread. It asks for one shipping group, one transfer model and one discount type,
        // then logs each returned article's type and max page count under the "Testing" logger. An
        // XTCIException is only printed, so the click has no visible outcome in either case.
        createButton("Test pricelistRequest",view -> {

            Forked.forkRunIgnoreInterrupt(() -> {
                    List<ShippingGroup> sg = new ArrayList<>();
                    sg.add(ShippingGroup.PHOTOBOOK);

                    List<TransferModel> tm = new ArrayList<>();
                    tm.add(TransferModel.STATIC);

                    List<DiscountType> dt = new ArrayList<>();
                    dt.add(DiscountType.NONE);

                    try {
                        List<Article> list = AbsApplicationCewe.getXtciService(view.getContext()).getPricelist(sg, tm, dt).getContent().getArticles().getArticles();
                        Logger logger = LoggerFactory.getLogger("Testing");
                        for (Article currentArticle : list) {
                            logger.info(currentArticle.getType()+ ",Maxpages: " + currentArticle.getMaxPages());
                        }
                    } catch (XTCIException e1) {
                        e1.printStackTrace();
                    }
                });

        });

        // Inserted at index 5, which places it between "Test new Calendar in Editor" and "Crash".
        // At that point the children are the title text (0), Startscreen (1), Old Startscreen (2),
        // the next two buttons (3, 4) and Crash (5).
        mBtnByEric = new Button(getContext());
        mBtnByEric.setText("Unleash the buttons");
        mMainLl.addView(mBtnByEric,5);
        mBtnByEric.setVisibility(View.VISIBLE);
        // Hides itself with INVISIBLE, so it keeps its space, and an invisible view receives no
        // further taps. Each deferred button is then inserted at index 2, so every insert lands
        // before the previous one and the list order is reversed. With the list [dialog,
        // foreground service, price list, order info, intent test, intent test 2, remote config,
        // create project], the layout reads from index 2: create project, remote config, intent
        // test 2, intent test, order info, price list, foreground service, dialog.
        mBtnByEric.setOnClickListener(view -> {
            if (mBtnByEric.getVisibility() == View.VISIBLE) {
                mBtnByEric.setVisibility(View.INVISIBLE);
            }

            for (View b : mBtnsEricsButtons) {
                mMainLl.addView(b, 2);
                b.setVisibility(View.VISIBLE);
            }
        });

        // Starts the debugging foreground service with an argument of 0; the button goes to the
        // front of the deferred list.
        createButton("Start testing-foregroundservice", view -> {
            DebuggingHelperService.startForegroundService(view.getContext(),0);
        });

        // The waiting dialog runs the block and shows its progress. The block reports 0 first,
        // then steps i by 0.025 with a 100 ms sleep per step, which is about 40 steps or four
        // seconds in total. An interrupt is only printed and the countdown continues.
        createButton("Show testing dialog", (view -> {
            WaitingDialog.forProgressRunnable(view.getContext(), false, "Counting down", (callback) -> {
                callback.notifyProgress(0f);
                for (float i = 0; i <= 1; i += .025F) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    callback.notifyProgress(i);
                }
            });
        }));

        mChristianDemSeinButton.setOnClickListener(view -> {
        });

        // Only shows a "removed!" toast.
        mTestNewCalInEditor.setOnClickListener(view -> {
            Toast.makeText(getContext(), "removed!", Toast.LENGTH_SHORT).show();
        });


        mCrashButton.setOnClickListener(view -> {
            // Despite the button label, this records a non-fatal exception with Crashlytics and
            // the app keeps running.
            FirebaseCrashlytics.getInstance().recordException(new Exception("My custom error message"));
        });

        Button btnCreateProject = new Button(getContext());
        btnCreateProject.setText("CreateProject");
        // Generates a project name, then opens the editor for a CWProjectCase. The callback
        // initializes the case as empty, with a fixed numeric value, the generated name and the
        // label "iPhone X", and passes null for every remaining argument.
        btnCreateProject.setOnClickListener(view -> {
            Class<CWProjectCase> caseClazz = CWProjectCase.class;
            String projectName = UtilProject.getProjectName(getContext());
            UtilProject.goToEditor(caseClazz, getContext(), projectName, cwpc -> {
                cwpc.initEmpty(7324, projectName, "iPhone X", null, null,
                        null, null, null, null);
            });
        });
        mBtnsEricsButtons.add(btnCreateProject);


        mNewViews = new Button(getContext());
        mNewViews.setText("Mein Button");
        mMainLl.addView(mNewViews);
        LinkedList<WeakReference<View.OnClickListener>> refs = new LinkedList<>();
        mNewViews.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // SimpleEvent.create returns an OnClickListener that dispatches to registered
                // listeners. Two empty listeners are registered through WeakReferences, and the
                // olis variable is reassigned between the two calls. call.onClick(null) then fires
                // the dispatch with no view.
                View.OnClickListener call = SimpleEvent.create(View.OnClickListener.class);


                View.OnClickListener olis = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                };
                SimpleEvent.register(call, new WeakReference<>(olis));
                olis = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                };
                SimpleEvent.register(call, new WeakReference<View.OnClickListener>(olis));
                call.onClick(null);
            }
        });


        // Two image views are added with no drawable set.
        ImageView iv = new ImageView(getContext());
        mMainLl.addView(iv);

        ImageView iv2 = new ImageView(getContext());
        mMainLl.addView(iv2);


        Button wiz = new Button(getContext());
        wiz.setText("benchmark the Wiz");
        mMainLl.addView(wiz);
        wiz.setOnClickListener(view -> {
            // Runs on a background executor because runBenchmark blocks while it waits for the
            // index and loads each project.
            Task.create(Exec.inBackground(), () -> {
                final CWWorkspace workspace = mController.getWorkspace();
                runBenchmark(workspace);
                return Result.none();
            });
        });

        mBtnTestInternetDialog = new Button(getContext());
        mBtnTestInternetDialog.setText("Test Internet-Dialog");
        mMainLl.addView(mBtnTestInternetDialog);

        mBtnTestLocalChannelErrorDialog = new Button(getContext());
        mBtnTestLocalChannelErrorDialog.setText("Test local channel error dialog");
        mMainLl.addView(mBtnTestLocalChannelErrorDialog);

        Button trash = new Button(getContext());
        trash.setText("Fill wiz with trash");
        trash.setOnClickListener(view -> {
            // Looks up the resources module from the controller and passes its factory's data
            // source to the fill routine, which does its work on its own thread.
            CWMResources resMod = mController.getCEWE().getModule(CWMResources.class);
            fillWizResourcesWithTrash(resMod.getFactory().getResources());
        });
        mMainLl.addView(trash);

        Button season = new Button(getContext());
        season.setText("Change Season");
        season.setOnClickListener(view -> {
            // Each click moves through a fixed cycle: null, then WINTER, then SUMMER, then back to
            // null. Any other stored value is left unchanged. The field is static, so the override
            // lasts beyond this view. When it is null, the toast shows the computed current season
            // with "(default)" added.
            if (Season.DEBUG_SEASON == null) {
                Season.DEBUG_SEASON = Season.WINTER;
            } else if (Season.DEBUG_SEASON == Season.WINTER) {
                Season.DEBUG_SEASON = Season.SUMMER;
            } else if (Season.DEBUG_SEASON == Season.SUMMER) {
                Season.DEBUG_SEASON = null;
            }
            Toast.makeText(getContext(), "Season is now " + (Season.DEBUG_SEASON == null ? Season.getCurrentSeason() + " (default)" : Season.DEBUG_SEASON), Toast.LENGTH_SHORT).show();
        });

        mMainLl.addView(season);

        Button filepicker = new Button(getContext());
        filepicker.setText("New filepicker design");
        filepicker.setOnClickListener(view -> {
            // Hands the controller a supplier that creates the file-picker state when forward
            // navigation runs.
            mController.setGoingForward(() -> new ShinyFilepickerState(mController) );
        });
        mMainLl.addView(filepicker);
    }

    /**
     * For each of the three measure modes, packs sizes 0, 1, 2, ... into a MeasureSpec and stops
     * at the first size that does not come back unchanged. It prints the last good size and the
     * first bad one, or it prints the size at which the mode bits changed. The size check is
     * expected to fail first at the point where the size no longer fits below the two mode bits.
     */
    private void testMeasureSpecRange() {
        int[] modes = {
                View.MeasureSpec.AT_MOST,
                View.MeasureSpec.EXACTLY,
                View.MeasureSpec.UNSPECIFIED
        };
        for (int i = 0; i < modes.length; i++) {
            int mode = modes[i];
            for (int j = 0; j < Integer.MAX_VALUE; j++) {
                int measureSpec = View.MeasureSpec.makeMeasureSpec(j, mode);
                if (View.MeasureSpec.getSize(measureSpec) != j) {
                    System.out.println("mode: " + mode);
                    System.out.println("still ok: " + (j - 1));
                    System.out.println("to large: " + (j) + "\n");
                    break;
                } else if (View.MeasureSpec.getMode(measureSpec) != mode) {
                    System.out.println("mode corruption: " + j);
                    break;
                }
            }
        }
    }

    /**
     * Runs the simulation on a new thread and catches Throwable, so any failure inside the
     * simulator is printed and does not reach the UI.
     */
    private void fillWizResourcesWithTrash(WIZDataSource resources) {
        new Thread() {
            @Override
            public void run() {
                try {
                    WizTrashSimulator trasher = new WizTrashSimulator(resources);
                    trasher.simulateDLCManager();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // measures how long loading the index and all projects of the workspace takes

    private void runBenchmark(CWWorkspace workspace) {
        // Each phase is timed with System.currentTimeMillis() and logged on its own: loading the
        // index, listing its entries, and loading every project.
        Logger logger = LoggerFactory.getLogger(getClass());

        logger.info("benchmarking wiz start");
        long startindex = System.currentTimeMillis();
        // Blocks until the asynchronous index load completes, which is why the method is only
        // started from a background task.
        DataSource index = workspace.getIndexAsync().await().get();
        logger.info("duration to load index {}", System.currentTimeMillis() - startindex);

        long starttotal = System.currentTimeMillis();
        // Lists the entries under an empty Id scoped to the index's own id, which gives one DTO
        // per stored project.
        List<DTO> dtos = DS.list(index, Id.createEmpty(index.getId())).get();
        logger.info("duration to load dto index {}", System.currentTimeMillis() - starttotal);
        long starts = System.currentTimeMillis();


        for (DTO dto : dtos) {
            // The DTId field of each DTO is the project's id; its last segment is the key passed
            // to workspace.load, and each load result is checked with assertOk.
            Id id = dto.get(DTId.class, null);
            workspace.load(id.getLastSegment()).assertOk();
        }
        long diff = System.currentTimeMillis() - starts;
        // Logs the average time per project using integer division, guarded against zero projects.
        // For example, 5 projects loaded in 1234 ms log an average of 246 ms, and an empty index
        // logs 0.
        logger.info("duration to load {} projects took {} in avg", dtos.size(), dtos.isEmpty() ? 0 : diff / dtos.size());
        logger.info("benchmarking wiz end");

    }

    // posts a test transfer notification built from the given job data
    public void showTestNotification(View view, int jobsStarted, int currentJob, int jobCount, int progress,
                                     int totalSize, int sentData) {
        CMPTransferJobsData transferJobsData = new CMPTransferJobsData();
        transferJobsData.updateData(jobsStarted, currentJob, jobCount, progress, totalSize, sentData);
        CMPTransferNotificationBuilder mNotificationBuilder = new CMPTransferNotificationBuilder(view.getContext());

        // Chooses the conclusion notification when startedJobs() is less than currentJob();
        // otherwise it builds a progress update. Both paths post under the same notification id,
        // so whichever is posted last replaces the earlier one.
        if (transferJobsData.startedJobs() < transferJobsData.currentJob()) {
            NotificationManagerCompat.from(view.getContext()).notify(
                    R.id.notification_cmp_upload_conclusion,
                    mNotificationBuilder.getConclusionNotification(view.getContext(), transferJobsData));

        } else {
            Notification notification = mNotificationBuilder.update(view.getContext(), transferJobsData, true);
            NotificationManagerCompat.from(view.getContext()).notify(
                    R.id.notification_cmp_upload_conclusion, notification);
        }
    }

    /**
     * Each setter replaces the button's single click listener, so calling it again drops the
     * earlier Runnable. The Runnable runs on the UI thread.
     */
    public void setActionLeakDetection(Runnable runnable) {
        mBtnLeakDetection.setOnClickListener(view -> runnable.run());
    }

    /**
     * Same pattern as the other setters; until it is called, the management-console button does
     * nothing when tapped.
     */
    public void setActionShowServiceDialog(Runnable r) {
        mBtnServiceDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionWorkspace(Runnable r) {
        mBtnWorkspaceManager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionAssistent(Runnable r) {
        mBtnAssistentManager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionLocFinder(Runnable r) {
        mBtnLocFinder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionCart(Runnable r) {
        mBtnCart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    /**
     * Editor postcard and editor book are the two buttons with extra bottom spacing; their actions
     * come only from these setters.
     */
    public void setActionEditorPostcard(Runnable r) {
        mBtnEditorPostcard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionEditorBook(Runnable r) {
        mBtnEditorBook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    /**
     * The Startscreen button sits at layout index 1, so it stays at the top even after the reveal
     * inserts the deferred buttons at index 2.
     */
    public void setActionStartScreen(Runnable r) {
        mBtnStartScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionOldStartScreen(Runnable r) {
        mBtnOldStartScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionNewPostcard52(Runnable r) {
        mBtnNewPostcardFPC52.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionNewPostcard53(Runnable r) {
        mBtnNewPostcardFPC53.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionNewBook(final Runnable r) {
        mBtnNewBook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    /**
     * The calendar button is explicitly made visible in init(), but it stays inert until this
     * setter supplies the Runnable.
     */
    public void setActionNewCalendar(final Runnable r) {
        mBtnNewCalendar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionPriceList(final Runnable r) {
        mBtnPriceList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionLicenses(final Runnable r) {
        mBtnLicenses.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionExpressCheckout(final Runnable r) {
        mBtnExpressCheckout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    /**
     * Wires the "Crash in Future" button; unlike the inline Crash button, its behaviour comes
     * entirely from the supplied Runnable.
     */
    public void setActionCrashFuture(final Runnable r) {
        mBtnCrashFuture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    public void setActionPoster(final Runnable r) {
        mBtnPoster.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    public void setActionWallDeco(final Runnable r) {
        mBtnWallDeco.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    public void setActionPrintCreative(final Runnable r) {
        mBtnPrintCreative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    public void setActionNewPhotoscreen(final Runnable r) {
        mBtnPhotoscreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    /**
     * The drawing-settings button is also explicitly made visible in init(); this setter gives it
     * its only action.
     */
    public void setActionDrawingSettings(final Runnable r) {
        mBtnDrawSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    public void setActionGoToCardDesignChooser(final Runnable r) {
        mBtnCardDesignChooser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    public void setActionNewCard(final Runnable r) {
        mBtnNewCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    public void setActionNewAdventCalendar(final Runnable r) {
        mBtnNewAdventCalendar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    /**
     * The two dialog-test buttons near the end of the layout get their actions only through this
     * setter and the next one.
     */
    public void setActionTestInternetDialog(final Runnable r) {
        mBtnTestInternetDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    public void setActionTestLocalChannelErrorDialog(final Runnable r) {
        mBtnTestLocalChannelErrorDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                r.run();
            }
        });
    }

    /**
     * Static, so it counts init() runs across all instances in the process; only the value 0
     * affects anything, through the background-colour check.
     */
    private static int mViewCount;
    private int i;
    /**
     * Package-private and assigned inside the constructor's addView call; it holds the scroll view
     * as its forwarded content.
     */
    NavigableFrame mNavigableFrame;

    /**
     * Creates a button with the given label and listener but does not add it to the layout. It
     * goes to index 0 of the deferred list, so the last button created here comes first in the
     * list.
     */
    private void createButton(String text, OnClickListener onClick) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setOnClickListener(onClick);
        mBtnsEricsButtons.add(0, b);
    }

    /**
     * Callback implementation whose doStuff logs "Cool!" at error level under the inner class's
     * logger.
     */
    private class InterfaceTest implements Callback {

        @Override
        public void doStuff() {
            LoggerFactory.getLogger(getClass()).error("Cool!");
        }
    }
}
