/*
 * Base controller for the app's activity UI. The constructor registers the controller as the
 * process-wide instance, builds the auth cache, and styles the root view and action bar. Failure
 * callbacks from the module manager post dialogs and, for internet loss, block the reporting
 * thread until the user answers. Data-source reads run on background GCD tasks that can trigger
 * login or an internet dialog before retrying. Views can be initialised on forked threads whose
 * thread-local Looper is rebound to the main looper. Per-id loading progress lives in a map that
 * is cleared on every UI-state change.
 */
package de.brilaro.cewe.applib.core.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceActivityUIController;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.UIToolBar;
import de.brilaro.android.core.ui.lifecycle.UIViewGroup;
import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_Wait;
import de.brilaro.cewe.applib.core.ui.task.developercfg.NativeCrashChecker;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.ViewTimeLine;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.uni_image.UniImage;
import de.brilaro.wdg.android.AndroidGraphics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Abstract base that subclasses complete with the module manager, workspace, application, reset
 * and state-switching logic; the nested configurator and looper thread use its context and module
 * manager.
 */
public abstract class UIController<CustomActivity extends AppCompatActivity> extends ServiceActivityUIController<CustomActivity> implements CFWModuleManager.CWStartupFailService, ContextProvider {
	/**
	 * Holds the most recently constructed controller; set in the constructor, read by getInstance
	 * and emptied by clearInstance. Being weak, it does not keep the controller alive.
	 */
	private static WeakReference<UIController> sUiController = new WeakReference<UIController>(null);
	private static int sLooperIndex = 0;
	private static volatile boolean mCanInitAsync = true;

	/**
	 * Default group for threads forked by asyncViewInit when no group is passed; it is a child of
	 * the group of the thread that loads this class.
	 */
	@SuppressWarnings("CanBeFinal")
	public static ThreadGroup mLoopers = new ThreadGroup(Thread.currentThread().getThreadGroup(), "looper");

	/**
	 * When non-null and not finishing, getContext returns this activity instead of the base
	 * context.
	 */
	private CustomActivity mOutsideContext = null;

	/**
	 * Boxed so that null means "not yet set"; isVideoEnabled throws until setVideoEnabled has been
	 * called.
	 */
	private Boolean mIsVideoEnabled;

	private final AuthCacheProvider.AuthCache mAuthCache;
	private final ServicePermissions<CustomActivity> mServicePermissions;

	private List<DTO> mReceivedFiles;

	/**
	 * Progress per data-source id; setURILoadingProgress only ever raises a stored value, and
	 * onSetState clears the whole map.
	 */
	private HashMap<Id,Float> mURILoadingProgress;

	DialogMessage mNotificationDialog;

	/**
	 * getApplication is called here during construction, so a subclass implementation must work
	 * before that subclass's own fields are initialised.
	 */
	public UIController(ServiceActivityEvents<CustomActivity> serviceActivityEvents, ServicePermissions<CustomActivity> servicePermissions) {
		super(serviceActivityEvents);
		// Replaces any earlier instance; the last constructed controller wins.
		sUiController = new WeakReference<>(this);
		mAuthCache = de.brilaro.cewe.applib.core.utils.AuthCache.createAuthCache(getApplication());
		mServicePermissions = servicePermissions;
		getUIViewGroup().setBackgroundColor(Color.WHITE);

		if (API.isHoneycomb()) {
			// Turns off motion-event splitting so a multi-touch gesture is not divided among
			// several child views.
			getViewGroup().setMotionEventSplittingEnabled(false);
		}

		//set the action bar background drawable once for this controller
		getActivity().getSupportActionBar().setBackgroundDrawable(
				getActivity().getResources().getDrawable(
						R.drawable.action_bar_background));

		mURILoadingProgress = new HashMap<>();
	}

	protected void filterImageIntentList(List<Uri> uriList){

		List<Uri> toBeRemoved = new ArrayList<>();

		for (Uri uri : uriList) {
			Logger l = LoggerFactory.getLogger(getClass());
			l.info("Intent-URI: " + uri.toString());
			//only content URIs are kept
			if (uri.getScheme() != null &&
					!uri.getScheme().contains("content")){
				toBeRemoved.add(uri);
			}
		}
		// Removal happens after the loop because removing while iterating the same list with
		// for-each would throw ConcurrentModificationException.
		uriList.removeAll(toBeRemoved);
	}

	/**
	 *  returns a view which can be added to the SideMenu header and provides a close button
	 *  It closes the open Sidemenu
	 * @return - view containing the close button
	 */
	public View getSideMenuHeaderCloseButton() {
		// Builds a square icon with the toolbar height as its side, followed by a text label; both
		// close the side menu.
		FrameLayout frame = new FrameLayout(mContext);

		final int height = getActionbarConfigurator().getToolbarHeight();

		UniImage imageView = new UniImage(getContext());
		Drawable iconBackground = getResources().getDrawable(R.drawable.action_bar_background_hamburger_only);

		imageView.setBackground(iconBackground);
		imageView.setImageResource(R.drawable.global_icon_menu_close);

		float dp   = 10;
		float px   = UIProperties.dipToPix(dp);
		// Padding is a quarter of the toolbar height on each side, so with height 56 the pad is 14
		// and the icon fills the central 28 px of the 56 px square.
		int   pad  = (int) (height / 4f);

		imageView.setPadding(pad, pad, pad, pad);

		imageView.setOnClickListener(v -> {
			getActionbarConfigurator().closeSidemenu();
		});

		frame.addView(imageView, new ViewGroup.LayoutParams(height, height));
		// the word beside the square closes it too
		TextView word = new TextView(mContext);
		word.setText(R.string.button_close);
		word.setGravity(Gravity.CENTER_VERTICAL);
		word.setTextColor(getResources().getColorStateList(R.color.menu_item_text_color, null));
		// The label forwards to the icon's click so both share one close handler.
		word.setOnClickListener(v -> imageView.performClick());
		FrameLayout.LayoutParams wordParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
		// Places the label just after the square plus one pad of gap; with height 56 and pad 14
		// that is a 70 px left margin.
		wordParams.leftMargin = height + pad;
		frame.addView(word, wordParams);

		return frame;
	}


	/** returns true, if and only if a notification dialog is currently showing */
	private boolean isNotificationDialogShowing() {
	    // False when no dialog was ever assigned.
	    return mNotificationDialog != null && mNotificationDialog.isShowing();
	}

	public abstract void restartModules();

	public abstract CFWModuleManager getCEWE();

	public abstract CWWorkspace getWorkspace();

	public abstract AbsApplicationCewe getApplication();

	@Override
	protected final Integer getDefaultBackgroundColor() {
		return null;
	} //use getDefaultColorBackground instead

	public int getDefaultColorBackground() {
		// Opaque light grey in ARGB form, with alpha 0xff.
		return 0xffeaeaea;
	}

	public Drawable getDefaultBackgroundDrawable() {
		return null;
	}

	public abstract void switchToPriorState(UIStates.UIDirection direction);

	public abstract boolean switchToUIState(UIStates.UIDirection direction, CWProject<?> project);

	public abstract void switchToUIStateShoppingCart(UIStates.UIDirection direction);

	public abstract void switchToUIStateStart(UIStates.UIDirection direction);

	@Override
	protected boolean shouldBeInFullScreen() {
		return false;
	}

	public List<PriceListCategories> getPriceListCategoriesForStandardSideMenu() {
		return PriceListCategories.allCategories();
	}

	public abstract void switchToUpState(UIStates.UIDirection direction, Class<? extends AbsUserInterfaceState> clazz);

    public IGraphics getGraphicsForEngines(){
        return AndroidGraphics.getInstance();
    }

    public DataSourcePool getGlobalVFSPool(){
        return getApplication().getVFSPool();
    }

    /**
     * Maps 1 to 7 to the matching long day-name string resource; any other number throws a
     * RuntimeException.
     */
    public String formatDay(int nr) {
        switch (nr) {
            case 1:
                return mContext.getString(R.string.day1_long);
            case 2:
                return mContext.getString(R.string.day2_long);
            case 3:
                return mContext.getString(R.string.day3_long);
            case 4:
                return mContext.getString(R.string.day4_long);
            case 5:
                return mContext.getString(R.string.day5_long);
            case 6:
                return mContext.getString(R.string.day6_long);
            case 7:
                return mContext.getString(R.string.day7_long);
            default:
                throw new RuntimeException("unkown day: " + nr);
        }
    }

    /**
     * Takes a clock time encoded as hours * 100 + minutes. For example, 930 gives "9:30" and 1405
     * gives "14:05"; minutes are zero-padded, hours are not.
     */
    public String formatClockTime(int time) {
        int hour = time / 100;
        int minute = time % 100;
        return hour + ":" + (minute < 10 ? "0" + minute : minute);
    }

    public void openNetworkSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK lets the settings screen start as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Static variant for callers without a controller; NEW_TASK is required when the context is
     * not an activity.
     */
    public static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public static void openBrowser(Context context, String url) {
        openBrowser(context, Uri.parse(url));
    }

    /**
     * Opens the URI with whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if none does.
     */
    public static void openBrowser(Context context, Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public List<DTO> getReceivedFiles(){
		return mReceivedFiles;
	}

	public void setReceivedFiles(List<DTO> receivedFiled){
		mReceivedFiles = receivedFiled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		mIsVideoEnabled = videoEnabled;
	}

	public boolean isVideoEnabled() {
		// Throws a NullPointerException with this message if no value has been set; otherwise it
		// unboxes the value.
		return Objects.requireNonNull(mIsVideoEnabled, "video enabled has not been initialized yet!");
	}

    public void goBackToHome() {
        // The supplier builds a fresh UIS_Wait only when the backward transition asks for it.
        setGoingBackward(() -> new UIS_Wait(UIController.this));
    }

	@Override
	public CustomActivity getActivity() {
		return super.getActivity();
	}

	@Override
	protected CWActionbarConfigurator createActionbarConfigurator() {
		final CWActionbarConfigurator cwActionbarConfigurator = new CWActionbarConfigurator();
		// The base configures the new configurator before it is handed out.
		prohibitClickThroughActionMode(cwActionbarConfigurator);
		return cwActionbarConfigurator;
	}

    @Override
    public void onInternetFailed(Throwable thr) {
        SettableFuture<Object> anyKey = SettableFuture.create();
        post(() -> {
            if (de.brilaro.core.lang.Objects.traceContains(thr, SSLHandshakeException.class)) {
                DefaultFutureManager.showExceptionDialog(mContext, thr, null, null, (dialog, whichButton) -> {
                    getActivity().finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                });
            } else if (XTCIException.isException(thr, 1005)) {
				DefaultFutureManager.showExceptionDialog(mContext, thr, () -> anyKey.set(null), null, null);
            } else {
                DefaultFutureManager.getDialogErrorInternet(mContext, () -> anyKey.set(null), () -> {
                    getActivity().finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }, thr,null, false).show_2();
            }
        });
        try {
            anyKey.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onCrash(Thread thread, Throwable thr) {
        // The checker file is removed before the base crash handling runs; any failure here is
        // swallowed so super.onCrash is still reached.
        try {
            NativeCrashChecker.deleteCheckerFile(getContext());
        } catch (Exception e) {
            //if deleting the file crashes then there is not much we can do..
        }
        super.onCrash(thread, thr);
    }

    @Override
    public void onCriticalError(Throwable thr) {
        // Rethrows wrapped inside the posted runnable, so the error surfaces as an uncaught
        // exception on the thread that runs posted work, not in the caller.
        post(() -> {
            throw new RuntimeException("injected critical error", thr);
        });
    }

    @Override
    public void onClientDisabled(Throwable thr) {
        post(() -> DefaultFutureManager.getDialogClientDisabled(mContext).show_2());
    }

	/**
	 * A value of zero or less removes the entry; a positive value is stored as the maximum of the
	 * new and old values, so progress never moves backwards. For example, 0.4 then 0.2 keeps 0.4,
	 * and a later 0 removes the id.
	 */
	public void setURILoadingProgress(Id id, float i){
		if (i <= 0) {
			mURILoadingProgress.remove(id);
		} else {
			Float val = mURILoadingProgress.get(id);
			if (val != null) {
				mURILoadingProgress.put(id, Math.max(i, val));
			} else {
				mURILoadingProgress.put(id, i);
			}
		}
	}

	public Float getURILoadingProgress(Id id) {
		// Null for ids that have no progress or were removed.
		return mURILoadingProgress.get(id);
	}

	@Override
	public void onSetState(Class<? extends AbsUserInterfaceState> oldState, Class<? extends AbsUserInterfaceState> newState){
		super.onSetState(oldState, newState);
		// Clears after the base has switched state, so progress recorded in the old state does not
		// show in the new one.
		mURILoadingProgress.clear();
	}

	/**
	 * Derives the device's natural orientation from the current orientation and the display
	 * rotation. For example, a device reporting landscape at ROTATION_0 or ROTATION_180 is
	 * naturally landscape. A device reporting landscape at ROTATION_90 matches neither clause and
	 * is naturally portrait.
	 */
	public static int getDeviceDefaultConfigurationOrientation(Context context) {
		WindowManager windowManager =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Configuration config = context.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// Search for the natural position of the device
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) || config.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}


	}

	/**
	 * Chosen only by the tablet check; the USER_ variants let the sensor pick either landscape or
	 * portrait direction.
	 */
	public static  int getDeviceDefaultActivityInfoOrientation(Context context) {
		if (UIProperties.IsScreenTablet()) {
			return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
		} else {
			return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
		}
	}

	/**
	 * Returns free user rotation only when the customization module allows it; a non-rotatable
	 * configuration or any exception while reaching the module falls back to the device default.
	 */
	public int getScreenOrientationDefault() {
		CWMCustomization customization;
        try {
			CFWModuleManager cfwModuleManager = getCEWE();
            customization = cfwModuleManager.getModule(CWMCustomization.class);
			if (customization.getConfiguration().isScreenRotatable()) {
				return ActivityInfo.SCREEN_ORIENTATION_USER;
			}
        } catch (Exception e) {
            //modulemanager not available
        }
		return getDeviceDefaultActivityInfoOrientation(getContext());
    }

	public ListenableFuture<DTO> resolveDoAuth(DataSourcePool pool, Id id){
		return resolveDoAuth(pool, id, null);
	}

	/**
	 * Runs on the "authentication" GCD queue and first tries a plain read. If that fails, it
	 * loops: log in to the source that owns the id's data source, then read again. The error to
	 * classify is the login error if login failed, otherwise the read error. The loop ends with
	 * the DTO, with the read error as an exception when login succeeded but the read still failed,
	 * or with CancellationException when it was stopped by an interrupt or an unresolved internet
	 * dialog.
	 */
	public ListenableFuture<DTO> resolveDoAuth(final DataSourcePool pool, final Id id, String caption) {
		return GCD.submit("authentication", () -> {
			RefBoolean hasFailed = new RefBoolean(false);
			Result<DTO, DSErr> res1 = DS.get(pool, id);
			if (res1.isOk()) {
				return res1.get();
			}

			// The owning source is found from the id's data-source id; null ends the task with
			// NotYetImplementedException.
			final ISourceManager.ISource source = SourceManager.get().guessSourceByDataSourceId(id.getDataSourceId()).get();
			if(source == null) {
				throw new NotYetImplementedException("Unknown datasource id=" + id.getDataSourceId());
			}

			// RefBoolean lets the lambdas below change the loop condition, since locals captured
			// by lambdas must be effectively final.
			RefBoolean retry = new RefBoolean(true);
			do {
				// try to login
				Result<std.None, AsyncErr> loginRes = source.login(UIController.this).await();
				if (loginRes.isOk()) {
					res1 = DS.get(pool, id);
					if (res1.isOk()) {
						return res1.get();
					}
				}

                //@formatter:off
                Err theRefusedFeast = loginRes
                        .hasErr() ? loginRes.getErr() : res1.getErr();

                // Lang.matchTrace runs the first handler below that matches the error; unmatched
                // handles everything the two typed cases do not.
                Lang.<Err, Result<std.None, Err>>matchTrace(theRefusedFeast,
                   Lang.unmatched(theLastCrap -> {
                       // A successful login followed by a failed read is final, so the loop stops
                       // and the read error is thrown; a failed login with an unclassified error
                       // loops to log in again.
                       if (loginRes.isOk()) {
                           retry.set(false);
                           hasFailed.set(true);
                       } else {
                           retry.set(true);
                       }
                       return Result.none();
                   }),
                   Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, channelException -> {
                       // Blocks until the user answers the internet dialog; on a continue the loop
                       // repeats with retry still true, while interruption or the dialog's failure
                       // path stops it.
                       try {
                           resolveMissingInternet(pool, null, channelException.asException()).get();
                       } catch (InterruptedException | ExecutionException e) {
                           retry.set(false);
                       }
                       return Result.none();
                   }),
                   Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, interruptException -> {
                       retry.set(false);
                       return Result.none();
                   })
				);
				//@formatter:on
			} while (retry.get());

			if(hasFailed.get()) {
				throw res1.<DSErr>getErr().asException();
			} else {
				throw new CancellationException();
			}
		});
	}

	/**
	 * Posts the internet dialog, whose first callback completes anyKey with TRUE and whose second
	 * completes it exceptionally with thr. The background task waits on anyKey; after a continue
	 * it re-reads the id, and with a null id it just returns null, as resolveDoAuth uses it. The
	 * failure path surfaces as an ExecutionException from anyKey.get, failing the returned future.
	 */
	public ListenableFuture<DTO> resolveMissingInternet(final DataSourcePool vfs, final Id id, Throwable thr){
		SettableFuture<Boolean> anyKey = SettableFuture.create();


		post(() -> DefaultFutureManager.getDialogErrorInternet(mContext, () -> anyKey.set(Boolean.TRUE), () -> anyKey.setException(thr), thr, null, false).show_2());

		return GCD.submit("connect to internet", () -> {
			anyKey.get(); // internet restored?
			if (id != null) {
				Result<DTO, DSErr> res1 = DS.get(vfs, id);
				if (res1.isOk()) {
					return res1.get();
				} else {
					throw new NotYetImplementedException();
				}
			} else {
				return null;
			}
		});
	}

    /**
     * A single read with no login or dialog; err is not consulted, and any read error ends the
     * task with NotYetImplementedException.
     */
    public ListenableFuture<DTO> resolveIgnoreAuth(final DataSourcePool dataSourcePool, final Id id, Exception err) {
        return GCD.submit("authentication", new java.util.concurrent.Callable<DTO>() {
            @Override
            public DTO call() throws Exception {
                Result<DTO, DSErr> res = DS.get(dataSourcePool, id);
                if (res.isOk()) {
                    return res.get();
                } else {
                    throw new NotYetImplementedException();
                }
            }
        });
    }

	public ServicePermissions<CustomActivity> getServicePermissions() {
		return mServicePermissions;
	}



	@Override
	public AuthCacheProvider.AuthCache getAuthCache() {
		return mAuthCache;
	}

	/**
	 * Posts the runnable to the end of the queue, re-posting it waitExtraFrames more times before
	 * finally running it.
	 *
	 * @param waitExtraFrames The number of extra posts before the runnable is run
	 * @param runnable        The runnable to run after waiting
	 */
	public void postIn(int waitExtraFrames, Runnable runnable) {
		// Each post consumes one frame until the count reaches zero. For example, waitExtraFrames
		// 2 posts three times and runs the runnable in the third; a value of zero or less runs it
		// after the first post.
		post(() -> {
			if (waitExtraFrames <= 0) {
				runnable.run();
			} else {
				postIn(waitExtraFrames - 1, runnable);
			}
		});
	}

	/**
	 * The context argument is not consulted; the result is null once the instance was cleared or
	 * collected.
	 */
	public static UIController getInstance(Context context) {
		return sUiController.get();
	}

	public static void clearInstance() {
		sUiController.clear();
	}

	/**
	 * Uses reflection on Looper's private static ThreadLocal to make the main looper the current
	 * thread's looper. After this, Looper.myLooper() on this thread returns the main looper, and
	 * Handlers created without an explicit looper post to the main queue. If the field cannot be
	 * found or read, the stack trace is printed and the thread is left unchanged.
	 */
	public static void setupMainLooperReference() {
		//replace current thread local looper with the mainlooper reference
		try {
			Field sThreadLocalField = Looper.class.getDeclaredField("sThreadLocal");
			sThreadLocalField.setAccessible(true);
			@SuppressWarnings("unchecked")
			ThreadLocal<Looper> sThreadLocal = (ThreadLocal<Looper>) sThreadLocalField.get(Looper.class);

			sThreadLocal.set(Looper.getMainLooper());
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the callable on the calling thread after rebinding its looper; the callable's
	 * exceptions propagate unchanged.
	 */
	public static <R, E extends Throwable> R syncViewInit(Interrupt.ExceptionalCallable<R, E> callable)
			throws InterruptedException, E {
		setupMainLooperReference();
		return callable.call();
	}

	public static Thread asyncViewInitAtRuntime(ViewGroup viewGroup, Runnable runnable) {
		return asyncViewInitAtRuntime(null, viewGroup, runnable);
	}

	/**
	 * A null runnable, and a view in edit mode, both give a null result; in edit mode the runnable
	 * runs synchronously. Otherwise the runnable runs on a forked thread. Callers must therefore
	 * accept a null Thread.
	 */
	public static Thread asyncViewInitAtRuntime(ThreadGroup group, ViewGroup viewGroup, Runnable runnable) {
		if (runnable == null) {
			return null;
		}
		if (viewGroup != null && viewGroup.isInEditMode()) {
			runnable.run();
			return null;
		} else {
			return asyncViewInit(group, runnable);
		}
	}

	public static Thread asyncViewInit(Runnable runnable) {
		return asyncViewInit(null, runnable);
	}

	public static Thread asyncViewInit(ThreadGroup group, Runnable runnable) {
		// The looper is rebound before the runnable runs, so views it creates bind their handlers
		// to the main queue; the thread is named after the runnable's class to identify it in
		// thread dumps.
		return Forked.forkInto(group == null ? mLoopers : group, () -> {
			setupMainLooperReference();
			Thread.currentThread().setName(runnable.getClass().getName());
			runnable.run();
		});
	}

	/**
	 * Treats the state's transient properties as a stack of maps. It pops the last map, saves the
	 * shortened list and returns the popped map; for example, [a, b] returns b and saves [a]. A
	 * failed load (logged), a null list or an empty list all return null and save nothing.
	 */
	public Map<String, Object> popLastState(AbsUserInterfaceState uiState) {
		List<Map<String, Object>> lastProjectList = new ArrayList<>();

		try {
			lastProjectList = (List<Map<String, Object>>) uiState.loadPropertiesTransient().get();
		} catch (InterruptedException e) {
			Logger l = LoggerFactory.getLogger(uiState.getClass());
			l.warn("failed to load properties", e);
		} catch (ExecutionException e) {
			Logger l = LoggerFactory.getLogger(uiState.getClass());
			l.warn("failed to load properties", e);
		}
		Map<String, Object> lastProjectMap = null;
		if (lastProjectList != null && lastProjectList.size() > 0) {
			lastProjectMap = lastProjectList.get(lastProjectList.size() - 1);
		}
		if (lastProjectMap != null) {
			lastProjectList.remove(lastProjectList.size() - 1);
			uiState.savePropertiesTransient(lastProjectList);
		}
		return lastProjectMap;
	}

	/**
	 * Counterpart of popLastState that appends to the stored list and saves it. If loading fails
	 * or yields null, a fresh list is started, so the saved list then holds only this entry.
	 */
	public void pushLastState(AbsUserInterfaceState uiState, Map<String, Object> lastProjectModel) {
		List<Map<String, Object>> lastProjectList = null;
		try {
			lastProjectList = (List<Map<String, Object>>) uiState.loadPropertiesTransient().get();
		} catch (InterruptedException e1) {
			Logger l = LoggerFactory.getLogger(uiState.getClass());
			l.warn("lastProjectMap not existing", e1);
		} catch (ExecutionException e1) {
			Logger l = LoggerFactory.getLogger(uiState.getClass());
			l.warn("lastProjectMap not existing", e1);
		}
		if (lastProjectList == null) {
			lastProjectList = new ArrayList<>();
		}
		lastProjectList.add(lastProjectModel);
		uiState.savePropertiesTransient(lastProjectList);
	}

	public abstract void resetApplication();

	public void notifySetupCeweIsDone() {
	}

	public UIViewGroup getUIViewGroup() {
		return getViewGroup();
	}

	@Override
	public UIToolBar getToolBar() {
		return super.getToolBar();
	}

	/**
	 * Polls every 50 ms for an exact class match with any of uiStates; subclasses do not count.
	 * For example, millis 120 checks at 0, 50 and 100 ms and returns false after about 150 ms. A
	 * millis of zero or less returns false without checking.
	 */
	public boolean waitForUIS(long millis, Class... uiStates) throws InterruptedException {
		for (long time = 0; time < millis; time += 50L) {
			for (Class<?> neededUIS : uiStates) {
				if (getCurrentUIS().getClass().equals(neededUIS)) {
					return true;
				}
			}

			Thread.sleep(50L);
		}

		return false;
	}

	/**
	 * Returns the outside context if one is set and not finishing, otherwise the super implementation's context.
	 */
	@Override
	public CustomActivity getContext() {
		// Falls back to the base context once the outside activity is finishing.
		if (mOutsideContext == null || mOutsideContext.isFinishing()) {
			return super.getContext();
		}

		return mOutsideContext;
	}

	/**
	 * HandlerThread that, once its looper is prepared, rebinds its own thread-local looper to the
	 * main looper, while its Handler keeps targeting the thread's real looper.
	 */
	protected static class LooperThread extends HandlerThread {
		private Handler mHandler;
		private Looper mRealLooper;

		/**
		 * Guards lazy creation of mHandler, which can be requested from other threads.
		 */
		private Object mHandlerLock = new Object();

		public LooperThread(String name) {
			super(name);
		}

		public LooperThread(String name, int priority) {
			super(name, priority);
		}

	    /* does NOT return null! */

		public Handler getHandler() {
			// Must be called only after onLooperPrepared has stored mRealLooper, since the handler
			// is built from it once and then reused.
			synchronized (mHandlerLock) {
				if (mHandler == null) {
					mHandler = new Handler(mRealLooper);
				}
				return mHandler;
			}
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			// Captured before the rebinding task runs, so getHandler still uses this thread's own
			// queue.
			mRealLooper = getLooper();
			getHandler().post(UIController::setupMainLooperReference);
		}
	}

	@SuppressWarnings({"UnusedDeclaration", "WeakerAccess", "unused"})
	public class CWActionbarConfigurator extends StandardActionbarConfigurator<CWActionbarConfigurator> {
		private ViewTimeLine mTimeLine;

		public CWActionbarConfigurator() {
			super(UIController.this);
		}

		public CWActionbarConfigurator showShoppingcartIfNeeded(final Runnable runAction) {
			// Adds the cart action only when the cart module reports a non-empty cart.
			CWMCart modCart = getCEWE().getModule(CWMCart.class);
			if (!modCart.isCartEmpty()) {
				showShoppingcart(runAction);
			}
			return this;
		}

		@Override
		public CWActionbarConfigurator setHierarchyUpAction(String title, OnMenuItemClicked onClick) {
			return super.setHierarchyUpAction(title, onClick);
		}

		@Override
		public CWActionbarConfigurator setHierarchyUpAction(int titleId, OnMenuItemClicked onClick) {
			return super.setHierarchyUpAction(titleId, onClick);
		}

		@Override
		public CWActionbarConfigurator setHierarchyUpAction(OnMenuItemClicked onClick) {
			return super.setHierarchyUpAction(onClick);
		}

		public CWActionbarConfigurator showNext(final OnMenuItemClicked runAction) {
			// The menu resource is set before binding, so the handler is attached to the item id
			// that this menu defines.
			setActionbarMenu(R.menu.main_activity_actions_next);
			addAction(R.id.action_next, runAction);
			return this;
		}

		public CWActionbarConfigurator showClose(final OnMenuItemClicked runAction) {
			setActionbarMenu(R.menu.main_activity_actions_close);
			addAction(R.id.action_close, runAction);
			return this;
		}

		public CWActionbarConfigurator showCancel(final OnMenuItemClicked runAction) {
			setActionbarMenu(R.menu.main_activity_actions_cancel);
			addAction(R.id.action_cancel, runAction);
			return this;
		}

		private CWActionbarConfigurator showShoppingcart(final Runnable runAction) {
			// Adapts the plain Runnable to the menu callback, ignoring which item was selected.
			StandardActionbarConfigurator.OnMenuItemClicked runableO = new StandardActionbarConfigurator.OnMenuItemClicked() {
				@Override
				public void onMenuItemClicked(MenuItem selectedItem) {
					runAction.run();
				}
			};
			setActionbarMenu(R.menu.main_activity_actions_cart);
			addAction(R.id.action_cart, runableO);
			return this;
		}

		public CWActionbarConfigurator addTimeLine(int[] timeLineElements) {
			// Each call creates a new timeline with white text, which replaces any earlier one as
			// the custom view.
			mTimeLine = new ViewTimeLine(mContext);
			mTimeLine.setTextColor(Color.WHITE);

			mTimeLine.setDots(timeLineElements);
			setCustomView(mTimeLine);
			return this;
		}

		public ViewTimeLine getTimeLine() {
			return mTimeLine;
		}

		public CWActionbarConfigurator setTimeline(ViewTimeLine timeLine) {
			mTimeLine = timeLine;
			setCustomView(timeLine);
			return this;
		}

		public CWActionbarConfigurator setTimeLineProgress(int actualPage) {
			// Does nothing until a timeline has been added or set.
			if (mTimeLine != null) {
				mTimeLine.setProgressSmoothly(actualPage);
				// Requests a relayout after the progress change.
				mTimeLine.requestLayout();
			}
			return this;
		}
	}

}
