/*
 * A developer screen that lists the source manager's visible photo sources as cards in a vertical
 * list. It also hides the bottom bar and sets a bare action bar whose up action behaves like back.
 * Tapping an online source starts its sign-in; tapping any other source does nothing.
 */
package de.brilaro.cewe.cewefotowelt.ui.shinyfilepicker;

import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.databinding.ShinyFilepickerBinding;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer screen trying the new design of the file picker: the visible photo sources as cards.
 * Choosing an online source signs in to it.
 */
public class ShinyFilepickerState extends AbsUIS<UIController, ActivityCeweFotowelt> {

    public ShinyFilepickerState(UIController controller) throws SwitchingException {
        super(controller, ShinyFilepickerState.class.getName());
        ShinyFilepickerBinding binding = ShinyFilepickerBinding.inflate(LayoutInflater.from(getContext()));

        List<ISourceManager.ISource> sources = new ArrayList<>();
        // The source list is read once, when the screen is built. A source that becomes visible
        // later appears only after the screen is built again.
        for (ISourceManager.ISource source : SM.get().getSources()) {
            if (source.isVisible()) {
                sources.add(source);
            }
        }
        ShinyFilepickerAdapter adapter = new ShinyFilepickerAdapter(getContext());
        adapter.setDataSources(sources);
        adapter.setClickListener(source -> {
            if (source.isOnlineSource()) {
                source.login(controller).logErr();
            }
        });
        binding.sourcesList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.sourcesList.setAdapter(adapter);
        binding.bottomBar.hide();
        addView(binding.getRoot());

        // The configurator is cleared first so that no action left from the previous screen
        // remains. apply() comes after all the settings, so that it applies them.
        getActionbarConfigurator().clear();
        getActionbarConfigurator().setHierarchyUpAction(item -> dispatchBackButtonClick());
        getActionbarConfigurator().setTitle("New filepicker design");
        getActionbarConfigurator().apply();
    }
}
