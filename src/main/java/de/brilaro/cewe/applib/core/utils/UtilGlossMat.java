/*
 * Answers whether matte premium photos are offered and reads or changes the photo paper type of
 * cart projects. The matte check asks the app configuration first and falls back to scanning the
 * XTCI ordering groups. The cart methods all start from the orders of the CWMCart module. The
 * paper-type methods then resolve each order's content id against the workspace index data source
 * and act only on content whose project type is "PHOTO_DESK_XTCI". Writing a paper type loads the
 * project and saves it with a maintenance transaction.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTPhotoPaperType;
import de.brilaro.cewe.project.DTPhotoPaperType.PhotoPaperType;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.Order;

import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class UtilGlossMat {

    /**
     * Only an ordering group whose id equals exactly this value is considered by the XTCI matte
     * check.
     */
    private static final int _XTCIPRINT_GROUP_ID = 18;

    /**
     * Ids are compared as strings with a group's paper type; both "both" and "mat" count as
     * offering matte prints.
     */
    private enum GlossType {
        both("0"),
        gloss("1"),
        mat("2");

        private String mId;

        GlossType(String id) {
            mId = id;
        }

        String getId() {
            return mId;
        }
    }

    /**
     * True when any ordering group has the group id and a paper type equal to the both or mat id.
     * XTCI and service exceptions are printed and yield false, so a failing service reads as "no
     * matte", while interruption propagates to the caller.
     */
    private static boolean hasPremiumPhotosMatByXtci(Context ctx) throws InterruptedException {
        try {
            return Collections.any(
                    AbsApplicationCewe.getXtciService(ctx).getOrderingDetails().getContent().getGroups().getGroups(),
                    g -> g.getId() == _XTCIPRINT_GROUP_ID && Arrays.anyEquals(g.getPaperType(), GlossType.both.getId(), GlossType.mat.getId()));
        } catch (XTCIException e) {
            e.printStackTrace();
        } catch (XTCIServiceException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean hasPremiumPhotosMatByConfiguration(Context ctx) throws InterruptedException {
        return AbsApplicationCewe.getMConfiguration(ctx).getPhotoworldConfiguration().isPremiumPhotosMatEnabled();
    }

    public static boolean hasPremiumPhotosMat(Context ctx) {
        try {
            // Short-circuit order means the service is queried only when the configuration flag is
            // off.
            return hasPremiumPhotosMatByConfiguration(ctx) || hasPremiumPhotosMatByXtci(ctx);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Catching the exception clears the thread's interrupt flag, so it is set again for
            // code further up the stack; the method then returns false.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * True as soon as any order's content id equals the requested id; an empty cart gives false.
     * The requested id must be non-null, since equals is called on it.
     */
    public static boolean isProjectInCart(Context ctx, String requestedProjectId) {
        CWMCart module = UIController.getInstance(ctx).getCEWE().getModule(CWMCart.class);
        List<Order> orders = module.getCartmanager().getCart().getOrders();
        for (Order order : orders) {
            if (requestedProjectId.equals(order.getContentId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOnlyProjectInCart(Context ctx, String requestedProjectId) {
        CWMCart module = UIController.getInstance(ctx).getCEWE().getModule(CWMCart.class);
        List<Order> orders = module.getCartmanager().getCart().getOrders();
        // Two or more orders can never make this project the only one; with zero orders the loop
        // below finds nothing and returns false.
        if (orders.size() > 1) {
            return false;
        }
        for (Order order : orders) {
            if (requestedProjectId.equals(order.getContentId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the paper type of the first order, in cart order, whose content is a
     * "PHOTO_DESK_XTCI" project, or null when there is none. Orders whose content cannot be read
     * are skipped.
     */
    public static PhotoPaperType getGlossSettingOfCart(Context ctx) {
        Result<DataSource, DSErr> dsRes = UIController.getInstance(ctx).getWorkspace().getIndex();
        dsRes.assertOk();
        DataSource ds = dsRes.get();

        CWMCart module = UIController.getInstance(ctx).getCEWE().getModule(CWMCart.class);
        List<Order> orders = module.getCartmanager().getCart().getOrders();
        for (Order order : orders) {
            String contentId = order.getContentId();

            Result<DTO, DSErr> contentRes = DS.get(ds, Id.create(ds.getId(), contentId));
            if (!contentRes.isOk()) {
                continue;
            }
            DTO content = contentRes.get();

            // Content without a stored paper type reads as GLOSSY, and a missing project type
            // reads as "none", so the comparison below never runs on null.
            PhotoPaperType paperType = content.get(DTPhotoPaperType.class, PhotoPaperType.GLOSSY);
            String productName = content.get(DTProjectType.class, "none");
            if (productName.equals("PHOTO_DESK_XTCI")) {
                return paperType;
            }
        }
        return null;
    }

    /**
     * Unlike reading, every order's content lookup must succeed here, and every matching project
     * is changed, not just the first.
     */
    public static void changeGlossOfCart(Context ctx, PhotoPaperType paperType) {
        Result<DataSource, DSErr> dsRes = UIController.getInstance(ctx).getWorkspace().getIndex();
        dsRes.assertOk();
        DataSource ds = dsRes.get();

        CWMCart module = UIController.getInstance(ctx).getCEWE().getModule(CWMCart.class);
        List<Order> orders = module.getCartmanager().getCart().getOrders();
        for (Order order : orders) {
            String contentId = order.getContentId();

            Result<DTO, DSErr> contentRes = DS.get(ds, Id.create(ds.getId(), contentId));
            contentRes.assertOk();
            DTO content = contentRes.get();

            String productName = content.get(DTProjectType.class, "none");
            if (productName.equals("PHOTO_DESK_XTCI")) {
                changeGlossOfProject(ctx, contentId, paperType);
            }
        }
    }

    public static void changeGlossOfProject(Context ctx, String contentId, PhotoPaperType paperType) {
        UIController mUIController = UIController.getInstance(ctx);

        // The save, with its transaction writing the paper type, runs only if loading the project
        // by content id succeeded; the combined result is not returned.
        mUIController.getWorkspace().load(contentId).flatMap(
                p -> p.save(CWProject.SafeKind.Maintenance, transaction -> CWProjectIndex.writeProjectPhotoPaperType(transaction, paperType)));
    }
}
