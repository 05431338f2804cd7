/*
 * Shows the details of a TLS certificate: each constructor inflates the ssl_information layout
 * into this frame, and each setter writes one subject or issuer name or one validity date into its
 * text view.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.cewe.applib.core.R;

import java.util.Date;

public class ViewSSLInformation extends FrameLayout
{
    /**
     * Root of the inflated layout; every setter looks up its text view inside it, which works
     * because each constructor runs initUI first.
     */
    private ViewGroup mContent;

    public ViewSSLInformation(final Context context) {
        super(context);
        initUI();
    }

    public ViewSSLInformation(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public ViewSSLInformation(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI();
    }

    private void initUI() {
        // Inflating with a null parent drops the root's layout attributes, so addView places the
        // content with the frame's default layout parameters.
        mContent = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.ssl_information, null);
        addView(mContent);
    }

    /**
     * Each setter looks its text view up again on every call; the ids must exist in the inflated
     * layout or the lookup returns null.
     */
    public void setIssuedToCommonName(String name) {
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issues_to_common_name);
        view.setText(name);
    }

    public void setIssuedToOrganizationName(String name) {
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issues_to_organization);
        view.setText(name);
    }

    public void setIssuedToOrganizationalUnitName(String name) {
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issues_to_organizational_unit);
        view.setText(name);
    }

    public void setIssuedByCommonName(String name) {
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issued_by_common_name);
        view.setText(name);
    }

    public void setIssuedByOrganizationName(String name) {
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issued_by_organization);
        view.setText(name);
    }

    public void setIssuedByOrganizationalUnitName(String name) {
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_issued_by_organizational_unit);
        view.setText(name);
    }

    /**
     * Dates are shown with Date.toString, not a localized format, and a null date throws a
     * NullPointerException.
     */
    public void setValidNotAfterDate(Date date) {
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_common_valid_not_after);
        view.setText(date.toString());
    }

    public void setValidNotBeforeDate(Date date) {
        AppCompatTextView view = mContent.findViewById(R.id.ssl_info_common_valid_not_before);
        view.setText(date.toString());
    }
}
