package de.brilaro.cewe.applib.core.maic.service;

import std.Procedure;

/**
 * This {@link DiscardableProcedure} procedure can be discarded, so that it cannot accidentally be applied any more.
 */
public class DiscardableProcedure<V> implements Procedure<V> {

    private Procedure<V> mProcedure;

    public DiscardableProcedure(Procedure<V> procedure)
    {
        this.mProcedure = procedure;
    }

    @Override
    public void apply(V output)
    {
        Procedure<V> procedure;
        // Reads under the lock but applies outside it, so a call that already read the procedure
        // may still run once after discard.
        synchronized (this)
        {
            procedure = mProcedure;
        }

        if(procedure!=null)
            procedure.apply(output);
    }

    public synchronized void discard()
    {
        mProcedure = null;
    }
}
