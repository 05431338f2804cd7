package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;

/**
 * Collects what the tool bar of the current state shows (title, up action or side menu, menus and
 * their actions, a custom view, an action mode) and puts it on the tool bar with {@link #apply()}.
 * {@link #clear()} starts over for the next state.
 */
@SuppressWarnings("unchecked")
public class StandardActionbarConfigurator<T extends StandardActionbarConfigurator<T>> {

	public interface OnMenuItemClicked {
		void onMenuItemClicked(MenuItem selectedItem);
	}

	public interface ListenerOnCreateOptionsMenu {
		void onCreateOptionsMenu(Menu menu);
	}

	public interface ListenerOnCreateActionMode {
		void onCreateActionMode(ActionMode mode, Menu menu);
	}

	public interface ListenerOnDestroyActionMode {
		void onDestroyActionMode(ActionMode mode);
	}

	protected final UIController<?> mController;

	private CharSequence mTitle;
	private boolean mHidden;
	private boolean mRespectInLayout = true;
	private OnMenuItemClicked mUpAction;
	private View mSideMenu;
	private View mCustomView;
	private View mShownCustomView;
	private final List<Integer> mMenus = new ArrayList<>();
	private final Map<Integer, OnMenuItemClicked> mActions = new LinkedHashMap<>();
	private ListenerOnCreateOptionsMenu mListenerOnCreateOptionsMenu;

	private int mActionModeMenu;
	private CharSequence mTitleActionMode;
	private ListenerOnCreateActionMode mListenerOnCreateActionMode;
	private ListenerOnDestroyActionMode mListenerOnDestroyActionMode;
	private ActionMode mActionMode;
	private boolean mProhibitClickThroughActionMode;
	private MenuFragment mMenuFragment;

	public StandardActionbarConfigurator(UIController<?> controller) {
		mController = controller;
	}

	/** Forgets everything set so far (not an action mode that is showing). */
	public T clear() {
		mTitle = null;
		mHidden = false;
		mRespectInLayout = true;
		mUpAction = null;
		mSideMenu = null;
		mCustomView = null;
		mMenus.clear();
		mActions.clear();
		mListenerOnCreateOptionsMenu = null;
		mActionModeMenu = 0;
		mTitleActionMode = null;
		return (T) this;
	}

	public T setTitle(CharSequence title) {
		mTitle = title;
		return (T) this;
	}

	public T setTitle(int titleId) {
		return setTitle(mController.getContext().getString(titleId));
	}

	/** The tool bar is not shown. */
	public T hide() {
		mHidden = true;
		return (T) this;
	}

	/** The tool bar is shown again. */
	public T show() {
		mHidden = false;
		return (T) this;
	}

	public T setRespectInLayout(boolean respectInLayout) {
		mRespectInLayout = respectInLayout;
		return (T) this;
	}

	/** Shows the up arrow; tapping it runs onClick. */
	public T setHierarchyUpAction(OnMenuItemClicked onClick) {
		mUpAction = onClick;
		mSideMenu = null;
		return (T) this;
	}

	public T setHierarchyUpAction(String title, OnMenuItemClicked onClick) {
		setTitle(title);
		return setHierarchyUpAction(onClick);
	}

	public T setHierarchyUpAction(int titleId, OnMenuItemClicked onClick) {
		setTitle(titleId);
		return setHierarchyUpAction(onClick);
	}

	/** Shows the menu button; tapping it opens the side menu. */
	public T enableSideMenu(View sideMenu) {
		mSideMenu = sideMenu;
		mUpAction = null;
		return (T) this;
	}

	public void closeSidemenu() {
		main.run(() -> mController.getViewGroup().setSideMenu(null));
	}

	/** Adds the items of a menu resource to the tool bar. */
	public T setActionbarMenu(int menuRes) {
		if (!mMenus.contains(menuRes)) {
			mMenus.add(menuRes);
		}
		return (T) this;
	}

	/** Runs onClick when the menu item (or action mode item) of the id is tapped. */
	public T addAction(int itemId, OnMenuItemClicked onClick) {
		mActions.put(itemId, onClick);
		return (T) this;
	}

	public T setListenerOnCreateOptionsMenu(ListenerOnCreateOptionsMenu listener) {
		mListenerOnCreateOptionsMenu = listener;
		return (T) this;
	}

	public T setCustomView(View view) {
		mCustomView = view;
		return (T) this;
	}

	/** The next {@link #apply()} starts an action mode with the items of menuRes. */
	public T setActionMode(int menuRes) {
		mActionModeMenu = menuRes;
		return (T) this;
	}

	public T setTitleActionMode(CharSequence title) {
		mTitleActionMode = title;
		if (mActionMode != null) {
			mActionMode.setTitle(title);
		}
		return (T) this;
	}

	public T setListenerOnCreateActionMode(ListenerOnCreateActionMode listener) {
		mListenerOnCreateActionMode = listener;
		return (T) this;
	}

	public T setListenerOnDestroyActionMode(ListenerOnDestroyActionMode listener) {
		mListenerOnDestroyActionMode = listener;
		return (T) this;
	}

	public void finishActionMode() {
		mActionModeMenu = 0;
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	void setProhibitClickThroughActionMode(boolean prohibit) {
		mProhibitClickThroughActionMode = prohibit;
	}

	/** The height of the tool bar: the theme's action bar size. */
	public int getToolbarHeight() {
		final TypedArray a = mController.getContext().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.actionBarSize});
		try {
			return a.getDimensionPixelSize(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** Puts the configuration on the tool bar. */
	public void apply() {
		main.run(this::applyNow);
	}

	private void applyNow() {
		final UIToolBar toolBar = mController.getToolBar();
		toolBar.setVisibility(mHidden ? View.GONE : View.VISIBLE);
		toolBar.setRespectInLayout(mRespectInLayout);
		toolBar.setTitle(mTitle);

		if (mShownCustomView != mCustomView) {
			if (mShownCustomView != null) {
				toolBar.removeView(mShownCustomView);
			}
			if (mCustomView != null) {
				if (mCustomView.getParent() instanceof ViewGroup) {
					((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
				}
				toolBar.addView(mCustomView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			mShownCustomView = mCustomView;
		}

		if (mUpAction != null || mSideMenu != null) {
			final DrawerArrowDrawable icon = new DrawerArrowDrawable(toolBar.getContext());
			// the arrow for up, the three bars for the side menu
			icon.setProgress(mUpAction != null ? 1f : 0f);
			toolBar.setNavigationIcon(icon);
			toolBar.setNavigationContentDescription(mUpAction != null ? R.string.abc_action_bar_up_description : R.string.nav_menu);
			final OnMenuItemClicked upAction = mUpAction;
			final View sideMenu = mSideMenu;
			toolBar.setNavigationOnClickListener(v -> {
				if (upAction != null) {
					upAction.onMenuItemClicked(null);
				} else {
					final UIViewGroup group = mController.getViewGroup();
					group.setSideMenu(group.getSideMenu() == sideMenu ? null : sideMenu);
				}
			});
		} else {
			toolBar.setNavigationIcon(null);
			toolBar.setNavigationOnClickListener(null);
		}
		mController.getViewGroup().setSideMenu(null);

		// the activity makes the tool bar's menu anew whenever a fragment adds its own menu: the
		// menu fragment adds these menus each time
		final List<Integer> menus = new ArrayList<>(mMenus);
		final Map<Integer, OnMenuItemClicked> actions = new LinkedHashMap<>(mActions);
		final ListenerOnCreateOptionsMenu listener = mListenerOnCreateOptionsMenu;
		if (mMenuFragment == null) {
			mMenuFragment = new MenuFragment();
			mMenuFragment.setHasOptionsMenu(true);
			mController.getActivity().getSupportFragmentManager().beginTransaction().add(mMenuFragment, null).commitAllowingStateLoss();
		}
		mMenuFragment.mMenus = menu -> {
			for (int res : menus) {
				mController.getActivity().getMenuInflater().inflate(res, menu);
			}
			bindActions(menu, actions);
			if (listener != null) {
				listener.onCreateOptionsMenu(menu);
			}
			showTitlesWithIcons(menu, toolBar.getContext());
		};
		mController.getActivity().invalidateOptionsMenu();

		if (mActionModeMenu != 0 && mActionMode == null) {
			startActionMode(mActionModeMenu, actions);
		}
	}

	/** Below 480dp the tool bar shows an item's icon without its title: each such item gets a view with both. */
	public static void showTitlesWithIcons(Menu menu, Context context) {
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.getIcon() == null || item.getActionView() != null || TextUtils.isEmpty(item.getTitle())) {
				continue;
			}
			final TextView view = new AppCompatTextView(context, null, R.attr.actionButtonStyle);
			TextViewCompat.setTextAppearance(view, R.style.TextAppearance_AppCompat_Widget_ActionBar_Menu);
			view.setText(item.getTitle());
			view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			view.setOnClickListener(v -> menu.performIdentifierAction(item.getItemId(), 0));
			item.setActionView(view);
		}
	}

	private void bindActions(Menu menu, Map<Integer, OnMenuItemClicked> actions) {
		for (Map.Entry<Integer, OnMenuItemClicked> e : actions.entrySet()) {
			final MenuItem item = menu.findItem(e.getKey());
			if (item != null) {
				final OnMenuItemClicked onClick = e.getValue();
				item.setOnMenuItemClickListener(mi -> {
					onClick.onMenuItemClicked(mi);
					return true;
				});
			}
		}
	}

	private void startActionMode(int menuRes, Map<Integer, OnMenuItemClicked> actions) {
		final AppCompatActivity activity = mController.getActivity();
		mActionMode = activity.startSupportActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(menuRes, menu);
				if (mTitleActionMode != null) {
					mode.setTitle(mTitleActionMode);
				}
				if (mListenerOnCreateActionMode != null) {
					mListenerOnCreateActionMode.onCreateActionMode(mode, menu);
				}
				if (mProhibitClickThroughActionMode) {
					mController.getViewGroup().setBlockTouchesUnderToolBar(true);
				}
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				final OnMenuItemClicked onClick = actions.get(item.getItemId());
				if (onClick == null) {
					return false;
				}
				onClick.onMenuItemClicked(item);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				mActionMode = null;
				mActionModeMenu = 0;
				mController.getViewGroup().setBlockTouchesUnderToolBar(false);
				if (mListenerOnDestroyActionMode != null) {
					mListenerOnDestroyActionMode.onDestroyActionMode(mode);
				}
			}
		});
	}

	/** Adds the menus of the configuration last applied to the activity's options menu. */
	public static class MenuFragment extends Fragment {
		ListenerOnCreateOptionsMenu mMenus;

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			if (mMenus != null) {
				mMenus.onCreateOptionsMenu(menu);
			}
		}
	}
}
