/*
 * A row view for one configuration option. It inflates its layout into itself and keeps references
 * to the name, choice, description and optional image views. Each setter posts its change through
 * main.runLater, so the setters can be called from worker threads and the change takes effect
 * later rather than on return.
 */
package de.brilaro.cewe.applib_book.assistent.config;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.uni_image.UniImage;

public class PhotobookConfigOptionView extends RelativeLayout {

    private AppCompatTextView mName;
    private AppCompatTextView mChoice;

    private AppCompatTextView mDescription;

    private UniImage mImage;


    public PhotobookConfigOptionView(Context context) {
        this(context, null);
    }

    public PhotobookConfigOptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotobookConfigOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Passing this as the root attaches the layout's children directly to this RelativeLayout,
        // so the findViewById calls below find them.
        inflate(context, R.layout.photobook_config_overview_option, this);
        mName = findViewById(R.id.config_option_name);
        mChoice = findViewById(R.id.config_option_choice);
        mDescription = findViewById(R.id.config_option_description);
        mImage = findViewById(R.id.config_option_image);
    }

    public void setOptionName(CharSequence name) {
        main.runLater(() -> mName.setText(name));
    }

    public void setOptionName(int resID) {
        main.runLater(() -> mName.setText(resID));
    }

    public void setChoice(CharSequence choice) {
        main.runLater(() -> mChoice.setText(choice));
    }

    public void setChoice(int resID) {
        main.runLater(() -> mChoice.setText(resID));
    }

    public void setDescription(CharSequence description) {
        main.runLater(() -> mDescription.setText(description));
    }

    public void setDescription(int resID) {
        main.runLater(() -> mDescription.setText(resID));
    }

    public void setImageIfLandscape(int imageRes) {
        // findViewById returns null when the inflated layout has no view with that id; the image
        // update is then skipped.
        if (mImage != null) {
            main.runLater(() -> mImage.setImageResource(imageRes));
        }
    }
}
