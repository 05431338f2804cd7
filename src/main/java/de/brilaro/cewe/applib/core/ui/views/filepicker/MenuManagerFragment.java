/*
 * Applies a set of menu parameters to an Android options menu from inside a fragment. When the
 * host builds its options menu, the fragment inflates the menu resource id from the parameters. It
 * then pushes the per-item visibility and click-listener maps onto the inflated items. update()
 * runs after the parameters are set, after inflation and on each prepare pass, but it only acts
 * once both the parameters and a live menu exist. A fragment that is attached before any
 * parameters were set removes itself again in a fragment transaction.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.core.log.Log;

import java.util.Map;

import javax.annotation.Nonnull;

public class MenuManagerFragment extends Fragment {
    /**
     * Supplies the menu id plus the item visibility and listener maps. It is null until
     * setMenuParams is called, which is exactly what isSetupDone tests.
     */
    private MenuManager.MenuParams mMenuParams;
    /**
     * Set in onCreateOptionsMenu and cleared in onDestroyOptionsMenu, so update() never writes
     * into a menu that has already been discarded.
     */
    private Menu mMenu;

    /**
     * Can be called before or after the menu exists. If no menu is held yet, update() does nothing
     * and the values are applied later in onCreateOptionsMenu.
     */
    public void setMenuParams(@Nonnull MenuManager.MenuParams usedMenus){
        mMenuParams = usedMenus;
        update();
    }

    public boolean isSetupDone(){
        return mMenuParams != null;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Without parameters there is no menu id to inflate, so the menu is left as the superclass
        // built it and mMenu stays null.
        if(!isSetupDone()){
            Log.d(MenuManagerFragment.class, "setup not done");
            return;
        }
        inflater.inflate(mMenuParams.getMenuId(), menu);
        StandardActionbarConfigurator.showTitlesWithIcons(menu, requireContext());
        mMenu = menu;
        // Applies visibility and listeners right after inflation, since the items only exist from
        // this point.
        update();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        // Re-applies the maps on every prepare pass, so changes made to the parameters after
        // creation show up.
        update();
    }
    @Override
    public void onDestroyOptionsMenu(){
        super.onDestroyOptionsMenu();
        mMenu = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(!isSetupDone()){
            Log.d(MenuManagerFragment.class, "Remove self, setup not done");
            // commit() schedules the removal rather than running it immediately.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    private void update(){
        if(mMenu != null && mMenuParams != null){
            // Ids that are not in the inflated menu are skipped silently. For example, a
            // visibility entry for an item from another menu resource changes nothing.
            for(Map.Entry<Integer, Boolean> entry: mMenuParams.getItemVisibility().entrySet()){
                MenuItem menuItem = mMenu.findItem(entry.getKey());
                if(menuItem != null){
                    menuItem.setVisible(entry.getValue());
                }
            }
            // Listeners are set again on every update, with the same values each time.
            for(Map.Entry<Integer, MenuItem.OnMenuItemClickListener> entry: mMenuParams.getListener().entrySet()){
                MenuItem menuItem = mMenu.findItem(entry.getKey());
                if(menuItem != null){
                    menuItem.setOnMenuItemClickListener(entry.getValue());
                }
            }
        }
    }

}
