/*
 * Shows a translucent full-screen dialog that loads a URL in a JavaScript-enabled WebView and
 * reports the outcome through DialogWebsiteListener. onCreate builds the layout and starts
 * loading. The page and close button stay hidden until the first page finishes. DlgWebViewClient
 * restarts a watchdog timer on each page start and progress change; a timeout or WebView error
 * calls onError and dismisses the dialog.
 */
package de.brilaro.cewe.applib.core.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.LoggerFactory;

/**
 * A dialog which loads a website
 * 
 */
public class DialogWebsite extends Dialog {
	private DialogWebsiteListener mListener;
	private RelativeLayout mContent;
	private LinearLayout mWebViewContainer;
	private String mUrl;
	private WebView mWebView;
	private ProgressBar mProgress;
	private ImageView mCrossImage;
	private DlgWebViewClient mWebViewClient;

	public static interface DialogWebsiteListener {
		public abstract void onComplete(Bundle values);

		public abstract void onError(DialogWebsiteError error);

		public abstract void onCancel();
	}

	public DialogWebsite(Context context, String url,
			DialogWebsiteListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mUrl = url;
		this.mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContent = new RelativeLayout(getContext());
		// A faint translucent black backdrop shows while loading; onPageFinished clears it to
		// fully transparent.
		mContent.setBackgroundColor(0x30000000);

		createCrossImage();

		// The close button is a 64dp square pinned top-right, and it draws above the web content
		// because it is added to mContent after the WebView container.
		int crossSize = UIProperties.dipToPix(64);
		setUpWebView(crossSize / 2);

		RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(
				crossSize, crossSize);
		crossParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		crossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mContent.addView(mCrossImage, crossParams);

		mProgress = new ProgressBar(getContext());
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mContent.addView(mProgress, progressParams);

		addContentView(mContent, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void createCrossImage() {
		mCrossImage = new ImageView(getContext());
		mCrossImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling the watchdog here stops a scheduled timeout from reporting onError
				// after onCancel has been delivered.
				mWebView.stopLoading();
				mWebViewClient.cancelTimer();
				mListener.onCancel();
				DialogWebsite.this.dismiss();
			}
		});
		Drawable crossDrawable = getContext().getResources().getDrawable(
				R.drawable.icons_close);
		mCrossImage.setImageDrawable(crossDrawable);
		mCrossImage.setVisibility(View.INVISIBLE);
	}

	protected ViewGroup.LayoutParams createEmbeddedChildLayoutParams() {
		return new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setListener(DialogWebsiteListener listener) {
		this.mListener = listener;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void setUpWebView(int margin) {
		mWebViewContainer = new LinearLayout(getContext());

		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		final DlgWebViewClient dlgWebViewClient = mWebViewClient = new DlgWebViewClient();
		mWebView.setWebViewClient(dlgWebViewClient);
		mWebView.setWebChromeClient(new WebChromeClient() {
			boolean timerCancelled = false;
			// Starting at -1 makes the first progress report, even 0, restart the watchdog.
			int oldProgress = -1;

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Progress is ignored unless a load has armed the watchdog, so progress arriving
				// after a finish or cancel does not restart it.
				if (!dlgWebViewClient.mStillWaiting)
					return;

				// any progress restarts the timeout
				if (newProgress != oldProgress) {
					dlgWebViewClient
							.resetTimer(view, DialogWebsite.this.mUrl);
					oldProgress = newProgress;
				}
			}

		});
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);

		mWebView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mWebView.setVisibility(View.INVISIBLE);
		
		mWebView.getSettings().setSavePassword(false);

		mWebViewContainer.addView(mWebView);

		RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webviewParams.alignWithParent = true;
		mContent.addView(mWebViewContainer, webviewParams);
	}

	/**
	 * Owns the load watchdog. Every method that touches its state is synchronized on this
	 * instance, and the timer task takes the same lock, so timeout checks and cancellations cannot
	 * interleave.
	 */
	private class DlgWebViewClient extends android.webkit.WebViewClient {
		/**
		 * Timeout in milliseconds; the dialog uses the no-argument constructor, so it keeps this
		 * 30-second default.
		 */
		private static final int DEFAULT_TIMEOUT = 30000;

		boolean mLoadedFirstPage = false;
		Timer mWaitingTimer = new Timer();
		Boolean mStillWaiting = new Boolean(false);
		volatile boolean mCancelled = false;
		int mTimeout = DEFAULT_TIMEOUT;

		public DlgWebViewClient() {
		}

		public DlgWebViewClient(int timeout) {
			mTimeout = timeout;
		}

		@Override
		public synchronized void onReceivedError(final WebView view,
				int errorCode, String description, String failingUrl) {
			// Setting this first stops onPageFinished from revealing the page and stops a pending
			// watchdog task from reporting a second error.
			mCancelled = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
			mListener.onError(new DialogWebsiteError(description, errorCode,
					failingUrl));
			DialogWebsite.this.dismiss();
		}

		public synchronized void cancelTimer() {
			mStillWaiting = false;
			// A cancelled java.util.Timer cannot schedule again, so a fresh Timer replaces it.
			// mCancelled is cleared so a later load can report its own timeout.
			mWaitingTimer.cancel();
			mWaitingTimer.purge();
			mWaitingTimer = new Timer();
			mStillWaiting = new Boolean(false);
			mCancelled = false;
		}

		public synchronized void resetTimer(final WebView view,
				final String url) {
			// Each restart drops the previous countdown, so the timeout measures time since the
			// last page start or progress change. For example, with 30000 ms and progress at 10 s
			// and 25 s, the error fires at 55 s unless the page finishes first.
			cancelTimer();
			mStillWaiting = true;
			if (mTimeout <= 0)
				return;
			mWaitingTimer.schedule(new TimerTask() {

				Boolean myWaitingFlag = mStillWaiting;

				@Override
				public void run() {
					synchronized (DlgWebViewClient.this) {
						if (mCancelled)
							return;
						if (!myWaitingFlag)
							return;
						// Set under the lock so only one timeout is reported and a page finishing
						// meanwhile is ignored; the timeout reaches the listener as HTTP 408
						// through onReceivedError.
						mCancelled = true;

						// report the timeout on the main thread
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {

									@Override
									public void run() {
										onReceivedError(view,
												HttpURLConnection.HTTP_CLIENT_TIMEOUT,
												"Timeout reached", url);
									}
								});
					}
				}
			}, mTimeout);
		}

		@Override
		public synchronized void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			LoggerFactory.getLogger(getClass()).debug("Webview loading URL: " + url);
			super.onPageStarted(view, url, favicon);

			// The spinner shows only for the first page; later navigations inside the dialog load
			// without it.
			if (!mLoadedFirstPage)
				mProgress.setVisibility(View.VISIBLE);
			resetTimer(view, url);
		}

		@Override
		public synchronized void onPageFinished(WebView view, String url) {
			// Once an error or timeout has been reported the dialog is being dismissed, so the
			// page is not revealed.
			if (mCancelled)
				return;
			cancelTimer();
			super.onPageFinished(view, url);
			if (!mLoadedFirstPage) {
				mLoadedFirstPage = true;
				mProgress.setVisibility(View.INVISIBLE);
				mWebViewContainer
						.setBackgroundResource(R.drawable.shadow_rect);
				// TODO: change shadow rect to new standard
			}
			mContent.setBackgroundColor(0x00000000);
			mWebView.setVisibility(View.VISIBLE);
			mCrossImage.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every link itself, keeping navigation inside
			// the dialog.
			return false;
		}
	}

	/**
	 * Carries the WebView error code, or 408 for a timeout, and the failing URL to onError.
	 */
	public class DialogWebsiteError extends Throwable {
		private static final long serialVersionUID = 1L;

		private int mErrorCode;
		private String mFailingUrl;

		public DialogWebsiteError(String message, int errorCode,
				String failingUrl) {
			super(message);
			this.mErrorCode = errorCode;
			this.mFailingUrl = failingUrl;
		}

		int getErrorCode() {
			return mErrorCode;
		}

		String getFailingUrl() {
			return mFailingUrl;
		}
	}
}
