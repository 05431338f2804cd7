package de.brilaro.xperience_layout;

/**
 * Gives the XperienceManager the size of each item without measuring its view.
 */
public interface ViewAspectRatioProvider {

     /** Height over width of the item at the given adapter position. */
     float getAspectRatio(int index);

     /** Whether the item at the given adapter position begins a new row. */
     boolean isStartOfNewRow(int index);
}
