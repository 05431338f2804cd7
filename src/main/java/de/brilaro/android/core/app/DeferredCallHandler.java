/*
 * ActivityModuleManager hands it runnables to defer while the activity is not resumed.
 */
package de.brilaro.android.core.app;

@Deprecated
public class DeferredCallHandler
{

	public void add( Runnable runnable )
	{
		throw null;
	}

}
