/*
 * Holds the margins, each side starting as type 3 with value 0.
 */
package de.brilaro.html;

public class StyleSurroundData {

    public LengthRect margin;

    public StyleSurroundData() {
        new LengthRect(3, 0);
        margin = new LengthRect(3, 0);
        new LengthRect(3, 0);
    }

}
