package de.brilaro.cewe.cart;

import android.content.Context;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.List;

/**
 * A step after a project's order was produced; answers whether it changed the request.
 */
public interface XTCIPostprocessor {

	boolean postprocess(Context ac, CWWorkspace ws, List<OrderPosition> request);
}
