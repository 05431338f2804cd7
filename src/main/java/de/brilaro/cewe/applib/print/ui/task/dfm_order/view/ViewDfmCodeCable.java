/*
 * Android view that shows the cable variant of the DFM code screen by passing its own layout
 * resource to ViewDfmCode. The shorter constructors chain down to the three-argument one.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.print.R;

public class ViewDfmCodeCable extends ViewDfmCode
{
    public ViewDfmCodeCable( Context context )
    {
        this( context, null );
    }

    public ViewDfmCodeCable( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public ViewDfmCodeCable( Context context, AttributeSet attrs, int defStyleAttr )
    {
        // The layout resource is the only thing that differs from ViewDfmCodeInternet. Everything
        // else comes from the superclass.
        super( context, attrs, defStyleAttr, R.layout.dfm_code_cable );
    }
}
