/*
 * Shows and hides options menus by adding and removing headless MenuManagerFragment instances on
 * the activity behind a context. There is one fragment per menu resource, found by the tag from
 * MenuParams.getTag. addMenu and removeMenu run on the main loop, flush pending fragment
 * transactions, then do their work in a second posted task. The attach-state and transition
 * listeners tie these calls to a view appearing or leaving. MenuParams carries the click listeners
 * and the item visibility handed to the fragment, with visibility saved to and restored from a
 * Bundle.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.core.log.Log;
import de.brilaro.view_navigation.INavigation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class MenuManager {

    private static AppCompatActivity getActivity(Context c) {
        // When the context does not resolve to an AppCompatActivity, this logs and returns null,
        // and every caller then does nothing.
        if(UtilsAndroid.contextToActivity(c) instanceof AppCompatActivity) {
            return (AppCompatActivity) UtilsAndroid.contextToActivity(c);
        } else {
            Log.d(MenuManager.class, "Unable to get " + ((AppCompatActivity.class.getSimpleName())+ " from " + String.valueOf(c)));
            return null;
        }
    }

    public static void addMenu(final Context c, final MenuManager.MenuParams ... menuParams) {
        // The whole call is posted with main.runLater, so it returns at once and the menu changes
        // later.
        main.runLater(() -> {
            Log.d(MenuManager.class, "addMenu");
            AppCompatActivity a = getActivity(c);
            if(a != null && !a.isDestroyed()) {
                // Pending transactions are flushed first and the adds are posted again, so they
                // run on a later pass after earlier transactions have settled. The destroyed check
                // is repeated because the activity may have finished by then.
                a.getSupportFragmentManager().executePendingTransactions();

                main.runLater(() -> {
                    if(a != null && !a.isDestroyed()) {
                        for(MenuManager.MenuParams menuParam : menuParams) {
                            if(menuParam != null) {
                                // Null entries in the varargs are skipped.
                                addFragmentIfNeeded(a, menuParam);
                            }
                        }
                    }
                });
            }
        });
    }

    public static void updateMenu(final Context c, final MenuManager.MenuParams... menuParams) {
        // Same as addMenu: an existing, set-up fragment for the tag gets the new params instead of
        // a second fragment being added.
        addMenu(c, menuParams);
    }

    public static void removeMenu(final Context c, final MenuManager.MenuParams... menuParams) {
        main.runLater(() -> {
            Log.d(MenuManager.class, "removeMenu");
            AppCompatActivity a = getActivity(c);
            if(a != null && !a.isDestroyed()) {
                a.getSupportFragmentManager().executePendingTransactions();

                main.runLater(() -> {
                    if (a != null && !a.isDestroyed()) {
                        for(MenuManager.MenuParams menuParam : menuParams) {
                            if(menuParam != null) {
                                removeFragmentIfNeeded(a, menuParam);
                            }
                        }
                    }
                });
            }
        });
    }

    private static MenuManagerFragment addFragmentIfNeeded(final AppCompatActivity a, final MenuManager.MenuParams menuParams) {
        FragmentManager fragMan = a.getSupportFragmentManager();

        // There is one fragment per menu resource, because the tag is built from the resource id.
        Fragment f = fragMan.findFragmentByTag(menuParams.getTag());
        MenuManagerFragment frag;
        // Only a fragment whose setup is done is reused; otherwise a new one is added under the
        // same tag.
        if(f instanceof MenuManagerFragment && ((MenuManagerFragment)f).isSetupDone()) {
            frag = (MenuManagerFragment) f;
            frag.setMenuParams(menuParams);
        } else {
            frag = new MenuManagerFragment();
            frag.setMenuParams(menuParams);
            FragmentTransaction fragTransaction = fragMan.beginTransaction();
            fragTransaction.add(frag, menuParams.getTag());
            // commitNowAllowingStateLoss runs the transaction at once and does not throw if the
            // activity state has already been saved.
            fragTransaction.commitNowAllowingStateLoss();
        }

        // This lets the fragment take part in building the options menu.
        frag.setHasOptionsMenu(true);

        return frag;
    }

    private static void removeFragmentIfNeeded(final AppCompatActivity a, final MenuManager.MenuParams menuParams) {
        FragmentManager fragMan = a.getSupportFragmentManager();
        Fragment f = fragMan.findFragmentByTag(menuParams.getTag());
        if (f != null) {
            // The options menu is turned off before removal so the fragment stops contributing
            // items.
            f.setHasOptionsMenu(false);
            FragmentTransaction fragTransaction = fragMan.beginTransaction();
            fragTransaction.remove(f);
            fragTransaction.commitNowAllowingStateLoss();
        }
    }

    /**
     * Removes every MenuManagerFragment of the activity, whatever its tag.
     */
    public static void clear(Context c) {
        main.runLater(() -> {
            AppCompatActivity a = getActivity(c);

            if(a == null || a.isDestroyed()) {
                return;
            }

            FragmentManager fragMan = a.getSupportFragmentManager();
            List<Fragment> fragments = fragMan.getFragments();

            FragmentTransaction fragTransaction = fragMan.beginTransaction();
            for(Fragment f : fragments) {
                if (f instanceof MenuManagerFragment) {
                    fragTransaction.remove(f);
                }
            }

            // No transaction is committed when there was no such fragment to remove.
            if(!fragTransaction.isEmpty()) {
                fragTransaction.commitNowAllowingStateLoss();
            }
        });
    }

    /**
     * Adds the menus when the view attaches and removes them when it detaches. Each param is
     * passed on its own, so each gets its own posted call.
     */
    public static View.OnAttachStateChangeListener createAndAddAttachStateListener(final View view, final MenuManager.MenuParams... menuParams) {

        View.OnAttachStateChangeListener l = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(final View v) {
                for(MenuManager.MenuParams menuParam : menuParams) {
                    if(menuParam != null) {
                        addMenu(view.getContext(), menuParam);
                    }
                }
            }

            @Override
            public void onViewDetachedFromWindow(final View v) {
                for(MenuManager.MenuParams menuParam : menuParams) {
                    if(menuParam != null) {
                        removeMenu(view.getContext(), menuParam);
                    }
                }
            }
        };

        // Runs on the main thread and first applies the current state, so an attached view gets
        // its menus without waiting for an attach event, while an unattached view triggers
        // removes. The listener is returned so the caller can unregister it.
        main.runNow(() -> {
            if (view.isAttachedToWindow()) {
                l.onViewAttachedToWindow(view);
            } else {
                l.onViewDetachedFromWindow(view);
            }

            view.addOnAttachStateChangeListener(l);

        });

        return l;
    }

    public static INavigation.INavigationTransitionListener createTransitionListener(final View view, final MenuManager.MenuParams... menuParams) {

        return new INavigation.INavigationTransitionListener() {
            @Override
            public void onStartTransition(final View from, final View to, final boolean animated) {
                if(view == from) {
                    for(MenuManager.MenuParams menuParam : menuParams) {
                        if(menuParam != null) {
                            removeMenu(view.getContext(), menuParam);
                        }
                    }
                } else if(view == to) {
                    for(MenuManager.MenuParams menuParam : menuParams) {
                        if(menuParam != null) {
                            addMenu(view.getContext(), menuParam);
                        }
                    }
                }
            }

            @Override
            public void onEndTransition(final View from, final View to, final boolean animated) {
            }
        };
    }

    public static class MenuParams {
        /**
         * Keyed by menu item id; adding a listener for an id already present replaces the old one.
         */
        private Map<Integer, MenuItem.OnMenuItemClickListener> mListenerMap = new HashMap<>();
        private HashMap<Integer, Boolean> mItemVisiblity = new HashMap<>();

        private int mRes;

        public MenuParams(int res) {
            this.mRes = res;
        }

        public String getTag() {
            // For menu resource 5, the tag is the full class name of MenuManagerFragment followed
            // by -5.
            return MenuManagerFragment.class.getName() + "-" + mRes;
        }

        public int getMenuId(){
            return mRes;
        }

        public Map<Integer, MenuItem.OnMenuItemClickListener> getListener() {
            return mListenerMap;
        }

        public MenuParams addMenuItemListener(int menuItemRes, MenuItem.OnMenuItemClickListener l) {
            mListenerMap.put(menuItemRes, l);
            return this;
        }

        public void store(@Nonnull Bundle bundle) {
            // Only item visibility is saved, not click listeners. It goes under a key of
            // MenuParams plus the resource id, for example MenuParams5.
            Bundle data = new Bundle();
            data.putSerializable("mItemVisiblity", mItemVisiblity);

            bundle.putParcelable(MenuParams.class.getSimpleName() + mRes, data);
        }

        public void restore(Bundle bundle) {
            // A null bundle, or one without this key, resets visibility to an empty map; otherwise
            // the stored map replaces the current one.
            if(bundle == null || !bundle.containsKey(MenuParams.class.getSimpleName() + mRes)) {
                mItemVisiblity = new HashMap<>();
            } else {
                Bundle data = bundle.getBundle(MenuParams.class.getSimpleName() + mRes);

                mItemVisiblity = (HashMap<Integer, Boolean>) data.getSerializable("mItemVisiblity");
            }
        }

        /**
         * Returns the live map, so a caller's changes affect this instance.
         */
        public Map<Integer, Boolean> getItemVisibility() {
            return mItemVisiblity;
        }

        /**
         * Returns this for chaining; a later call for the same id overwrites an earlier one.
         */
        public MenuParams setItemVisibility(int resId, boolean visible) {
            mItemVisiblity.put(resId, visible);
            return this;
        }
    }
}
