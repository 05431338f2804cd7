package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;

/**
 * Swipe-to-refresh form in which the user enters an order number of the form
 * client number, hyphen, order number.
 */
public class ViewOrderInputForm extends SwipeRefreshLayout
{
    /**
     * Modes accepted by markField; any other value changes nothing.
     */
    public static final int MODE_ERROR  = 0;
    public static final int MODE_NORMAL = 1;
    // the margins and paddings for the textViews and the text-size of the UI elements

    private final int mTextSizeHeader  = UIProperties.dipToPix(12);
    private final int mTextSizeRegular = UIProperties.dipToPix(10);
    private final int mTextSizeSmall   = UIProperties.dipToPix(8);
    private final int paddingTextLeftRight = UIProperties.dipToPix(20);
    private final int paddingTopText       = UIProperties.dipToPix(60);
    private final int paddingBottomText    = UIProperties.dipToPix(40);
    private final int paddingOrderTV       = UIProperties.dipToPix(100);
    private final int btnSize      = UIProperties.dipToPix(42);
    /**
     * Start index of the most recent text change, recorded in onTextChanged. It is used to detect
     * that the final digit was just typed.
     */
    private int     lastTextInsertPosition = 0;
    private boolean isInErrorMode          = false;

    //the scrollView is the root view of these views
    private ScrollView          mScrollView;
    // the mainView contains all the other views, that will be displayed:
    private LinearLayout        mMainView;
    private RelativeLayout      mInputLayout;
    private ViewImage           mButtonRequest, mHistoryButton;
    private TextView            mTvOrderNo;
    private EditText            mEtOrderNo;

    /**
     * Number of children of mMainView (title and input panel) at the end of construction.
     */
    private final int initialChildCount;

    /**
     * constructs a new instance of this class and call the methods to fill the main view with
     * labels and input textFields
     *
     * @param context
     *         - the context in which the class was created
     */
    public ViewOrderInputForm(Context context) {
        this(context, null);
    }


    public ViewOrderInputForm(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewOrderInputForm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        setRefreshing(false);

        LinearLayout.LayoutParams lpMatchMatch = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutParams lpMatchMatchFrame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams lpWrapMatch = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mScrollView = new ScrollView(getContext());
        mScrollView.setLayoutParams(lpMatchMatch);

        // SwipeRefreshLayout works on a single child, and ScrollView takes only one child. Hence
        // the nesting: this, then the scroll view, then mMainView.
        addView(mScrollView);

        mMainView = new LinearLayout(getContext());
        mScrollView.addView(mMainView);

        this.setLayoutParams(lpMatchMatch);


        mMainView.setLayoutParams(lpMatchMatchFrame);
        mMainView.setOrientation(LinearLayout.VERTICAL);
        mMainView.setGravity(Gravity.CENTER_HORIZONTAL);

        mInputLayout = new RelativeLayout(getContext());
        mInputLayout.setLayoutParams(lpWrapMatch);
        mInputLayout.setPadding(paddingTextLeftRight, paddingBottomText, paddingTextLeftRight, 0);

        mButtonRequest = new ViewImage(getContext());

        mTvOrderNo = new TextView(getContext());
        mTvOrderNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeRegular);
        mTvOrderNo.setTextColor(Color.BLACK);
        mTvOrderNo.setText(R.string.uis_information_insert_ordernumber);
        mTvOrderNo.setPadding(paddingTextLeftRight, paddingTopText, paddingTextLeftRight, 0);
        mTvOrderNo.setLayoutParams(lpWrapMatch);
        mTvOrderNo.setGravity(Gravity.CENTER_HORIZONTAL);

        mEtOrderNo = new EditText(getContext());
        // A fixed id lets the framework save and restore the field's text across state changes.
        mEtOrderNo.setId(7857348);
        mEtOrderNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeHeader);
        // The number input type brings up a numeric keyboard. The key listener then accepts digits
        // and the hyphen only.
        mEtOrderNo.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEtOrderNo.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
        mEtOrderNo.setGravity(Gravity.CENTER_HORIZONTAL);
        mEtOrderNo.setHint(R.string.uis_information_ordernumber_placeholder);
        RelativeLayout.LayoutParams lpWrapWrap = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpWrapWrap.addRule(RelativeLayout.CENTER_HORIZONTAL, mInputLayout.getId());
        mEtOrderNo.setLayoutParams(lpWrapWrap);
        mEtOrderNo.setTransformationMethod(new NumericKeyBoardTransformationMethod());
        // 13 characters = six client digits + hyphen + six order digits.
        mEtOrderNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
        mEtOrderNo.requestFocus();
        mInputLayout.addView(mEtOrderNo);
        mIsCurrentlyDeletingInput = false;

        mMainView.addView(mTvOrderNo);
        mMainView.addView(mInputLayout);

        // add a TextChangedListener, which will invoke the text insertion
        mEtOrderNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every edit clears the error colouring and restores the normal prompt.
                markField(MODE_NORMAL);
                mTvOrderNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeRegular);
                mTvOrderNo.setPadding(paddingOrderTV, paddingTopText, paddingOrderTV, 0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // If we are deleting actual input we do not want an automatic "-" to be inserted.
                if (before == 0) {
                    mIsCurrentlyDeletingInput = false;
                } else {
                    mIsCurrentlyDeletingInput = true;
                }

                lastTextInsertPosition = start;
            }

            @Override
            public void afterTextChanged(Editable s) {

                // If we have not yet typed in the "-" and we are not deleting input,
                // we add the hyphen.
                if (s.length() >= 6 && !s.toString().contains("-") && !mIsCurrentlyDeletingInput) {
                    if (s.length() == 6) {
                        s.append("-");
                    } else {
                        s.insert(6, "-");
                    }
                }

                // -1 when there is still no hyphen.
                int dashPosition = s.toString().indexOf("-");

                // at most six digits are kept before and after the hyphen
                if (dashPosition >= 7) {
                    s.delete(6, 7);
                } else if (dashPosition < 7) {

                    // Counts the characters after the hyphen. Without a hyphen, dashPosition is -1
                    // and delta is the whole length. Either way, a seventh character loses the
                    // last one, e.g. "123456-1234567" becomes "123456-123456".
                    int delta = s.length() - (dashPosition + 1);
                    if (delta > 6) {
                        s.delete(s.length() - 1, s.length());
                    }
                }

                // While deleting, a hyphen left behind six digits is removed as well.
                if (mIsCurrentlyDeletingInput && s.length() == 7 && dashPosition != -1) {
                    s.replace(dashPosition, dashPosition + 1, "");
                }

                // If we have inserted the last digit we unfocus the input field,
                // which will cause the keyboard to be removed automatically.
                if (s.length() == 13 && lastTextInsertPosition == 12) {
                    requestSpotResult();
                }
            }
        });

        // The keyboard's done key is relabelled as the send-request action.
        mEtOrderNo.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEtOrderNo.setImeActionLabel(getContext().getResources().getString(R.string.keyboard_order_send_request),
                EditorInfo.IME_ACTION_DONE);
        mEtOrderNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                markField(MODE_NORMAL);
                requestSpotResult();
                // Returning false leaves the action unconsumed, so the editor's default done
                // handling still runs.
                return false;
            }
        });

        // make the request button call requestSpotResult() on action
        mButtonRequest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSpotResult();
                markField(MODE_NORMAL);
            }
        });

        // a swipe refresh repeats the request
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestSpotResult();
            }
        });

        initialChildCount = mMainView.getChildCount();
    }

    /**
     * Extends the password transformation but returns the text unchanged, so digits and the hyphen
     * stay visible.
     */
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence text, View view) {
            return text;
        }
    }

    /**
     * Colours the input field and the title and sets the title text according to the mode.
     *
     * @param mode
     *         {@link #MODE_ERROR} shows the error prompt, {@link #MODE_NORMAL} the input prompt
     */
    public void markField(int mode) {
        switch (mode) {
            case MODE_ERROR:
                // Only an error stops the refresh spinner; MODE_NORMAL leaves the refresh state
                // alone.
                setRefreshing(false);
                mEtOrderNo.setTextColor(Color.RED);
                mTvOrderNo.setText(R.string.error_orderno_not_valid);
                mTvOrderNo.setTextColor(Color.RED);
                break;

            case MODE_NORMAL:
                mEtOrderNo.setTextColor(Color.BLACK);
                mTvOrderNo.setText(R.string.uis_information_insert_ordernumber);
                mTvOrderNo.setTextColor(Color.BLACK);
                break;
            default:
                break;

        }
    }

    /**
     * parse a string to an integer. The method is necessary, because the Integer.parseInt method throws a NumberFormatException.
     *
     * @param value
     *         the String which contains the digits
     * @return the parsed value, or 0 if Integer.parseInt throws a NumberFormatException.
     */
    private int parseInt(String value) {
        // An empty part, as in "-12" or "12-", throws inside parseInt and yields 0. Six digits
        // always fit in an int.
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
        return result;
    }

    /**
     * Called by the keyboard action, the request button and a swipe refresh. Hides the keyboard,
     * removes the focus of the input field and parses the order and client number.
     */
    public void requestSpotResult() {
        //remove the keyboard and the edit-Field focus
        if (mEtOrderNo != null) {
            // The keyboard is hidden only when the field has focus. Calling again after focus was
            // cleared skips this step.
            if (mEtOrderNo.hasFocus()) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtOrderNo.getWindowToken(), 0);
                mEtOrderNo.clearFocus();
            }
        }

        parseInt(getOrderNo());
        parseInt(getClientNo());
    }


    /**
     * Returns the part of the input behind the hyphen.
     *
     * @return the order number, or "0" if the input is empty or has no hyphen
     */
    public String getOrderNo() {

        // "123456-654321" gives "654321". "123456-" gives an empty string, not "0".
        String result = mEtOrderNo.getText().toString();
        if (result.equals("")) {
            result = "0";
        } else if (result.contains("-")) {
            result = result.substring(result.indexOf("-") + 1, result.length());
        } else {
            result = "0";
        }

        return result;
    }

    /**
     * Returns the part before the hyphen. "123456-654321" gives "123456"; empty input or input
     * without a hyphen gives "0".
     */
    public String getClientNo() {

        String result = mEtOrderNo.getText().toString();
        if (result.equals("")) {
            result = "0";
        } else if (result.contains("-")) {
            result = result.substring(0, result.indexOf("-"));
        } else {
            result = "0";
        }
        return result;
    }

    /**
     * a getter to the mainView, which holds the title and the input panel
     *
     * @return a LinearLayout, which is the mainView
     */
    public LinearLayout getMainView() {
        return mMainView;
    }

    public TextView getTitleView() {
        return mTvOrderNo;
    }

    public RelativeLayout getInputPanel() {
        return mInputLayout;
    }

    /**
     * Set in onTextChanged and read in afterTextChanged during the same edit. While true, no
     * hyphen is inserted automatically, and a trailing hyphen after six digits is removed.
     */
    boolean mIsCurrentlyDeletingInput;

    /**
     * Animates the vertical translation of a view from startTopMargin to endTopMargin. For the
     * input panel the top margin is changed as well.
     *
     * @param endTopMargin
     *         the translation at the end of the animation
     */
        public void animateTextBoxes(View animatingObject, int animatedObjectHeight, int phoneHeight, int startTopMargin, int endTopMargin) {
            // Only translationY is animated over 500 ms. The layout position itself is unchanged
            // by the animator.
            ObjectAnimator animator = ObjectAnimator.ofFloat(animatingObject, "translationY", startTopMargin, endTopMargin);
            animator.setDuration(500);
            animator.start();
            // Only the input panel gets its layout params replaced. When the animation starts from
            // 0, its top margin is raised by endTopMargin.
            if (animatingObject.equals(mInputLayout)) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(animatingObject.getLayoutParams());
                if (startTopMargin != 0) {
                    lp.topMargin = lp.topMargin - 0;
                } else {
                    lp.topMargin = lp.topMargin + endTopMargin;
                }
                animatingObject.setLayoutParams(lp);
            }
        }

}
