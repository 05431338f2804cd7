/*
 * Diagnoses why a request failed and shows the verdict in a single status row inside a vertical,
 * centred layout. It runs up to four checks in a fixed order: airplane mode, network connectivity,
 * a plain HTTP GET to a fixed address, and finally classification of the given throwable. Each
 * check computes its verdict inside a task on Exec.inBackground() and updates the row through
 * whenDone on Exec.inMain(). A check that finds a problem shows its text and icon and ends the
 * chain; otherwise its handler runs the next check. The optional callback is told which kind of
 * failure was found, from inside the background task body.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.Method;

import io.SocketErr;

import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

/**
 * Ein View, welches eine Interneterror beschreibt
 */
public class ViewErrorInternet extends LinearLayout {


    /**
     * The only status row; its spinner is replaced by an icon once any check reaches a verdict.
     */
    private ViewCheckLine mViewCheckStatus;
    /**
     * Null when no provider was passed; getServiceName then falls back to the raw data source id.
     */
    private ISourceNameProvider mSourceNameProvider;
    /**
     * Null when absent, so every notification site checks it first.
     */
    private IInternetErrorCallback mCallback;


    public ViewErrorInternet(Context context, Throwable err, Optional<ISourceNameProvider> sourceNameProvider, Optional<IInternetErrorCallback> callback) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        if (sourceNameProvider.isPresent()) {
            mSourceNameProvider = sourceNameProvider.get();
        }

        if (callback.isPresent()) {
            mCallback = callback.get();
        }

        // add a check line
        mViewCheckStatus = new ViewCheckLine(context);
		// Placeholder text while the checks run; whichever check ends the chain overwrites it.
		mViewCheckStatus.setStatusLineText(R.string.error_nointernet_problem_is_determined);
        addView(mViewCheckStatus);

		// The checks run asynchronously, so the constructor returns before any verdict is known.
		determineError( err, context);


    }

	// checks run one after another: airplane mode, network, internet, service
	private void determineError(Throwable e, Context context) {
		// The nesting fixes the order: each check gets the rest of the chain as nextCheck and runs
		// it only when it found nothing. For example, if airplane mode is off, a network is
		// connected and the GET fails with an Io error, the chain stops at checkInternet and
		// checkService never runs.
		checkAirplaneMode(context, () -> checkNetwork(context, () -> checkInternet(() -> checkService(e, context))));
	}

	private void checkService(Throwable e, Context context) {
        // The throwable is matched against the Lang.is cases, each of which produces a message and
        // drawable pair; Lang.unmatched supplies the generic fallback when no case applies.
        Task.create(Exec.inBackground(), () -> Lang.matchTrace(e,
				Lang.unmatched(object -> {
					if (mCallback != null) {
						mCallback.onUnspecificError();
					}
					// The generic fallback pairs its message with the black check-mark icon.
					return Result.ok(new Pair<>(context.getString(R.string.error_nointernet_generic), R.drawable.ic_check_black));
				}),
                Lang.is(
                        SocketErr.class,
                        SocketErr.SocketErrType.UnknownHost,
                        err -> {
							if (mCallback != null) {
								mCallback.onInternetError();
							}
                            return Result.ok(new Pair<>(
                                    context.getString(R.string.libcewe_error_unkownhost),
                                    R.drawable.ic_signal_cellular_connected_no_internet_4_bar_black));
                        }),
                Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, err -> {
					if (mCallback != null) {
						mCallback.onServiceError(getDatasourceId(err));
					}
					// ChannelError and ServiceUnavailable are handled the same way: the callback
					// gets the data source id, which may be null, and the text names the service.
					String res = getServiceName(context, err);
                    return Result.ok(new Pair<>(res, R.drawable.ic_cloud_off_black));

                }),
                Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, err -> {
					if (mCallback != null) {
						mCallback.onServiceError(getDatasourceId(err));
					}
					String res = getServiceName(context, err);
                    return Result.ok(new Pair<>(res, R.drawable.ic_cloud_off_black));
                })))
				.whenDone(Exec.inMain(), result -> {
					// An error result from the matcher still removes the spinner but shows the
					// grey check icon, leaving the placeholder text in place.
					if (result.isOk()) {
						mViewCheckStatus.setStatusLineText(result.get().first);
						mViewCheckStatus.setStatusIcon(result.get().second);
					} else {
						mViewCheckStatus.setStatusIcon(R.drawable.ic_check_grey);
					}
					return result;
				});
	}

	/**
	 * Unwraps the optional id to a plain String, or null, for the callback.
	 */
	private String getDatasourceId(DSErr err) {
		if (err.getDataSourceId().isPresent()) {
			return err.getDataSourceId().get();
		} else  {
			return null;
		}
	}

	/**
	 * Chooses the name shown in the service message: the provider's name for the id, else the raw
	 * id, else the undetermined-service string when the error carries no id.
	 */
	private String getServiceName(Context context, DSErr err) {
		if (err.getDataSourceId().isPresent()) {
			String res;
			if (mSourceNameProvider != null) {
				res = context
						.getString(R.string.error_nointernet_problem_is_service, mSourceNameProvider.getSourceName(context, err.getDataSourceId().get()));
			} else {
				res = context.getString(R.string.error_nointernet_problem_is_service, err.getDataSourceId().get());
			}
			return res;
		} else {
			return context
                    .getString(R.string.error_nointernet_problem_is_service,
                            context.getString(R.string.error_nointernet_undetermined_service));
		}
	}

	private void checkInternet(Runnable nextCheck) {
        Task.create(Exec.inBackground(), () -> {
            Result<HTTPResponse<String>, HTTPErr> result = getPingToGoogleResult();
			// Only an Io-type HTTP error counts as no internet; a successful response or any other
			// HTTP error type lets the chain continue.
			if (result.hasErr() && result.getErr().getType() == HTTPErr.HTTPErrType.Io) {
				if(mCallback != null) {
					mCallback.onInternetError();
				}
                return Result.ok(
                        R.string.error_nointernet);
            } else {
                // This err value only signals that the check passed; its type is never inspected.
                return Result.err(new DSErr(DSErr.DSErrType.NoData));
            }
		}).whenDone(Exec.inMain(), result -> {
			if (result.isOk()) {
				mViewCheckStatus.setStatusLineText(result.get());
				mViewCheckStatus.setStatusIcon(R.drawable.ic_signal_cellular_connected_no_internet_4_bar_black);
			} else if (nextCheck != null) {
				nextCheck.run();
			}
			return result;
		});
	}

	private void checkNetwork(Context context, Runnable nextCheck) {
        Task.create(Exec.inBackground(), () -> {
            // A disconnected device stops the chain here, before the HTTP check would wait on a
            // request that cannot succeed.
            if (!isConnectedToNetwork(context)) {
				if(mCallback != null) {
					mCallback.onNetworkError();
				}
                return Result.ok(R.string.error_nointernet_problem_is_network);
            } else {
                return Result.err(new DSErr(DSErr.DSErrType.NoData));
            }
		}).whenDone(Exec.inMain(), result -> {
			if (result.isOk()) {
				mViewCheckStatus.setStatusLineText(result.get());
				mViewCheckStatus.setStatusIcon(R.drawable.ic_signal_wifi_off_black);
			} else if (nextCheck != null) {
				nextCheck.run();
			}
			return result;
		});
	}

	private void checkAirplaneMode(Context context, Runnable nextCheck) {
        Task.create(Exec.inBackground(), () -> {
            // Airplane mode is checked first because it also explains the network and internet
            // failures that follow from it.
            if (isAirplaneModeOn(context)) {
				if(mCallback != null) {
					mCallback.onFlightModeError();
				}
                return Result.ok(R.string.error_nointernet_problem_is_airplane_mode);
            } else {
                return Result.err(new DSErr(DSErr.DSErrType.NoData));
            }
		})
				.whenDone(Exec.inMain(), result -> {
					if (result.isOk()) {
						mViewCheckStatus.setStatusLineText(result.get());
						mViewCheckStatus.setStatusIcon(R.drawable.ic_airplanemode_active_black);
					} else if (nextCheck != null) {
						nextCheck.run();
					}
					return result;
				});
	}

    /**
     * @return the result of the ping
     */
    private Result<HTTPResponse<String>, HTTPErr> getPingToGoogleResult() {


        HTTPRequestBuilder pb = new HTTPRequestBuilder();
        // The request is sent to a fixed address over plain HTTP with GET; only whether it raises
        // an Io error matters.
        pb.setURL("http://www.google.com");
        pb.setMethod(Method.GET);

        // asText returns the result directly, so this is only called from checkInternet's
        // background task.
        return HTTPRequestBuilder.asText(pb.prepare());
    }

    /**
     * is this app connected to the network
     *
     * @return true if app is connected
     */
    private boolean isConnectedToNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected; a network that is still
        // connecting counts as connected.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * is the airplane mode on
     *
     * @return true if airplane Mode is on
     */
    private static boolean isAirplaneModeOn(Context context) {
        // Reads Settings.System using the Settings.Global key name; any nonzero value means on,
        // and 0 is the default when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * A line with status information
     */
    private class ViewCheckLine extends LinearLayout {

        private TextView mStatusLine;
        private ImageView mStatusIcon;
        private ViewPleaseWait mViewPleaseWait;

        public ViewCheckLine(Context context) {
            super(context);

            setOrientation(HORIZONTAL);
            setGravity(Gravity.TOP);

            mStatusLine = new TextView(context);
            // The message width is kept between 250 and 400 dp, converted to pixels.
            mStatusLine.setMinimumWidth(UIProperties.dipToPix(250));
            mStatusLine.setMaxWidth(UIProperties.dipToPix(400));

            // The 40 by 40 dp spinner fills the row until setStatusIcon hides it.
            mViewPleaseWait = new ViewPleaseWait(context, UIProperties.dipToPix(40), UIProperties.dipToPix(40), 14);
            LinearLayout.LayoutParams lpPleaseWait = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lpPleaseWait.setMargins(UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.dipToPix(10), UIProperties.GetMargin());

            addView(mViewPleaseWait, lpPleaseWait);

            mStatusIcon = new ImageView(context);
            LinearLayout.LayoutParams lpStatusIcon = new LinearLayout.LayoutParams(
                    UIProperties.dipToPix(40), UIProperties.dipToPix(40));
            lpStatusIcon.setMargins(0, 0, UIProperties.dipToPix(10), 0);

            addView(mStatusIcon, lpStatusIcon);

            LinearLayout.LayoutParams lpStatusLine = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(mStatusLine, lpStatusLine);

            // The icon stays hidden until a verdict, so the row first shows only the spinner and
            // the text.
            mStatusIcon.setVisibility(GONE);

        }

        public void setStatusLineText(String statusMessage) {
            mStatusLine.setText(statusMessage);
        }

        public void setStatusLineText(int resource) {
            mStatusLine.setText(resource);
        }

        /**
         * Swaps the spinner for the icon; every chain ending calls this, so a visible icon means
         * the diagnosis has finished.
         */
        public void setStatusIcon(int icon) {
            mViewPleaseWait.setVisibility(GONE);
            mStatusIcon.setImageResource(icon);
            mStatusIcon.setVisibility(VISIBLE);
            invalidate();
        }
    }


}
