/*
 * Print-list screen that, once the check succeeds, hands the project to ImageDownloader while a
 * waiting dialog is shown. It can be built directly from a project or restored from a Bundle, and
 * both routes set up their state through initState. The offered formats come from
 * UtilPrintTypes.getDfmPrintFormats. An empty article id is filled with the fixed format string
 * that getStandardFormat returns.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.photodesk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.transfer.ImageDownloader;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.core.text.UtilText;
import de.brilaro.property.Property;

import java.util.List;

public final class UIS_DFMPrintList extends AbsUIS_PrintList<UIController, ActivityCeweFotowelt> {

    private static String LOG_TAG = "UIS_DFMPrintList";


    public UIS_DFMPrintList(UIController cont, CWProjectAbstractPrints project) throws SwitchingException {
        super(cont);
        initState(project);

    }

    @SuppressWarnings("unused")
    @Keep
    public UIS_DFMPrintList(UIController cont, Bundle b) throws SwitchingException {
        super(cont);
        final UIS_DFMPrintList finalMe = this;
        // The project is not available yet. loadProjectFromBundle restores it and passes it to
        // this callback, so state setup for a restored screen runs only through the callback.
        loadProjectFromBundle(b, project -> finalMe.initState(project));
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void fixArticleId(Property<String> articleID) {
        String s = articleID.get();
        // Only an id that UtilText.isEmpty reports as empty is replaced; any other id is left as
        // it is, whether or not it names a valid format.
        if (UtilText.isEmpty(s)) {
            s = getStandardFormat(getContext());
            articleID.set(s);
        }

    }

    @Override
    protected List<PrintType> getPrintFormats() throws InterruptedException, XTCIException {
        return UtilPrintTypes.getDfmPrintFormats(getContext(), getProject());
    }

    @Override
    protected void onCheckSuccess(CWProject<PrintCollection> project) {
        // The order processing runs as the progress runnable of a WaitingDialog, which supplies
        // the handle h that ImageDownloader receives. The cast requires the checked project to be
        // a CWProjectAbstractPrints, or a ClassCastException is thrown inside the runnable.
        WaitingDialog.forProgressRunnable(getContext(), true, "",
                (h) -> {
                    try {
                        ImageDownloader.processOrderAndGoToNextState(getContext(), (CWProjectAbstractPrints) project, h);
                    } catch (InterruptedException e) {
                    }
                });

    }

    /**
     * Returns the same constant for any context, and ctx is not read; fixArticleId writes this
     * value into an empty article id.
     */
    public static String getStandardFormat(Context ctx) {
        return "DFM_InstantPrint:10x15ip";
    }

}
