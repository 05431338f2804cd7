package de.brilaro.cewe.applib.core.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Handles the list tags that Html.fromHtml leaves to a tag handler on platforms before Android N:
 * each list item starts on a new line with a bullet.
 */
public class CustomTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("li".equalsIgnoreCase(tag)) {
            if (opening) {
                newLine(output);
                output.append("\u2022 ");
            } else {
                newLine(output);
            }
        } else if ("ul".equalsIgnoreCase(tag)) {
            newLine(output);
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
