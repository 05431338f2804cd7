package de.brilaro.cewe.grendelppm.context.bindings;

import de.brilaro.cewe.grendelppm.context.bindings.cache.RenderError;
import de.brilaro.grendel.Context;
import de.brilaro.grendel.integration.InputBindings;

/**
 * Input bindings of a scene context that remember which inputs failed to decode.
 */
public abstract class ContextInputBindingsWithErrorCache implements InputBindings {
	private Context mContext;

	@Override
	public void bindTo(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Forgets the failed inputs, so they are decoded again.
	 */
	public abstract void resetRenderError();

	/**
	 * The inputs that failed, or null when none did.
	 */
	public abstract RenderError getRenderError();
}
