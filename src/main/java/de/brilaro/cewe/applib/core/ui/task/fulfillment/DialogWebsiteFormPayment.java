/*
 * Shows a payment provider's web form inside a fullscreen dialog and reports the outcome through
 * the caller's mProviderResponse future. The constructor builds the form URL, and onCreate builds
 * the toolbar title, the SSL info menu item and the main WebView. DlgWebViewClient watches each
 * page start for the success or failure URL prefix and completes the response. After each finished
 * page it supplies a certificate to mSslInformation, which arms the SSL menu item and holds back
 * error reports. Popup windows opened by the page are stacked as extra WebViews in mContent, and
 * back handling unwinds the top view's history, then the popups, then the dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.UIToolBar;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.views.ErrorHandlingWebViewClient;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.text.Obfuscator;

import java.security.cert.CertificateException;
import java.util.Collection;

import org.slf4j.LoggerFactory;

import std.Procedure;
import std.datasource.abstractions.dao.DTDisplayName;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DialogWebsiteFormPayment extends Dialog
{
	private final String                                      mUrl;
	private XTCIFulfillmentProcessor.PurchaseFormPaymentContext mPurchaseContext;
	private       SettableFuture<SslCertificate>                mSslInformation;
	private       SettableFuture<ProviderResponse>              mProviderResponse;
	private       RelativeLayout                                mContent;
	private       UIController                                  mController;
	private       WebView                                       mWebView;

	// The wrapper is created with theme 0 and the requested theme is applied afterwards through
	// setTheme.
	static ContextThemeWrapper wrapContext(Context parent, int theme)
	{
		ContextThemeWrapper ctx = new ContextThemeWrapper(parent, 0);
		ctx.setTheme(theme);
		return ctx;
	}

	public DialogWebsiteFormPayment(Context context,
			XTCIFulfillmentProcessor.PurchaseFormPaymentContext purchaseContext,
			SettableFuture<ProviderResponse> providerResponse)

	{

		// The payment-started analytics event is sent as soon as the dialog is constructed, before
		// it is shown.
		super(context, R.style.AppTheme_FullscreenDialogTheme);
		mController = UIController.getInstance(context);
		final CWMAnalytics analyticsModule = mController.getCEWE().getModule(CWMAnalytics.class);
		analyticsModule.getAnalytics().eventOrder(OrderAction.PAYMENT_STARTED);

		mPurchaseContext = purchaseContext;
		mProviderResponse = providerResponse;
		// A fresh future per dialog, completed by DlgWebViewClient.onPageFinished; both the SSL
		// menu item and the error reporting wait on it.
		mSslInformation = SettableFuture.create();
		String urlBase = mPurchaseContext.getFormData().getFormBasedPaymentURL();
		final String paymentTemplate = mController.getCEWE().getModule(CWMConfiguration.class)
				.getPhotoworldConfiguration()
				.getPaymentTemplate();
		// Only the literal "&template=torviria_default" parameter is rewritten. For example, a
		// template "x" turns it into "&template=x". A URL without that exact parameter is loaded
		// unchanged.
		if (paymentTemplate != null && !paymentTemplate.equals("torviria_default"))
		{
			String newUrl = urlBase.replace("&template=torviria_default", "&template=" + paymentTemplate);
			urlBase = newUrl;
		}

		// mUrl is also compared with equals against loaded URLs, only to log when the base page
		// starts and finishes.
		mUrl = urlBase;
	}

	// Callbacks added here before a page has finished run only once onPageFinished completes the
	// future.
	private ListenableFuture<SslCertificate> getCertificateInfo()
	{
		return mSslInformation;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, which is why
		// addContentView comes last in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mContent = new RelativeLayout(getContext());

		// Translucent black, with alpha 0x30 out of 0xFF, shown behind the hidden web view until
		// onPageFinished switches it to fully transparent.
		mContent.setBackgroundColor(0x30000000);


		// init the tool bar
		final UIToolBar toolBar = (UIToolBar) LayoutInflater.from(mContent.getContext())
				.inflate(R.layout.topbar_website_paymant, mContent, false);


		// general text
		String text = getContext().getResources().getString(R.string.payment);
		// Example: declaration number 0 of 2 gives the payment string followed by " 1 / 2".
		text = text + " " + (mPurchaseContext.getDeclarationNo() + 1) + " / " + mPurchaseContext.getMaxDeclarations();


		// add order information to title if exists
		if (mPurchaseContext.getMoney() != null)
		{
			// When an amount is known, the whole title is replaced by the formatted order string,
			// which also carries the money value.
			text = getContext().getResources()
					.getString(R.string.title_payment_order, "" + (mPurchaseContext.getDeclarationNo()), "" + mPurchaseContext.getMaxDeclarations(),
							Formatter.formatMoney(getContext(), mPurchaseContext.getMoney()));

		}

		toolBar.setTitle(text);
		toolBar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Calls Dialog.onBackPressed directly and skips this class's override, so toolbar
				// navigation closes the dialog even when web history or popups remain.
				DialogWebsiteFormPayment.super.onBackPressed();
			}
		});


		final MenuItem sslInfo = toolBar.getMenu().findItem(R.id.ssl_information);

		// init ssl info
		getCertificateInfo().addCallback(new PostFutureCallback<SslCertificate>()
		{
			@Override
			protected void onCompleted(final SslCertificate result)
			{

				// A null certificate comes from a finished page that had no captured first
				// certificate and for which the view also returned none, as with a non-HTTPS page.
				// The dialog stays open, but the response is failed.
				if (result == null)
				{

					// we cant accept this without ssl information
					mProviderResponse.setException(
							new RuntimeException(new CertificateException(TextRes.from(R.string.message_ssl_payment_missing).getText(getContext()).toString())));

				}
				else
				{

					// The menu item does nothing until a non-null certificate has arrived.
					sslInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{

							// A new info view is built on each click, and only the issuer, subject
							// and date fields that are non-null are filled in.
							final ViewSSLInformation v = new ViewSSLInformation(getContext());

							if (result.getIssuedTo() != null)
							{
								v.setIssuedToCommonName(result.getIssuedTo().getCName());
								v.setIssuedToOrganizationName(result.getIssuedTo().getOName());
								v.setIssuedToOrganizationalUnitName(result.getIssuedTo().getUName());
							}

							if (result.getIssuedBy() != null)
							{
								v.setIssuedByCommonName(result.getIssuedBy().getCName());
								v.setIssuedByOrganizationName(result.getIssuedBy().getOName());
								v.setIssuedByOrganizationalUnitName(result.getIssuedBy().getUName());
							}

							if (result.getValidNotAfterDate() != null)
							{
								v.setValidNotAfterDate(result.getValidNotAfterDate());
							}

							if (result.getValidNotBeforeDate() != null)
							{
								v.setValidNotBeforeDate(result.getValidNotBeforeDate());
							}

							Dlg.buildContent(getContext())
									.setContent(v, Gravity.CENTER)
									.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener()
									{
										@Override
										public void onClick(de.brilaro.android.core.ui.dialogs.Dialog dialog)
										{
											dialog.dismiss();
										}
									})
									.create()
									.show();


							return true;
						}
					});


				}

			}
		});

		mContent.addView(toolBar);

		// append webview
		mWebView = createAndAddWebView();
		// The view stays invisible until onPageFinished first shows it, so the wait overlay and
		// tinted background show while loading.
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.loadUrl(mUrl);


		addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


	}

	WebView createAndAddWebView()
	{
		// The web view is built with the controller's activity rather than the dialog context.
		// Each popup created through onCreateWindow comes from this same method, so it gets the
		// same settings and clients.
		WebView theWebView = new WebView(mController.getActivity());
		theWebView.setVerticalScrollBarEnabled(false);
		theWebView.setHorizontalScrollBarEnabled(false);
        theWebView.setWebViewClient(new DlgWebViewClient(getContext()));
        theWebView.getSettings().setJavaScriptEnabled(true);
        theWebView.getSettings().setDomStorageEnabled(true);
        theWebView.getSettings().setSupportMultipleWindows(true);
        theWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        theWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onCloseWindow(WebView window)
			{
				// A popup asking to close is simply removed, while the main view asking to close
				// is treated like a back press.
				if (window != mWebView)
				{
					mContent.removeView(window);
				}
				else
				{
					onBackPressed();
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				// Handing the new view to the transport and sending the message lets the WebView
				// load the popup into it, and returning true reports that the window was created.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				final WebView theNewWebView = createAndAddWebView();
				transport.setWebView(theNewWebView);
				resultMsg.sendToTarget();
				return true;
			}
		});
		theWebView.getSettings().setSavePassword(false);


		theWebView.setId(Compat.generateViewId());
		final RelativeLayout.LayoutParams layout1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout1.alignWithParent = true;
		// Every web view, popups included, fills the area below the view with id toolbar, and
		// later ones are drawn over earlier ones.
		layout1.addRule(RelativeLayout.BELOW, R.id.toolbar);
		mContent.addView(theWebView, layout1);

		return theWebView;

	}

	// Appends each resolved display name followed by a newline, so names "A" and "B" give
	// "A\nB\n". An id whose lookup throws is skipped after its stack trace is printed, and empty
	// input gives "".
	private String getBlockingInfos(Collection<String> blockInfos)
	{
		String blockingItems = "";
		for (String s : blockInfos)
		{
			try
			{
				String name = CEWECartManager
						.get(mController.getWorkspace(), s, DTDisplayName.class);

				blockingItems += name + "\n";
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return blockingItems;
	}

	protected android.view.ViewGroup.LayoutParams createEmbeddedChildLayoutParams()
	{

		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	// Scans from the last child backwards, so the most recently added popup wins over the main
	// view. Returns null when mContent holds no WebView.
	WebView getTopWebView()
	{

		for (int i = mContent.getChildCount() - 1; i >= 0; i--)
		{
			View v = mContent.getChildAt(i);
			if (v instanceof WebView)
			{
				return (WebView) v;
			}
		}

		return null;
	}

	// Order matters: first go back in the top view's history, then close a popup, and only then
	// close the dialog. Example: the main view with no history left falls through to super.
	@Override
	public void onBackPressed()
	{
		WebView topWebView = getTopWebView();

		if (topWebView != null)
		{
			if (topWebView.canGoBack())
			{
				topWebView.goBack();
				return;
			}
			else if (topWebView != mWebView)
			{
				mContent.removeView(topWebView);
				return;
			}
		}

		super.onBackPressed();
	}

	public static class UnknownHTTPError extends Exception
	{
		/**
		 * Stays -1 unless the url, desc and code constructor or setErrorCode sets it.
		 */
		int    errorCode = -1;
		String url;
		String desc;

		public UnknownHTTPError()
		{
			super();
		}

		public UnknownHTTPError(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}

		public UnknownHTTPError(String detailMessage)
		{
			this(detailMessage, null);
		}

		public UnknownHTTPError(Throwable throwable)
		{
			this(null, throwable);
		}

		public UnknownHTTPError(String url, String desc, int code)
		{
			// Message example: code 404 and description "Not Found" give the processed URL
			// followed by "(404): Not Found".
			this(String.format("%s(%d): %s", Obfuscator.obfuscateString(url), code, desc));
			this.errorCode = code;
			this.url = url;
			this.desc = desc;
		}

		public String getDescription()
		{
			return desc;
		}

		public void setDescription(String desc)
		{
			this.desc = desc;
		}

		public int getErrorCode()
		{
			return errorCode;
		}

		public void setErrorCode(int code)
		{
			this.errorCode = code;
		}

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}
	}

	private class DlgWebViewClient extends ErrorHandlingWebViewClient
	{
		/**
		 * Becomes true on the first finished page and is never reset.
		 */
		boolean mLoadedFirstPage = false;
		/**
		 * The single wait overlay currently in mContent, or null when none is shown.
		 */
		View mCurrentWaitingDialog = null;

		public DlgWebViewClient(Context context)
		{
			super(context);
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		protected void onUnknownError(final String url, final String desc, final int code)
		{
			// The failure is reported only after mSslInformation completes, and only if no success
			// or failure has already settled the response, so an earlier outcome is never
			// overwritten.
			mSslInformation.addCallback(new PostFutureCallback<SslCertificate>()
			{
				@Override
				public void onFinished()
				{
					if (!mProviderResponse.isDone())
					{
						mProviderResponse.setException(new UnknownHTTPError(url, desc, code));
					}

					super.onFinished();
				}
			});

		}

		@Override
		protected void onCancelDialogBecauseOfError()
		{
			DialogWebsiteFormPayment.this.dismiss();
			onBackPressed();
		}

		/**
		 * The null check makes repeated page starts reuse one overlay instead of stacking several.
		 */
		protected synchronized void showWaitingDialog()
		{
			if (mCurrentWaitingDialog != null)
			{
				return;
			}

			ViewPleaseWait w = new ViewPleaseWait(DialogWebsiteFormPayment.this.getContext());
			mCurrentWaitingDialog = w;

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			p.addRule(RelativeLayout.CENTER_IN_PARENT);

			mContent.addView(w, p);
		}

		protected synchronized void releaseWaitingDialog()
		{
			if (mCurrentWaitingDialog != null)
			{
				mContent.removeView(mCurrentWaitingDialog);
				mCurrentWaitingDialog = null;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			showWaitingDialog();

			// The success prefix is tested before the failure prefix, so a URL matching both
			// counts as success.
			if (url.startsWith(mPurchaseContext.getFormData().getUrlSuccess()))
			{
				LoggerFactory.getLogger(getClass()).info("payment success");
				final CWMAnalytics analyticsModule = mController.getCEWE().getModule(CWMAnalytics.class);
				analyticsModule.getAnalytics().eventOrder(OrderAction.PAYMENT_SUCCESSFUL);

				ProviderResponse settle = new ProviderResponse(true, "", url);
				mProviderResponse.set(settle);
			}
			else if (url.startsWith(mPurchaseContext.getFormData().getUrlFailure()))
			{
				LoggerFactory.getLogger(getClass()).info("payment failed");
				ProviderResponse declined = new ProviderResponse(false, "", url);
				mProviderResponse.set(declined);

			}
			else if (url.equals(mUrl))
			{
				LoggerFactory.getLogger(getClass()).info("started loading base url");
			}
			else
			{
				LoggerFactory.getLogger(getClass()).warn("unkown url {}", Obfuscator.obfuscateString(url));
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			releaseWaitingDialog();
			super.onPageFinished(view, url);

			// A certificate captured by the base client is preferred over the one the view reports
			// for the finished page.
			mSslInformation.set(getFirstCert() != null ? new SslCertificate(getFirstCert()) : view.getCertificate());
			if (!mLoadedFirstPage)
			{
				mLoadedFirstPage = true;
			}

			mContent.setBackgroundColor(0x00000000);
			// The main web view is made visible even when the finished page belongs to a popup.
			mWebView.setVisibility(View.VISIBLE);
			if (url.equals(mUrl))
			{
				LoggerFactory.getLogger(getClass()).info("finished loading base url");
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// Returning false lets the WebView load every navigation itself, so redirects to the
			// success or failure URL still pass through onPageStarted.
			return false;
		}

	}
}
