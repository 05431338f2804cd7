/*
 * Bottom panel showing a horizontally scrolling row of square product tiles, an optional title
 * above them and a clickable price notice at the bottom. Every constructor stores its flags before
 * calling createView, which reads mFullHeightView and mDisclaimerType to decide on the title, the
 * disclaimer text and the tile size. Callers fill the row with addProduct, may mark one tile as
 * anchor, and call scrollToAnchor to jump there; setArticleCategories makes the notice open the
 * price list for given categories.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer.DisclaimerType;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.InterruptedRuntimeException;

import java.util.List;

public class BotProductView extends BotView
{
  public static final boolean ENABLE_SMOOTH_SCROLLING = false;
  private TextView mTxtTitle;

  private TextView mTxtVatNotice;
  
  private DisclaimerType mDisclaimerType = DisclaimerType.NORMAL;

  private LinearLayout mLlProducts;
  private HorizontalScrollView mScrollView;

  private int mShadowColor;

  protected int mDefaultSize;
  /**
   * Index in mLlProducts of the tile to scroll to; -1 means no anchor was marked.
   */
  private int mAnchorPosition;
  private boolean mFullHeightView = false;

  private ValueAnimator mSmoothScrollAnimator;
  /**
   * Set when a touch cancels the scroll animation, so the update listener stops moving the scroll
   * view.
   */
  private boolean mAnimationCanceled;

  private List<PriceListCategories> mCategories;

  public BotProductView(ICeweScreen screen)
  {
    super(screen);

    createView(screen);
  }

  public BotProductView(ICeweScreen screen, boolean hasButtonBack)
  {
    super(screen, hasButtonBack);

    createView(screen);
  }

  public BotProductView(ICeweScreen screen, boolean hasButtonBack, boolean fullHeightView)
  {
    super(screen, hasButtonBack);
    this.mFullHeightView = fullHeightView;

    createView(screen);
  }
  
  public BotProductView(ICeweScreen screen, DisclaimerType disclaimerType)
  {
    this(screen, disclaimerType, true);
  }
  
  public BotProductView(ICeweScreen screen, DisclaimerType disclaimerType, boolean hasButtonBack)
  {
    super(screen, hasButtonBack);
    this.mDisclaimerType = disclaimerType;
    
    createView(screen);
  }

  public BotProductView(ICeweScreen screen, DisclaimerType disclaimerType, boolean hasButtonBack, boolean fullHeightView)
  {
    super(screen, hasButtonBack);
    this.mDisclaimerType = disclaimerType;
    this.mFullHeightView = fullHeightView;
    createView(screen);
  }

  private void createView(ICeweScreen screen)
  {
    mAnchorPosition = -1;

    // Only tablets outside full-height mode get a title; otherwise mTxtTitle stays null, which
    // both setTitle methods check for.
    if (!UIProperties.IsScreenSmarphone() && !mFullHeightView)
    {
      boolean isKruidvat = mCeweScreen.getUIController().getCEWE().getModule(CWMCustomization.class).isCustKruidvat();

      mTxtTitle = new TextView(mContext);
      mTxtTitle.setId(12345);
      mTxtTitle.setTextSize(screen.getTextSizeType(), screen.getTextSizeBig());
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
      layoutParams.setMargins(screen.getMarginBig(), screen.getMarginMed(), 0, 0);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      addView(mTxtTitle, layoutParams);

      // Under this customization the title is white with a black shadow; mShadowColor must be set
      // before enableShadowTitle reads it.
      if (isKruidvat)
      {
        mTxtTitle.setTextColor(Color.WHITE);
        mShadowColor = Color.BLACK;
        enableShadowTitle();
      }
    }

    mTxtVatNotice = new TextView(mContext);
    mTxtVatNotice.setId(231); // for layout
    mTxtVatNotice.setTextSize(TypedValue.COMPLEX_UNIT_PT, UIProperties.pt(8, 5, 4));
    // getPriceDisclaimer runs here during construction, so the notice uses the disclaimer type
    // given to the constructor.
    mTxtVatNotice.setText(Html.fromHtml(getPriceDisclaimer()));
    mTxtVatNotice.setTextColor(Color.DKGRAY);
    // Until setArticleCategories replaces this listener, a tap opens the price list with no
    // categories and no default.
    mTxtVatNotice.setOnClickListener(v -> screen.openPriceList(null, null));

    RelativeLayout.LayoutParams paramsVatNotice = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    paramsVatNotice.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    paramsVatNotice.addRule(RelativeLayout.CENTER_HORIZONTAL);
    paramsVatNotice.setMargins(0, 0, 0, screen.getMarginSmall());
    addView(mTxtVatNotice, paramsVatNotice);


    mScrollView = new HorizontalScrollView(mContext)
          {
             @Override
             public boolean onTouchEvent(MotionEvent motionEvent)
             {
                // a touch stops a running scroll animation
                if(mSmoothScrollAnimator != null && mSmoothScrollAnimator.isRunning())
                {
                   mAnimationCanceled = true;
                   mSmoothScrollAnimator.cancel();
                } 
                return super.onTouchEvent(motionEvent);
             }
          };
    
    mScrollView.setHorizontalScrollBarEnabled(false);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // With a title the row sits directly below it; without one it gets a medium top margin
    // instead.
    if (mTxtTitle != null)
    {
      params.addRule(RelativeLayout.BELOW, mTxtTitle.getId());
      params.setMargins(0, 0, 0, 0);
    }
    else
    {
      params.setMargins(0, screen.getMarginMed(), 0, 0);
    }

    
    // The row ends above the back button when BotView created one, otherwise above the price
    // notice.
    if (getBackButtonId() != null)
    {
      params.addRule(RelativeLayout.ABOVE, getBackButtonId());
    }
    else
    {
      params.addRule(RelativeLayout.ABOVE, mTxtVatNotice.getId());
    }

    addView(mScrollView, params);

    mLlProducts = new LinearLayout(mContext);
    mLlProducts.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams productParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    mScrollView.addView(mLlProducts, productParams);

    // Tile edge is a fraction of screen height: 0.75 or 0.6 on phones, 0.68 or 0.58 on big
    // tablets, 0.63 or 0.53 on other tablets, the first value in full-height mode. A phone 1920
    // pixels high gives 1440 in full-height mode and 1152 otherwise.
    int height = mCeweScreen.getContext().getResources().getDisplayMetrics().heightPixels;
    if (mFullHeightView)
    {
      if (UIProperties.IsScreenSmarphone())
      {
        mDefaultSize = (int) (height * 0.75f);
      }
      else
      {
        mDefaultSize = (int) (height * (UIProperties.IsScreenTabletBig() ? 0.68f : 0.63f));
      }
    }
    else
    {
      if (UIProperties.IsScreenSmarphone())
      {
        mDefaultSize = (int) (height * 0.6f);
      }
      else
      {
        mDefaultSize = (int) (height * (UIProperties.IsScreenTabletBig() ? 0.58f : 0.53f));
      }
    }
  }

  public void setArticleCategories(List<PriceListCategories> categories, ArticleCategory defaultCategory)
  {
    mCategories = categories;
    mTxtVatNotice.setOnClickListener(v -> mCeweScreen.openPriceList(mCategories, defaultCategory));
  }

  public void setTitle(String text)
  {
    if (mTxtTitle != null)
    {
      mTxtTitle.setText(text);
    }
  }
  
  public void setTitle(int resId)
  {
    if (mTxtTitle != null)
    {
      mTxtTitle.setText(getContext().getString(resId));
    }
  }

  /**
   * Existing tiles are reset to a left margin only and the new tile gets left and right margins,
   * so only the last tile has a right margin. The cast assumes children carry LinearLayout
   * parameters, as those added here do. A later anchor replaces an earlier one.
   */
  public void addProduct(View view, boolean anchorPosition)
  {
    final int margin = mCeweScreen.getMarginBig();
    for (int i = 0; i < mLlProducts.getChildCount(); i++)
    {
      View child = mLlProducts.getChildAt(i);
      LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) child.getLayoutParams();
      parms.setMargins(margin, 0, 0, 0);
      child.setLayoutParams(parms);
    }
    LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(getWidthTile(), getHeightTile());
    productParams.gravity = Gravity.CENTER;
    productParams.setMargins(margin, 0, margin, 0);
    mLlProducts.addView(view, productParams);
    if (anchorPosition)
    {
      mAnchorPosition = mLlProducts.getChildCount() - 1;
    }
  }

  public void addProduct(View view)
  {
    addProduct(view, false);
  }

  public void removeAllProducts()
  {
    mLlProducts.removeAllViews();
    requestLayout();
    invalidate();
  }

  public void scrollToAnchor()
  {
    if (mAnchorPosition != -1)
    {
      postDelayed(() -> {
        // Anchor index times tile width plus big margin, minus a medium margin of lead: with tile
        // 600, big margin 20, medium margin 10 and anchor 2 the target is 1200 + 40 - 10 = 1230.
        final int target = getWidthTile() * mAnchorPosition + mCeweScreen.getMarginBig() * mAnchorPosition - mCeweScreen.getMarginMed();

        mAnimationCanceled = false;
        mSmoothScrollAnimator = ValueAnimator.ofInt(mScrollView.getScrollX(), target);
        // With zero duration the animator jumps straight to the target; the listener still applies
        // the value unless a touch cancelled it.
        mSmoothScrollAnimator.setDuration(0);
        mSmoothScrollAnimator.addUpdateListener(animation -> {
          if (!mAnimationCanceled)
          {
            mScrollView.scrollTo((Integer) animation.getAnimatedValue(), 0);
          }
        });
        mSmoothScrollAnimator.start();
      }, 0);
    }
  }

  public void enableShadowTitle()
  {
    // Only valid when the title exists (tablet, not full height); otherwise mTxtTitle is null.
    mTxtTitle.setShadowLayer(3f, 0, 0, mShadowColor);
  }

  /**
   * Both tile dimensions return the same size, so tiles are square unless a subclass overrides
   * them; addProduct and scrollToAnchor use these.
   */
  protected int getWidthTile()
  {
    return mDefaultSize;
  }

  protected int getHeightTile()
  {
    return mDefaultSize;
  }

  protected String getPriceDisclaimer()
  {
    try
    {
      // The checked InterruptedException is rethrown unchecked because this runs from createView
      // inside the constructors.
      return PriceDisclaimer.getPriceDisclaimer(mCeweScreen.getContext(), mDisclaimerType, true);
    }
    catch (InterruptedException e)
    {
      throw new InterruptedRuntimeException(e);
    }
  }
  
  public void setPortoPriceDisclaimer(DisclaimerType disclaimerType)
  {
    this.mDisclaimerType = disclaimerType;
  }

}
