/*
 * Abstract design-selection UI state: its constructor registers the class name as the state name,
 * then calls init and restoreInternal, neither of which reads the state; createBundle returns an
 * empty Bundle.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.os.Bundle;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;

public abstract class AbsUIS_Designselection extends AbsUIS {


    private String value = null;

    public AbsUIS_Designselection(UIController controller, Bundle state) throws SwitchingException {
        super(controller, AbsUIS_Designselection.class.getName());

        init();

        restoreInternal(state);
    }


    private void init() {


    }

    private void restoreInternal(Bundle state) {

    }

    public static Bundle createBundle() {
        Bundle bundle = new Bundle();

        return bundle;
    }

}
