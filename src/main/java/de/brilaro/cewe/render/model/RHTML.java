package de.brilaro.cewe.render.model;

import org.w3c.dom.Document;

public interface RHTML extends RObject
{

    public int getBackgroundColor();

    public Document getHtml();

    public String getMarkup();

    public boolean willBeRefined();

    /**
     * Writes the values into the array the caller supplies; no new array is returned.
     */
    void getInnerMatrix(float[] matrixValues);


    public static interface AddressMarkupGenerator
    {
        public String createMarkup(RHTML html);
    }
}
