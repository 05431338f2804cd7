package de.brilaro.cewe.render.model;

import org.w3c.dom.Document;

public interface RHTML extends RObject
{

    public int getBackgroundColor();

    public Document getHtml();

    public String getMarkup();

    public boolean willBeRefined();

    /**
     * Whether the text keeps its upright orientation whatever the object's and the project's rotation.
     */
    public boolean isFixedAutoRotation();

    /**
     * Writes the values into the array the caller supplies; no new array is returned.
     */
    void getInnerMatrix(float[] matrixValues);


    public static interface AddressMarkupGenerator
    {
        public String createMarkup(RHTML html);
    }
}
