/*
 * Replaces each newline in typed or pasted text with a space; returning null tells the framework
 * to accept the input unchanged.
 */
package de.brilaro.cewe.applib.core.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class NewlineFilter implements InputFilter
{
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend)
    {
        // Check for a newline character
        if (source.toString().contains("\n"))
        {
            return source.toString().replaceAll("\n", " ");
        }
        return null;
    }
}
