/*
 * Shows a status panel for the cloud projects area and picks one child view from the remote state
 * held in a ViewModel. setModel stores the model and calls setView. setView reads the state and an
 * image count from the model's data transfer object, clears the layout and adds one child for that
 * state. The child views share the outer fields: the logged-in row runs the logout callback set by
 * setOnClickLogout, and the logged-out panel redraws through setModel after its login finishes.
 * AbsView gives a shared look: a coloured headline row with an image and a right-hand text button,
 * above a padded body.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.ui.dialog.DialogWebsite;
import de.brilaro.cewe.applib.core.utils.UtilResources;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.FieldEnum;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

public class ViewCMP extends LinearLayout {
    /**
     * Padding in dip that AbsView uses for its head and body; it is converted to pixels with
     * UIProperties.dipToPix.
     */
    private static final int DIP_PAD = 8;
    /**
     * Text size of the headline button, passed to setTextSize, which reads it as scaled pixels.
     */
    private static final int TEXT_SIZE = 18;
    /**
     * Passed on to child views, which call refresh on it after a login or a retry.
     */
    private final AdapterProjects mAdapterProjects;
    private final ContextProvider mContextProvider;
    /**
     * Set by setModel and read by setView, so setView must not run before setModel has been called
     * once.
     */
    private ViewModel mModel;
    /**
     * Run when the logged-in row is clicked; it may stay null, and then the click does nothing.
     */
    private Runnable mOnClickLogout;


    public ViewCMP(final ContextProvider provider, AdapterProjects adapterProjects) {
        super(provider.getContext());
        mAdapterProjects = adapterProjects;
        mContextProvider = provider;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modew = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width stays unconstrained. AT_MOST and EXACTLY both become EXACTLY at the
        // parent size, so the panel fills the width it is offered. For example, AT_MOST 720 px is
        // measured as exactly 720 px instead of wrapping the children.
        if (modew != MeasureSpec.AT_MOST && modew != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.UNSPECIFIED);
        } else {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    protected void setView(ProjectsDataSet.RemoteState state) {
        // DTCount defaults to 0 when the model holds no count; only the logged-in view receives
        // the value.
        final long numImages = mModel.getDTO().get(DTCount.class, 0L);

        // Clearing first keeps at most one state view in the layout, since each call adds a new
        // child.
        removeAllViews();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Each call builds a fresh child for the state; nothing is reused between calls.
        switch (state) {
            case UNKOWN:
                addView(new ViewUnkown(getContext()), lp);
                break;
            case LOGGED_IN:
                addView(new ViewLoggedIn(mContextProvider, mAdapterProjects, numImages), lp);
                break;
            case NO_INTERNET:
                addView(new ViewNoInternet(getContext(), mAdapterProjects), lp);
                break;
            case NOT_LOGGED_IN:
                // ViewCmpLogin is abstract, so an anonymous subclass supplies the required
                // onLogin.
                ViewCmpLogin nv = new ViewCmpLogin(getContext()) {
                    @Override
                    protected void onLogin() {

                    }

                    @Override
                    protected void clickRegister(View v) {

                    }

                    @Override
                    protected void clickAdvertisement(View v) {
                    }

                    @Override
                    protected void forgotPassword(View v) {
                    }

                    @Override
                    protected void login(View v) {
                    }
                };
                addView(nv, lp);
                break;
            // Any RemoteState constant not listed above ends here with a Panic.
            default:
                throw new Panic();
        }

    }


    public void setModel(final ViewModel model) {
        mModel = model;

        // A missing state defaults to UNKOWN, which shows the progress spinner.
        setView(mModel.getDTO().get(DTHeadlineState.class, ProjectsDataSet.RemoteState.UNKOWN));
    }


    /**
     * The runnable is read at click time, so it may be set before or after the logged-in view is
     * built.
     */
    public void setOnClickLogout(Runnable pageSelection) {
        mOnClickLogout = pageSelection;
    }


    /**
     * Typed field that stores the headline's RemoteState in the model's data transfer object;
     * setModel reads it by class.
     */
    public static class DTHeadlineState extends ImmutableDataTransfer<ProjectsDataSet.RemoteState> implements FieldEnum<ProjectsDataSet.RemoteState> {
        public DTHeadlineState(ProjectsDataSet.RemoteState value) {
            super(value);
        }

        /**
         * Returns a new instance instead of changing this one, which keeps the field immutable.
         */
        @Override
        public DTHeadlineState setValue(ProjectsDataSet.RemoteState value) {
            return new DTHeadlineState(value);
        }
    }

    /**
     * Shared frame for the state views: a coloured headline row over a vertical body, which
     * subclasses fill through getBody.
     */
    private abstract static class AbsView extends LinearLayout {

        private final int mPadding;
        private final LinearLayout mBody;
        private final TextView mButtonRight;
        private final ImageView mTextTitle;

        AbsView(Context context) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);

            // The Headline
            LinearLayout head = new LinearLayout(getContext());
            head.setOrientation(LinearLayout.HORIZONTAL);
            // The weight sum is 1. The title image, with weight 1, takes all the width that the
            // right button leaves free; the button has weight 0 and wraps its content. This keeps
            // the button at the right edge.
            head.setWeightSum(1f);

            mTextTitle = new ImageView(getContext());
            mTextTitle.setImageDrawable(getContext().getResources()
                    .getDrawable(R.drawable.ic_projects_myphotos));
            mTextTitle.setScaleType(ImageView.ScaleType.FIT_START);
            mTextTitle.setMinimumHeight(UIProperties.dipToPix(32));

            head.addView(mTextTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    UIProperties.dipToPix(32), 1));

            // and the right button
            mButtonRight = new TextView(getContext());
            mButtonRight.setTextColor(getResources().getColor(R.color.white));
            mButtonRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_tile));
            mButtonRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            mButtonRight.setTextSize(TEXT_SIZE);

            head.setBackgroundColor(getResources().getColor(R.color.cd_main));
            // The padding is computed once here and reused for the head and the body, and by
            // subclasses through getDefaultPadding.
            mPadding = UIProperties.dipToPix(DIP_PAD);
            head.setPadding(mPadding, mPadding, mPadding, mPadding);

            head.addView(mButtonRight, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 0));
            addView(head, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));


            // and below the body layout
            mBody = new LinearLayout(getContext());
            mBody.setOrientation(LinearLayout.VERTICAL);
            mBody.setPadding(mPadding, mPadding, mPadding, mPadding);
            addView(mBody, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        int getDefaultPadding() {
            return mPadding;
        }

        LinearLayout getBody() {
            return mBody;
        }

        TextView getButtonRight() {
            return mButtonRight;
        }

        /**
         * Opens the url in a website dialog. On error it shows an error dialog and logs a warning;
         * cancel and completion need no action.
         */
        protected void onExternalAction(String url) {
            DialogWebsite connectWebsite = new DialogWebsite(getContext(), url, new DialogWebsite.DialogWebsiteListener() {
                @Override
                public void onError(DialogWebsite.DialogWebsiteError error) {
                    Dlg.fixShowError(getContext(), error, Optional.some(new DefaultSourceNameProvider()));
                    LoggerFactory.getLogger(getClass()).warn("failed to open website", error);
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onComplete(Bundle values) {

                }
            });
            connectWebsite.show();
        }


    }

    /**
     * Inner rather than static because the click handler reads mOnClickLogout from the enclosing
     * ViewCMP.
     */
    private class ViewLoggedIn extends LinearLayout {


        ViewLoggedIn(final ContextProvider provider, AdapterProjects adapter, long numImages) {
            super(provider.getContext());
            setOrientation(VERTICAL);
            int pad = UIProperties.dipToPix(22);
            setPadding(0, pad, 0, pad);

            TextView txtBtn = new TextView(getContext());
            txtBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_smaller_medium));
            txtBtn.setGravity(Gravity.CENTER);
            txtBtn.setTextColor(getContext().getResources().getColor(R.color.href));
            txtBtn.setText(R.string.sc_button_logout);


            LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            addView(txtBtn, params);
            // The listener and the pressed background are set on the whole row, so a tap anywhere
            // in it, not only on the text, runs the logout callback.
            setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.blue_if_clicked));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickLogout != null) {
                        mOnClickLogout.run();
                    }
                }
            });
        }
    }

    /**
     * Panel that offers login for the cloud source, with an icon and a teaser text. It is inner
     * because its login handler calls the outer setView and setModel.
     */
    private class ViewLoggedOut extends AbsView {


        ViewLoggedOut(final ContextProvider provider, final AdapterProjects adapter) {
            super(provider.getContext());

            final TextView rightText = getButtonRight();

            rightText.setText(R.string.cmp_advertisement_button_register_and_login);


            // Shows the spinner through the UNKOWN state first, then starts the login on the
            // source registered as SourceCWCloud; get expects that source to be present.
            rightText.setOnClickListener(v -> {
                setView(ProjectsDataSet.RemoteState.UNKOWN);
                ISourceManager.ISource source =
                        SM.get().getSourceBySourceId("SourceCWCloud").get();

                // When the login finishes, whatever its result, setModel redraws from the model's
                // current state on the main thread, and the adapter is refreshed.
                source.login(provider).whenDone(Exec.inMain(), result -> {
                    setModel(mModel);
                    adapter.refresh();

                    return Result.none();
                });
            });

            LinearLayout innerBody = new LinearLayout(provider.getContext());
            innerBody.setOrientation(LinearLayout.HORIZONTAL);

            ImageView icon = new ImageView(provider.getContext());
            icon.setMaxHeight(UIProperties.dipToPix(120));
            icon.setMaxWidth(UIProperties.dipToPix(120));
            icon.setMinimumWidth(UIProperties.dipToPix(120));
            icon.setMinimumHeight(UIProperties.dipToPix(120));
            // The icon is decoded from the raw resource stream and unwrapped to an Android bitmap,
            // then held at a fixed 120 dip square by the size limits above.
            icon.setImageBitmap(((AndroidBitmap) AndroidGraphics.getInstance()
                    .decodeStream(provider.getContext()
                            .getResources().openRawResource(R.drawable.cmp_icon)))
                    .unwrap());
            LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP;
            innerBody.addView(icon, params);

            LinearLayout textLayout = new LinearLayout(provider.getContext());

            textLayout.setOrientation(LinearLayout.VERTICAL);

            TextView text = new TextView(getContext());
            text.setText(getResources().getString(R.string.online_projects_teaser));
            text.setIncludeFontPadding(true);
            textLayout.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));

            TextView additional = new TextView(getContext());
            // The additional text is HTML. The URL string is wrapped in a font tag coloured with
            // the href colour and inserted into the cmp_additional_info string.
            additional.setText(WDYHtml.fromHtml(getResources().getString(R.string.cmp_additional_info,
                    String.format("<font color=\"%s\">%s<font>",
                            UtilResources.getHTMLColor(getContext().getResources(), R.color.href),
                            getContext().getResources().getString(R.string.online_projects_url))),
                    Html.FROM_HTML_OPTION_USE_CSS_COLORS, null, null));
            additional.setPadding(0, getDefaultPadding(), 0, 0);
            // A click logs an external analytics event before opening the same URL in a website
            // dialog.
            additional.setOnClickListener((v) -> {
                adapter.getAnalytics().eventExternal(ExternalAction.MYPHOTOS_LOGIN);
                onExternalAction(getContext().getString(R.string.online_projects_url));
            });
            textLayout.addView(additional, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            innerBody.addView(textLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            textLayout.setPadding(getDefaultPadding(), 0, 0, 0);
            getBody().addView(innerBody, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }


    /**
     * Placeholder shown while the state is unknown: an indeterminate spinner, 32 dip square.
     */
    private static class ViewUnkown extends LinearLayout {
        ViewUnkown(Context context) {
            super(context);
            final int SIZE = UIProperties.dipToPix(32);

            ProgressBar progressBar = new ProgressBar(getContext());
            progressBar.setIndeterminate(true);
            addView(progressBar, new LinearLayout.LayoutParams(SIZE, SIZE));
        }
    }


    private static class ViewNoInternet extends AbsView {

        ViewNoInternet(final Context context, final AdapterProjects adapter) {
            super(context);
            final TextView rightText = getButtonRight();

            // INVISIBLE rather than GONE keeps the button's space, so the headline keeps the same
            // layout as in the other states.
            rightText.setVisibility(INVISIBLE);


            TextView text = new TextView(getContext());
            text.setText(R.string.online_projects_offline);
            getBody().addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            final TextView retry = new TextView(getContext());
            retry.setText(R.string.dfm_retry);
            // Retry only refreshes the adapter. This view stays until setView runs again, since
            // setView is what replaces the child.
            retry.setOnClickListener((view) -> adapter.refresh());
            getBody().addView(retry,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
