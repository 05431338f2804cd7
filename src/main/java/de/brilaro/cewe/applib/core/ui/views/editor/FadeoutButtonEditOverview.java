/*
 * An image view showing the edit button icon. When startAnimation is called, it becomes visible
 * and then fades to transparent: after a 1.5 second delay its alpha drops from 1 to 0 over one
 * second.
 */
package de.brilaro.cewe.applib.core.ui.views.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.cewe.applib.core.R;

public class FadeoutButtonEditOverview extends AppCompatImageView {
    public FadeoutButtonEditOverview(Context context) {
        super(context);
        init();
    }

    public FadeoutButtonEditOverview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FadeoutButtonEditOverview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setImageResource(R.drawable.ico_edit_button);
    }

    private Animation getCustomAnimation() {
        Animation anim = new AlphaAnimation(1.0f, 0.0f); // Change alpha from visible to invisible
        anim.setInterpolator(new DecelerateInterpolator()); // use DecelerateInterpolator to soften the first step
        anim.setDuration(1000); // duration - 1 second
        anim.setStartOffset(1500); // start delay - 1.5 seconds
        // fillAfter keeps the final alpha of 0, so the view stays invisible to the eye while its
        // visibility remains VISIBLE.
        anim.setFillAfter(true);
        return anim;
    }

    public void startAnimation() {
        // Set to VISIBLE first so the fade also shows if the view was hidden before.
        setVisibility(View.VISIBLE);
        startAnimation(getCustomAnimation());
    }

}
