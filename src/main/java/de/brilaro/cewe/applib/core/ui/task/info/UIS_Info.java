/*
 * Builds the info screen: a header of four tab buttons over a content frame that holds one page at
 * a time. A tab tap calls showPage, which swaps the frame's content and rebuilds the action bar
 * for the chosen page. The customer service page fills its ticket list after a background read,
 * and the current page index is kept in mPage and saved to the state Bundle so the Bundle
 * constructor can reopen the same page.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineUtils;
import de.brilaro.core.concurrent.Forked;

import java.io.IOException;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * The info screen: pages for the customer service (the support tickets to quote to the hotline),
 * the app (version and partner), the terms and conditions and the privacy policy, chosen by the
 * tabs on top.
 */
public class UIS_Info extends AbsUISInfo {
	public static final int PAGE_CUSTOMER_SERVICE = 0;
	public static final int PAGE_INFO = 1;
	public static final int PAGE_TERMS = 2;
	public static final int PAGE_PRIVACY_POLICY = 3;
	/**
	 * Bundle key under which onSaveInstanceState stores mPage and the Bundle constructor reads it
	 * back.
	 */
	private static final String KEY_PAGE = "page";
	private static final int[] PAGE_TITLES = {R.string.customer_service, R.string.nav_info, R.string.tabs_agb, R.string.tabs_privacy_policy};

	private final FrameLayout mContent;
	private final Button[] mTabs = new Button[PAGE_TITLES.length];
	/**
	 * -1 matches no page, so the first showPage call from the constructor always builds a page.
	 */
	private int mPage = -1;

	public UIS_Info(UIController controller, Bundle state) throws SwitchingException {
		// Without a saved page the info page opens; a saved 3 reopens the privacy policy page.
		this(controller, state.getInt(KEY_PAGE, PAGE_INFO));
	}

	/**
	 * @param page the page shown first, see PAGE_*
	 */
	public UIS_Info(UIController controller, int page) throws SwitchingException {
		super(controller, "Info");
		final LinearLayout root = new LinearLayout(mContext);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(controller.getDefaultColorBackground());
		// two rows of two tabs sharing the width, so each title shows whole
		LinearLayout tabs = null;
		for (int i = 0; i < PAGE_TITLES.length; i++) {
			final int p = i;
			// A new row starts at i = 0 and i = 2, so tabs 0 and 1 share the first row and tabs 2
			// and 3 the second; tabs is therefore set before its first use below.
			if (i % 2 == 0) {
				tabs = new LinearLayout(mContext);
				root.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			mTabs[i] = new Button(mContext);
			mTabs[i].setText(PAGE_TITLES[i]);
			mTabs[i].setBackgroundResource(R.drawable.info_tab_background);
			mTabs[i].setTextColor(mContext.getResources().getColorStateList(R.color.info_tab_text, null));
			mTabs[i].setOnClickListener(v -> showPage(p));
			// Width 0 with weight 1 gives each tab half of its row.
			tabs.addView(mTabs[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		mContent = new FrameLayout(mContext);
		// Height 0 with weight 1 lets the content take all the height the tab rows leave.
		root.addView(mContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		// An out-of-range page is clamped to the first or last page, e.g. 7 becomes 3 and -2
		// becomes 0.
		showPage(Math.max(0, Math.min(page, PAGE_TITLES.length - 1)));
	}

	public int getPage() {
		return mPage;
	}

	/** Shows the page (PAGE_*) and sets the action bar for it. */
	public void showPage(int page) {
		// Tapping the tab already shown does nothing, so its page is not rebuilt.
		if (page == mPage) {
			return;
		}
		mPage = page;
		for (int i = 0; i < mTabs.length; i++) {
			// Only the tab of the new page is marked selected, which drives the tab background and
			// text colour states.
			mTabs[i].setSelected(i == page);
		}
		final View view;
		switch (page) {
			case PAGE_CUSTOMER_SERVICE:
				view = createCustomerServicePage();
				break;
			case PAGE_TERMS:
				view = new ViewTerms(mContext);
				break;
			case PAGE_PRIVACY_POLICY:
				view = new ViewPrivacyPolicy(mContext);
				break;
			// PAGE_INFO and any other value take the info page.
			default:
				view = createInfoPage();
		}
		mContent.removeAllViews();
		mContent.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		final UIController.CWActionbarConfigurator ab = getActionbarConfigurator();
		// The action bar is cleared first so views of the previous page go away, then set to the
		// new page's title with an up action back to the prior screen; a shareable page adds its
		// own views before apply.
		ab.clear().setHierarchyUpAction(PAGE_TITLES[page], item -> goBackToPriorUIState());
		if (view instanceof AbsInfoShareableView) {
			((AbsInfoShareableView) view).setCustomActionBarView(ab);
		}
		ab.apply();
	}

	private View createInfoPage() {
		final LinearLayout lay = createPageLayout();
		final TextView version = new TextView(mContext);
		String versionName;
		try {
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info the version shows as "?".
			versionName = "?";
		}
		version.setText(mContext.getString(R.string.info_app_version, mContext.getString(getAppNameResource()), versionName));
		lay.addView(version);
		lay.addView(new ViewPartner(mContext));
		return wrap(lay);
	}

	private View createCustomerServicePage() {
		final LinearLayout lay = createPageLayout();
		final TextView tickets = new TextView(mContext);
		lay.addView(tickets);
		// The hotline log is read on a forked task so the file access stays off the main thread;
		// the ticket text view stays empty until it ends.
		Forked.forkRun(() -> {
			String text;
			try {
				final List<String> codes = HotlineUtils.readTicketCodes(mContext);
				// No tickets, or a failed read, shows the no-tickets message; otherwise a heading
				// followed by one ticket line each.
				text = codes.isEmpty() ? mContext.getString(R.string.info_no_support_tickets)
						: mContext.getString(R.string.info_support_tickets) + "\n" + String.join("\n", codes);
			} catch (IOException e) {
				LoggerFactory.getLogger(getClass()).warn("reading the hotline log failed", e);
				text = mContext.getString(R.string.info_no_support_tickets);
			}
			final String shown = text;
			// The text view is only updated on the main thread.
			main.run(() -> tickets.setText(shown));
		});
		return wrap(lay);
	}

	private LinearLayout createPageLayout() {
		final LinearLayout lay = new LinearLayout(mContext);
		lay.setOrientation(LinearLayout.VERTICAL);
		final int pad = UIProperties.GetPadding();
		lay.setPadding(pad, pad, pad, pad);
		return lay;
	}

	private View wrap(View page) {
		final ScrollView scroll = new ScrollView(mContext);
		scroll.addView(page);
		return scroll;
	}

	@Override
	public Bundle onSaveInstanceState() {
		final Bundle b = super.onSaveInstanceState();
		// Saved so the Bundle constructor restores the same page.
		b.putInt(KEY_PAGE, mPage);
		return b;
	}
}
