package de.brilaro.cewe.applib.core.maic.service;

/**
 * this is just a hack to support kotlin's synchronized versions of wait, notify and notifyAll by using java versions
 */
public class KotlinWaitNotify
{
	static void wait(final Object objectForWait) throws InterruptedException
	{ //wait sync
		// The monitor must be held, else IllegalMonitorStateException; callers should recheck
		// their condition after wait returns.
		synchronized (objectForWait)
		{
			objectForWait.wait();
		}
	}

	static void notifyAll(final Object objectForNotify)
	{ //notify sync
		synchronized (objectForNotify)
		{
			objectForNotify.notifyAll();
		}
	}
}
