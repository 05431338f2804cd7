/*
 * Opens the order status details for an order id taken from the bundle once two services are
 * available. getNecessaryKeysWithType declares the one required key with a String value, and apply
 * reads that id, then nests two Services.runOnce calls so the final step runs only after CWMFinish
 * and then CWMXTCIService are exported with status Running.
 */
package de.brilaro.cewe.applib.core.intents.procedures;

import android.app.Activity;
import android.os.Bundle;

import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoQueryActivity;
import de.brilaro.cewe.xtci.CWMXTCIService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.ServiceDSL;
import std.services.Services;

/**
 * This {@link IntentProcedure} lets the app show the orderid details view
 */

public class ProcedureOrderId implements IntentProcedure
{

    public static String KEY_ORDER_ID = "value";

    @Override
    public Map<String, Class<? extends Serializable>> getNecessaryKeysWithType()
    {
        Map<String, Class<? extends Serializable>> map = new HashMap<>();
        map.put(KEY_ORDER_ID, String.class);
        return map;
    }

    @Override
    public void apply(Activity activity, Bundle bundle, Boolean proceed)
    {
        String orderId = bundle.getString(KEY_ORDER_ID);
        // The activity is cast to ServiceContainerHolder, so apply requires an activity that
        // implements it or a ClassCastException is thrown.
        Services.runOnce((ServiceContainerHolder) activity, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running), () ->
            Services.runOnce((ServiceContainerHolder) activity, ServiceDSL.ifExport(CWMXTCIService.class, ServiceContainer.ServiceStatus.Running), () ->
            {
                // proceed is unboxed here, so a null Boolean throws a NullPointerException.
                if (proceed)
                {
                    activity.finish();
                }
                OrderInfoQueryActivity.start(activity,orderId, proceed);
            }));

    }
}
