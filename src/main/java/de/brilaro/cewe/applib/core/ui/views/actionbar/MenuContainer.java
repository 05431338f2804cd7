/*
 * Holds an Android Menu that may arrive after the calls that edit it. Every edit goes to the
 * TriggerCondition mMenuReady, which is built over main::runLater. setMenu stores the menu and
 * signals that condition, so callers can add, remove, clear or use the menu before it exists.
 */
package de.brilaro.cewe.applib.core.ui.views.actionbar;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Menu;
import android.view.MenuItem;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.core.concurrent.TriggerCondition;

public class MenuContainer {

    public interface OnMenuListener {
        void run(Menu menu);
    }

    private static int RES_ID_SETTINGS_DEFAULT = R.drawable.ico_common_settings;
    private Menu mMenu;
    private TriggerCondition mMenuReady = new TriggerCondition(main::runLater);

    public void setMenu(Menu menu) {
        // The field is set before signal, so deferred actions that read mMenu see the new menu.
        this.mMenu = menu;
        mMenuReady.signal();
    }

    public void addMenuItem(int iresid, MenuItem.OnMenuItemClickListener listener) {
        // iresid is both the item id and the title string resource, so removeMenuItem with the
        // same value removes this item.
        mMenuReady.then(() -> mMenu.add(Menu.NONE, iresid, Menu.NONE, iresid).setOnMenuItemClickListener(listener));
    }

    public void removeMenuItem(int iresId) {
        mMenuReady.then(() -> mMenu.removeItem(iresId));
    }

    public void clear() {
        mMenuReady.then(() -> mMenu.clear());
    }

    public void withMenu(final OnMenuListener l) {
        mMenuReady.then(() -> l.run(mMenu));
    }


    /**
     * Returns the first IMenuProvider found by unwrapping ContextWrapper base contexts, or null
     * once a context is neither.
     */
    public static MenuContainer get(Context context) {
        if (context instanceof IMenuProvider) {
            IMenuProvider iMenuProvider = (IMenuProvider) context;
            return iMenuProvider.getMenuContainer();
        } else if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            //is activity, fragment, dialog + theme  etc. are no true contexts -> nice ui designs
            return get(context);
        }
        return null;
    }

}
