package de.brilaro.html;

/**
 * LengthRect holds four lengths for the four sides of a surrounding rectangle
 *
 */
public class LengthRect {
    public Length left = new Length();
    public Length top = new Length();
    public Length right = new Length();
    public Length bottom = new Length();

    /**
     * All four sides get the same type and value; the int is widened to float.
     */
    public LengthRect(int type, int value){
        left.setRawValue(type, (float)value);
        top.setRawValue(type, (float)value);
        right.setRawValue(type, (float)value);
        bottom.setRawValue(type, (float)value);
    }

}
