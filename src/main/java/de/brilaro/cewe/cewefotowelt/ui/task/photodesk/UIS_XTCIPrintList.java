/*
 * Print-list screen that puts the confirmed project into the shopping cart and then moves forward
 * to the cart screen. Like the other print list, it is built from a project or restored from a
 * Bundle. Both routes end in the overridden initState, which also puts the cart-add icon on the
 * action button. Article id repair and the standard format are delegated to UtilXtciPrintArticles,
 * and the format list to UtilPrintTypes.getXTCIPrintFormats.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.photodesk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.property.Property;

import java.util.List;

public final class UIS_XTCIPrintList extends AbsUIS_PrintList<UIController, ActivityCeweFotowelt> {

    public UIS_XTCIPrintList(UIController cont, CWProjectAbstractPrints project) throws SwitchingException {
        super(cont);
        initState(project);
    }

    @Keep
    public UIS_XTCIPrintList(UIController cont, Bundle b) throws SwitchingException {
        super(cont);
        loadProjectFromBundle(b, this::initState);
    }


    @Override
    protected void initState(CWProjectAbstractPrints project) {
        // The base setup runs first and the icon is set after it. Because both constructors route
        // through this method, restored screens get the cart-add icon as well.
        super.initState(project);
        setIconActionButton(R.drawable.ico_common_cart_add);
    }


    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void fixArticleId(Property<String> articleID) {
        UtilXtciPrintArticles.fixArticleId(getContext(), articleID);
    }


    @Override
    protected void onCheckSuccess(CWProject<PrintCollection> project) {
        // The project is added to the cart before the forward transition is registered.
        // setGoingForward takes a supplier, so the cart screen is built by that lambda rather than
        // here.
        UtilProject.addProjectToCart(getContext(), project);
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }

    public static String getStandardFormat(Context ctx) {
        return UtilXtciPrintArticles.getStandardFormat(ctx);
    }

    @Override
    protected List<PrintType> getPrintFormats() {
        return UtilPrintTypes.getXTCIPrintFormats(getContext());
    }


}
