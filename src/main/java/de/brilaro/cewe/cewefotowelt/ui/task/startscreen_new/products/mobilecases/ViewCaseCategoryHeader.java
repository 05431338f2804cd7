/*
 * Header card above the case category list that shows which device the models are listed for, plus
 * a hint when that device was not recognized. The content layout is inflated into the view itself,
 * and its parts are looked up once in the constructor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.cewe.cewefotowelt.R;

public class ViewCaseCategoryHeader extends MaskedFrameLayout {
    HtmlTextView mText;
    View mViewNotRecognized, mButton;

    public ViewCaseCategoryHeader(@NonNull Context context) {
        this(context, null);
    }

    public ViewCaseCategoryHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewCaseCategoryHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_case_category_header_layout, this, true);
        mText = findViewById(R.id.text);
        mViewNotRecognized = findViewById(R.id.viewNotRecognized);
        mButton = findViewById(R.id.button);
    }

    public void setDeviceMarketingName(final String name, final boolean isSupported) {
        mViewNotRecognized.setVisibility(isSupported ? GONE : VISIBLE);
        setDeviceMarketingNameInternal(name);
    }

    public void setDeviceMarketingName(final String name) {
        // Treats the device as supported, so the hint is hidden.
        setDeviceMarketingName(name, true);
    }

    private void setDeviceMarketingNameInternal(String name) {
        // The name is inserted into the mc_showing_models_for text as its format argument.
        mText.setText(getContext().getString(R.string.mc_showing_models_for, name));
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The width is forced to EXACTLY the size the parent offers, so the header spans that full
        // width whatever its content; the height is measured with the spec as given.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    public void setDeviceRecognized(final boolean isRecognized) {
    }
}
