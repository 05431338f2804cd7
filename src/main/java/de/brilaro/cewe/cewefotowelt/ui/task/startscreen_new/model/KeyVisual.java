package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;

import de.brilaro.cewe.cewefotowelt.R;

/**
 * The key visuals of the start screen.
 */
public class KeyVisual {

    /**
     * The illustration shown on the photobook tile (where starscreen_show_ille is set).
     */
    public static KeyVisualGenerator getKeyVisualIlle(Context context) {
        return new KeyVisualGenerator(R.drawable.key_visual_ille);
    }
}
