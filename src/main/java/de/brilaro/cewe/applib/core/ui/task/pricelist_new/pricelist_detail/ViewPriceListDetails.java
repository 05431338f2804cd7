/*
 * Builds a scrolling price-list detail view for one article or for a set of article categories.
 * The constructor loads the price disclaimer on a background thread, then builds the layout on the
 * main thread and signals mInit, which releases any work queued through initLazy. Each time the
 * spinner reports new filter values, onChangeTable rebuilds the table on a worker thread. It
 * gathers title and price strings from base article prices, addons, video storage, shipping
 * transfers and delivery time, then hands them to the table and footnote view. Titles and prices
 * are built as two lists that the table reads pairwise by index.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.RefinementData;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsViewPriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListFootnoteManager;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.PricesContainer;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Scroll container whose single child is a vertical layout holding, in order: the filter spinner
 * and price table, the footnote text, the price disclaimer and the price-data update date.
 */
public class ViewPriceListDetails extends ScrollView {
   /**
    * Shows the footnotes collected by mFootnoteManager during the last table rebuild; it is hidden
    * when that text is empty.
    */
   private TextView mFootnoteTv;
   /**
    * The context passed to the constructor; the spinner, table and disclaimer lookup are created
    * with it.
    */
   private Context mController;
   private ViewPriceListTable mTableProduct;
   /**
    * Written by the background task in the constructor and read by initUI, which main.run starts
    * only after the write.
    */
   private String mPriceDisclaimer;
   private CurrencyCode mCurrency;
   private AbsViewPriceList.IStringProviderPriceList mStringProvider;
   public static final String PRODUCT_DEFAULT_STRING = "";
   private CWResources mCWResources;
   /**
    * Passed through unchanged to ViewPriceListSpinner.
    */
   private boolean mHideUnnecessarySpinners;
   private ViewPriceListSpinner mViewPriceListSpinner;
   private PriceListFootnoteManager mFootnoteManager;
   private PriceCalculatorPhotos mPriceCalculatorPhotos;
   /**
    * Signalled once initUI has run; callbacks given to then() are posted to the main thread
    * through main.runLater.
    */
   private TriggerCondition mInit = new TriggerCondition(r -> main.runLater(r));
   public static final int PRICE_LIST_TEXT_SIZE_SMALL = UIProperties.pix(12, 10);
   /**
    * The worker thread of the latest table rebuild, handed back to ThreadUtils.switchThread on
    * each change. The rebuild polls Interrupt.check between steps so that a superseded run can
    * stop at those points.
    */
   Thread mChangeTable;

   /**
    * articleId is -1 when the view lists whole categories instead of one article; with a real id,
    * articleCategories may be null and is then filled in from that article's first category during
    * the rebuild.
    */
   public ViewPriceListDetails(Context context, int articleId,
                               ArticleCategory[] articleCategories,
                               boolean hideUnnecessarySpinners,
                               AbsViewPriceList.IStringProviderPriceList stringProvider,
                               PriceListFootnoteManager footnoteManager) {
      super(context);
      mHideUnnecessarySpinners = hideUnnecessarySpinners;
      mController = context;
      mStringProvider = stringProvider;
      mCWResources = AbsApplicationCewe.getInstance(this.getContext()).getCEWEModuleManager()
              .getModule(CWMResources.class).getFactory();
      mFootnoteManager = footnoteManager;
      mPriceCalculatorPhotos = new PriceCalculatorPhotos(mCWResources.getArticleProvider(),
              this.getContext());

      // The disclaimer lookup runs off the main thread because it may block and can throw
      // InterruptedException; the UI is built only after it returns.
      Forked.fork(new Runnable() {
         @Override
         public void run() {

            try {
               // Instant-print lists get the store-variation sentence appended after a single
               // space, and the lookup is made with its last argument set to true; all other lists
               // make the lookup with false.
               if (Arrays.contains(articleCategories, ArticleCategory.InstantPrint)) {
                  mPriceDisclaimer = PriceDisclaimer
                          .getPriceDisclaimer(mController, PriceDisclaimer.DisclaimerType.PRICELIST, true);
                  mPriceDisclaimer = mPriceDisclaimer + " " +
                          ViewPriceListDetails.this.getContext().getString(R.string.c_price_vary_in_store);
               } else {
                  mPriceDisclaimer = PriceDisclaimer
                          .getPriceDisclaimer(mController, PriceDisclaimer.DisclaimerType.PRICELIST,
                                  false);
               }
            } catch (InterruptedException e) {
               //Interrupted, continue without disclaimer
            }

            // initUI must run before mInit.signal() so that callbacks queued by initLazy find
            // mViewPriceListSpinner already created.
            main.run(new Runnable() {
               @Override
               public void run() {
                  initUI(articleId, articleCategories);
                  mInit.signal();
               }
            });
         }
      });
   }

   /**
    * Defers the spinner's own lazy setup until initUI has run. The null check covers the case
    * where initUI returned early because the currency could not be read, which leaves the spinner
    * unset.
    */
   public void initLazy() {
      mInit.then(() -> {
         if (mViewPriceListSpinner != null) {
            mViewPriceListSpinner.initLazy();
         }
      });
   }

   /**
    * Runs on the main thread. It needs mPriceDisclaimer to be set already, and it returns without
    * adding any views when the article provider has no currency.
    */
   private void initUI(int articleId, final ArticleCategory[] articleCategories) {
      try {
         mCurrency = mCWResources.getArticleProvider().getCurrency();
      } catch (EntityNotFoundException e) {
         return;
      }

      final Context context = this.getContext();


      final LinearLayout rootLayout = new LinearLayout(this.getContext());
      rootLayout.setOrientation(LinearLayout.VERTICAL);
      // One 10 dp margin, converted to pixels, is shared by the table's top margin and by the
      // padding of the three text views below it.
      final int MARGIN_PIX = UIProperties.dipToPix(10.0F);
      this.addView(rootLayout,
              new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      //Führt das Layout für Überschrift und Tabelle
      final LinearLayout titleAndTable = new LinearLayout(context);
      titleAndTable.setOrientation(LinearLayout.VERTICAL);

      // The spinner drives all table content: its listener calls onChangeTable with the chosen
      // categories, minimum order quantity, delivery countries and delivery district.
      mViewPriceListSpinner = new ViewPriceListSpinner(mController, articleId, articleCategories,
              mHideUnnecessarySpinners);
      mViewPriceListSpinner.setGravity(Gravity.CENTER_HORIZONTAL);

      // The article id is captured from the constructor, so every rebuild keeps either
      // single-article mode or category mode.
      mViewPriceListSpinner.setListener((categories, minOrderQuantity, deliveryCountries, deliveryDisctrict) ->
              onChangeTable(articleId, categories, minOrderQuantity, deliveryCountries, deliveryDisctrict));
      titleAndTable.addView(mViewPriceListSpinner,
              new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      mTableProduct = new ViewPriceListTable(mController);
      final TableLayout.LayoutParams tableLayout =
              new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tableLayout.topMargin = MARGIN_PIX;
      titleAndTable.addView(mTableProduct, tableLayout);

      rootLayout.addView(titleAndTable,
              new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


      // The HTML-capable view is needed because the footnote text can contain markup produced by
      // the footnote manager.
      mFootnoteTv = new HtmlTextView(context);
      mFootnoteTv.setPadding(MARGIN_PIX, MARGIN_PIX, MARGIN_PIX, MARGIN_PIX);
      mFootnoteTv.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
      mFootnoteTv.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
      final LinearLayout.LayoutParams footnoteLayoutParams =
              new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      footnoteLayoutParams.gravity = Gravity.LEFT;
      rootLayout.addView(mFootnoteTv, footnoteLayoutParams);


      final TextView priceDisclaimerTv = new TextView(context);
      // Underline tags are removed only when both the opening and the closing tag occur. A string
      // holding just one of them is passed to the HTML parser unchanged.
      String priceTextHtml = mPriceDisclaimer;

      if (priceTextHtml.contains("<u>") && priceTextHtml.contains("</u>")) {
         priceTextHtml = priceTextHtml
                 .replace("<u>", "");
         priceTextHtml = priceTextHtml
                 .replace("</u>", "");
      }

      // 63: compact html mode flags
      priceDisclaimerTv.setText(WDYHtml
              .fromHtml(priceTextHtml,
                      63,
                      null,
                      new CustomTagHandler()));
      // No bottom padding here, because the update-date line directly below supplies it and keeps
      // the two lines visually together.
      priceDisclaimerTv.setPadding(MARGIN_PIX, MARGIN_PIX, MARGIN_PIX, 0);
      priceDisclaimerTv.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
      priceDisclaimerTv.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
      final LinearLayout.LayoutParams priceDesclaimerLayoutParams =
              new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      priceDesclaimerLayoutParams.gravity = Gravity.RIGHT;
      rootLayout.addView(priceDisclaimerTv, priceDesclaimerLayoutParams);


      TextView updateDateDescription = new TextView(context);
      updateDateDescription.setGravity(Gravity.RIGHT);
      updateDateDescription
              .setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
      updateDateDescription.setPadding(MARGIN_PIX, 0, MARGIN_PIX, MARGIN_PIX);
      updateDateDescription.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
      final LinearLayout.LayoutParams updateDateLayoutParams =
              new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      updateDateLayoutParams.gravity = Gravity.RIGHT;
      rootLayout.addView(updateDateDescription,
              new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      // A missing last-update date is treated as fatal and turned into an unchecked exception,
      // unlike the missing currency above, which only leaves the view empty.
      try {
         Date lastUpdated = mCWResources.getArticleProvider().getLastUpdated();
         updateDateDescription.setText(UtilText
                 .createSimpleDateFormat(context.getResources().getString(R.string.pl_update_date_datepattern))
                 .format(lastUpdated));
      } catch (EntityNotFoundException e) {
         throw new RuntimeException("It is not possible get the last updated");
      }
   }

   /**
    * Called from the spinner listener on each filter change. All data work happens on the thread
    * started by ThreadUtils.switchThread; results reach the UI through the table setters, post()
    * and main.runNow.
    */
   protected void onChangeTable(final int articleId,
                                final ArticleCategory[] articleCategories,
                                final int minOrderQuantity,
                                final List<Integer> deliveryCountries, final Pair<String, ViewPriceListSpinner.DeliverySpinnerType> deliveryDistrict) {

      mChangeTable = ThreadUtils.switchThread(mChangeTable, () -> {
         try {
            final ArrayList<String> productTitle = new ArrayList<>();
            final ArrayList<String> productPrice = new ArrayList<>();
            // The footnote manager is reset first so that footnote markers added by
            // getFootnoteAddon during this run are the only ones listed by createFootnoteText at
            // the end.
            mFootnoteManager.reset();

            Interrupt.check();
            // The district pair carries either a delivery type id or a shipment method id; each
            // helper falls back to its default when the pair holds the other kind.
            final DeliveryType deliveryType = getDeliveryType(deliveryDistrict);
            final ShipmentMethod shipmentMethod = getShipmentMethod(deliveryDistrict);
            try {
               List<Integer> articleIds;
               ArticleCategory[] pArticleCategories = articleCategories;

               // Single-article mode. The first category reported for the article stands in for
               // the whole array, and index 0 is later used for the table title.
               if (articleId != -1) {
                  articleIds = Collections.singletonList(articleId);
                  if (pArticleCategories == null) {
                     pArticleCategories = new ArticleCategory[]{
                             mCWResources.getArticleProvider().getArticleCategories(articleId)
                                     .get(0)};
                  }

               } else {
                  // Category mode depends on articleCategories being non-null and non-empty,
                  // because element 0 gives the table title.
                  articleIds = ProjectSpecifics
                          .getSupportedArticles(getContext(), pArticleCategories);
               }
               Interrupt.check();
               // With no supported articles, the table still gets its title, empty content and the
               // (empty) footnote text, so rows from an earlier selection are cleared.
               if (articleIds.isEmpty()) {
                  mTableProduct.setTitleTable(mStringProvider.getStringForProductCEWE(pArticleCategories[0]));
                  mTableProduct.setContent(productTitle, productPrice);
                  setFootnoteText(mFootnoteManager.createFootnoteText());
                  return;
               }
               // Only the first article decides the photobook mode, which adds page and refinement
               // addons plus a basic-price row. Example: categories {Photobook} turn it on,
               // {Photobook, PureBook} turn it off.
               Set<ArticleCategory> articleCategorySet = UtilArticles
                       .getArticleCategories(getContext(), articleIds.get(0));

               final boolean addBaseTitleAndPrice =
                       articleCategorySet.contains(ArticleCategory.Photobook)
                               && !articleCategorySet.contains(ArticleCategory.PureBook);

               //Categories of articles without prices
               ArrayList<ArticleCategory> articleWithOutPricesList = new ArrayList<>();
               Interrupt.check();

               //Articles Sortieren
               final List<Article> articles;
               articles = UtilArticles.fromIds(getContext(), articleIds);

               // Sorting happens before any rows are built, so the base-article rows follow the
               // order chosen by the category-specific sorts.
               sortArticles(pArticleCategories, articles);

               // Berechnung der anderen Ausgaben
               for (Article articleAktive : articles) {

                  Interrupt.check();
                  List<String> desAddonTitle = new ArrayList<>();

                  // A dry run into throwaway lists, used only to learn whether any addon titles
                  // exist. This walks every article, not just the current one, and its result
                  // picks the money format used for the base price.
                  addAddons(pArticleCategories, minOrderQuantity, desAddonTitle, new ArrayList<>(),
                          deliveryType, articles, addBaseTitleAndPrice);

                  addBaseArticle(minOrderQuantity, productTitle, productPrice, deliveryType,
                          addBaseTitleAndPrice,
                          articleWithOutPricesList, articleAktive,
                          !desAddonTitle.isEmpty(),
                          pArticleCategories);
               }

               Interrupt.check();

               // The real addon rows are appended once, after all base-article rows, so addon rows
               // follow the base-article rows in the table.
               addAddons(pArticleCategories, minOrderQuantity, productTitle, productPrice,
                       deliveryType, articles, addBaseTitleAndPrice
               );

               Interrupt.check();

               if (getContext().getResources().getBoolean(R.bool.show_shipping_costs)) {
                  Article article = null;
                  // A concrete article is passed only when exactly one is listed. Otherwise the
                  // transfer lookup takes the first article of the categories as the source of the
                  // shipping group.
                  if (articles.size() == 1) {
                     article = articles.get(0);
                  }
                  addTransferPrices(pArticleCategories, minOrderQuantity, productTitle, productPrice,
                          deliveryType,
                          shipmentMethod, article);
               }

               Interrupt.check();

               addDeliveryTime(productTitle, productPrice, articles, deliveryType);

               Interrupt.check();


               // The content lists are complete at this point; the Interrupt.check calls between
               // the setters let a superseded run stop before overwriting newer results.
               mTableProduct.setTitleTable(mStringProvider.getStringForProductCEWE(pArticleCategories[0]));
               Interrupt.check();


               mTableProduct.setContent(productTitle, productPrice);
               Interrupt.check();


            } catch (EntityNotFoundException e) {
               // On a lookup failure the table keeps whatever it last showed, but the footnote
               // text below is still refreshed.
               LoggerFactory.getLogger(getClass()).warn("failed", e);
            }
            setFootnoteText(mFootnoteManager.createFootnoteText());

         } catch (InterruptedException e) {
            //Interrupted, stop silently
         }
      });
   }

   /**
    * Runs the update through main.runNow, so it can be called from the worker thread. The view
    * collapses entirely when there is no footnote text.
    */
   private void setFootnoteText(final CharSequence footnote) {
      main.runNow(new Runnable() {
         @Override
         public void run() {
            if (footnote.length() == 0) {
               mFootnoteTv.setVisibility(View.GONE);
            } else {
               mFootnoteTv.setVisibility(View.VISIBLE);
            }
            mFootnoteTv.setText(footnote);
         }
      });
   }

   /**
    * Appends addon rows for each article to titles and valuePrices. The material-category branch
    * of getBaseAddons may also append wall-holder rows to the same lists before the addon prices
    * are added.
    */
   private void addAddons(ArticleCategory[] articleCategories, int minOrderQuantity,
                          List<String> titles, List<String> valuePrices, DeliveryType deliveryType,
                          List<Article> articles, boolean
                                  addBaseTitleAndPrice)
           throws EntityNotFoundException, InterruptedException {

      boolean addedPostcard = false;
      for (Article article : articles) {

         // When Postcards is among the categories, only the first article is processed, since
         // every postcard article is expected to carry the same addons.
         if (Arrays.contains(articleCategories, ArticleCategory.Postcards)) {
            if (addedPostcard) {
               continue;
            } else {
               addedPostcard = true;
            }
         }
         List<AddOn> addonsToAdd =
                 getBaseAddons(articleCategories, titles, valuePrices, addBaseTitleAndPrice, article,
                         new ArrayList<>(), deliveryType);

         if (!addonsToAdd.isEmpty()) {
            for (AddOn addon : addonsToAdd) {
               Interrupt.check();
               String des = addon.getName();

               final Money addonPrice;
               String price = "";

               // The price is read for the article at minOrderQuantity with delivery-type pricing.
               // A null price gives an empty price cell while the row is still added.
               addonPrice = mCWResources.getArticleProvider()
                       .getAddonPrice(article.getId(), minOrderQuantity, addon.getId(), 1,
                               deliveryType);
               price = addonPrice == null ? "" :
                       Formatter.formatMoney(getContext(), addonPrice, Asterisks.LEVEL_NONE);


               // Skips a duplicate row only when the title already exists and its last occurrence
               // has the same formatted price. Example: titles [A, B] with prices [1.00, 2.00];
               // adding A at 1.00 is skipped, while adding A at 1.50 appends a second A row. The
               // size check makes sure lastIndexOf points into valuePrices.
               if (titles.size() > 0 && titles.contains(des) && titles.size() == valuePrices.size()) {
                  String addedPrice = valuePrices.get(titles.lastIndexOf(des));
                  if (addedPrice.equals(price)) {
                     continue;
                  }
               }
               titles.add(des);
               valuePrices.add(price);

            }

            // Video storage rows are added only for articles that produced at least one addon, and
            // never for greeting cards.
            if (!Arrays.contains(articleCategories, ArticleCategory.GreetingCard)) {
               addVideoStorageOptions(minOrderQuantity, titles, valuePrices, deliveryType, article);
            }
         }
      }
   }

   /**
    * Adds one delivery-time row built from the shipping-time range of all listed articles. Nothing
    * is added when that value is null or "0".
    */
   private void addDeliveryTime(List<String> productTitle, List<String> productPrice,
                                List<Article> articles,
                                DeliveryType deliveryType)
           throws InterruptedException {
      List<Integer> articleIds = new ArrayList<>();
      for (Article article : articles) {
         Interrupt.check();
         articleIds.add(article.getId());
      }
      String deliveryTime = UtilProductInfo
              .getFromToShippingTime(articleIds, mCWResources.getArticleProvider(), deliveryType);

      if (deliveryTime != null && !deliveryTime.equals("0")) {
         //Only a single-digit value is used as day count for the plural form
         int numberOfDays = 5;
         if (deliveryTime.length() == 1) {
            numberOfDays = Integer.valueOf(deliveryTime);
         }

         // The footnote addon registers a delivery-days footnote with the manager, so it appears
         // in the footnote text built at the end of the rebuild.
         productTitle.add(getContext().getString(R.string.delivery_time) +
                 mFootnoteManager.getFootnoteAddon(PriceListFootnoteManager.FootnoteType.DELIVERY_DAYS));

         productPrice.add(deliveryTime + " " +
                 getContext().getResources().getQuantityString(R.plurals.day_x, numberOfDays));
      }
   }

   private void addTransferPrices(ArticleCategory[] articleCategories, int minOrderQuantity,
                                  List<String> titles, List<String> valuePrices,
                                  DeliveryType deliveryType,
                                  ShipmentMethod shipmentMethod, Article article)
           throws InterruptedException {
      // On-site delivery has no shipping costs, so no transfer rows are added for it.
      if (deliveryType == DeliveryType.ON_SITE) {
         return;
      }
      android.util.Pair<List<String>, List<String>> transferData =
              getTransferOnCategoryOrArticle(articleCategories, minOrderQuantity, deliveryType,
                      shipmentMethod, article);

      titles.addAll(transferData.first);
      valuePrices.addAll(transferData.second);
   }

   /**
    * Collects the addons of five fixed video-storage durations in the order 1, 3, 5, 10 and 30
    * years, and adds a row for each name not yet in titles.
    */
   private void addVideoStorageOptions(int minQuantity, List<String> titles, List<String> valuePrices,
                                       DeliveryType type, Article article)
           throws EntityNotFoundException {

      final List<AddOn> videoAddons =
              mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
                      AddonCategory.VideoStorage1Year);

      videoAddons.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
              AddonCategory.VideoStorage3Years));

      videoAddons.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
              AddonCategory.VideoStorage5Years));

      videoAddons.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
              AddonCategory.VideoStorage10Years));

      videoAddons.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
              AddonCategory.VideoStorage30Years));

      for (AddOn videoAddon : videoAddons) {
         // Deduplication here is by name only, unlike addAddons, which also compares the price. A
         // price lookup failure is logged and leaves an empty price cell.
         if (!titles.contains(videoAddon.getName())) {
            titles.add(videoAddon.getName());
            Money addonPrice = null;
            try {
               addonPrice = mCWResources.getArticleProvider()
                       .getAddonPrice(article.getId(), minQuantity, videoAddon.getId(), 1, type);
            } catch (EntityNotFoundException e) {
               LoggerFactory.getLogger(getClass()).warn("failed to get video price", e);
            }
            valuePrices.add(addonPrice == null ? "" :
                    Formatter.formatMoney(getContext(), addonPrice, Asterisks.LEVEL_NONE));
         }
      }
   }

   /**
    * Returns addonsToAdd after appending the addons that apply to the article for each category in
    * the array. Wall-holder rows are the exception: they go straight into titles and valuePrices
    * instead of the returned list.
    */
   private List<AddOn> getBaseAddons(ArticleCategory[] articleCategories, List<String> titles,
                                     List<String> valuePrices,
                                     boolean addBaseTitleAndPrice, Article article,
                                     List<AddOn> addonsToAdd,
                                     DeliveryType deliveryType)
           throws EntityNotFoundException, InterruptedException {

      Interrupt.check();

      for (ArticleCategory articleCategory : articleCategories) {
         // Photobook mode takes precedence over every category branch, so with several categories
         // the page and refinement addons are appended once per category.
         if (addBaseTitleAndPrice) {
            final ArticleProvider ap = mCWResources.getArticleProvider();
            // Page addons are chosen by the article's page step. Refinements contribute their
            // addon only when their type is not NONE.
            addonsToAdd.addAll(
                    ap
                            .getAddOnsByArticle(article.getId(), AddonCategory
                                    .getAddonPagesForPageStep(article.getPageStep().intValue())));
            //Adds all Refinements
            final List<RefinementData> availableRefinements =
                    UtilProductInfo.getAvailableRefinements(getContext(), article.getId());
            for (RefinementData refinement : availableRefinements) {
               if (refinement.getRefinementType() != RefinementType.NONE) {
                  addonsToAdd.add(ap.getAddOnById(refinement.getAddOnId()));
               }
            }
         } else if (isCalendar(articleCategory)) {
            addonsToAdd.addAll(
                    mCWResources.getArticleProvider()
                            .getAddOnsByArticle(article.getId(), AddonCategory.DesignContent));
         } else if (articleCategory == ArticleCategory.Postcards) {
            addonsToAdd.addAll(
                    mCWResources.getArticleProvider()
                            .getAddOnsByArticle(article.getId(), AddonCategory.PortoPostcard));
         } else if (articleCategory == ArticleCategory.GreetingCard) {
            addonsToAdd.addAll(mCWResources.getArticleProvider()
                    .getAddOnsByArticle(article.getId(), AddonCategory.DesignContent));
            // Greeting cards get the same design-content addons as calendars, minus the entry
            // removed by removePremiumDesignContent.
            removePremiumDesignContent(addonsToAdd);
         } else if (ArticleCategory.isMaterialCategory(articleCategory)) {
            List<String> holderTitles = new ArrayList<>();
            List<Money> holderPrices = new ArrayList<>();

            // Wall holders with the same editor name are merged into one row at the lowest price
            // found. Example: two holders named H priced 5 and 3 give a single row H at 3. Their
            // prices are read with quantity 0.
            for (AddonCategory addonCategory : mCWResources.getArticleProvider().getAddonCategories(article.getId())) {
               if (AddonCategory.isWallHolder(addonCategory)) {
                  Interrupt.check();

                  final List<AddOn> addOnByArticle = mCWResources.getArticleProvider()
                          .getAddOnsByArticle(article.getId(), addonCategory);
                  for (AddOn addOn : addOnByArticle) {
                     int index = holderTitles.indexOf(addOn.getEditorName());

                     try {
                        final Money addonPrice = mCWResources.getArticleProvider()
                                .getAddonPrice(article.getId(), 0, addOn.getId(), 1, deliveryType);
                        // A holder seen for the first time is stored even when its price is null;
                        // it then shows an empty price cell.
                        if (index < 0) {
                           holderTitles.add(addOn.getEditorName());
                           holderPrices.add(addonPrice);
                        } else if (addonPrice.getValue() < holderPrices.get(index).getValue()) {
                           holderPrices.set(index, addonPrice);
                        }
                     } catch (EntityNotFoundException ignored) {
                        //Do nothing, try next.
                     }

                  }
               }
            }

            // Holder rows are written in first-seen order, one row per distinct editor name.
            if (titles != null && valuePrices != null) {
               for (int i = 0; i < holderTitles.size(); i++) {
                  Interrupt.check();
                  titles.add(holderTitles.get(i));
                  valuePrices.add(holderPrices.get(i) == null ? "" :
                          Formatter
                                  .formatMoney(getContext(), holderPrices.get(i),
                                          Asterisks.LEVEL_NONE));
               }
            }
         }
      }
      return addonsToAdd;
   }

   /**
    * True for the four calendar categories, which all take their addons from DesignContent.
    */
   private boolean isCalendar(ArticleCategory articleCategory) {
      switch (articleCategory) {
         case WallCalendar:
         case TableCalendar:
         case Calendar:
         case AdventCalendar:
            return true;
         default:
            return false;
      }
   }

   /**
    * Collects matches first and removes them after the loop, because removing while iterating
    * would throw ConcurrentModificationException.
    */
   private void removePremiumDesignContent(List<AddOn> addonsToAdd) {
      final List<AddOn> addOnsToDelete = new ArrayList<>();
      for (AddOn addOn : addonsToAdd) {
         if (addOn.getId() == 8034) {
            addOnsToDelete.add(addOn);
         }
      }
      addonsToAdd.removeAll(addOnsToDelete);
   }

   /**
    * Appends the price row or rows for one article. The photo calculator handles photo-print
    * pricing; every other article gets its cheapest price, and photobook mode adds a basic-price
    * row after it.
    */
   private void addBaseArticle(int minOrderQuantity, List<String> productTitle,
                               List<String> productPrice, DeliveryType deliveryType,
                               boolean addBaseTitleAndPrice,
                               List<ArticleCategory> articleWithOutPricesList, final Article article,
                               boolean hasOtherElements,
                               ArticleCategory[] articleCategories)
           throws EntityNotFoundException {

      String articleTitle = ProjectSpecifics.getArticleTitle(getContext(), article.getId());
      if (ArticleCategory.GreetingCard.equals(articleCategories[0]) && !UtilOrientation
              .isDeviceInLandscapeMode(this.getContext())) {
         // Replace the last comma by a line break, if not in landscape mode
         articleTitle = articleTitle.replaceFirst(" *, *([^,]*)$", "<br/>$1");
      }

      // When the photo calculator adds the rows, the quantity spinner is disabled and the article
      // name is posted to the UI thread as the table subtitle, since this method runs on the
      // worker thread.
      if (mPriceCalculatorPhotos.handlesAddingBasePrice(deliveryType, article, articleCategories)) {
         mViewPriceListSpinner.disableQuantitySpinner();
         mPriceCalculatorPhotos.addBaseArticle(productTitle, productPrice, deliveryType, article);
         post(new Runnable() {
            @Override
            public void run() {
               mTableProduct.setSubTitleTable(mStringProvider.getStringForArticle(article.getId()));
            }
         });
      } else if (mPriceCalculatorPhotos.handlesAddingPhotoBPrices(article, articleCategories)) {
         mViewPriceListSpinner.disableQuantitySpinner();
         mPriceCalculatorPhotos.addNonBaseArticle(productTitle, productPrice, deliveryType, article);
         post(new Runnable() {
            @Override
            public void run() {
               mTableProduct.setSubTitleTable(mStringProvider.getStringForArticle(article.getId()));
            }
         });
      } else {
         productTitle.add(articleTitle);
         Money lowPrice = null;

         // The kiosk price is tried only when the categories are exactly {InstantPrint}. Any
         // failure there falls through to the internet price.
         if (java.util.Arrays.equals(articleCategories, new ArticleCategory[]{ArticleCategory.InstantPrint})) {
            try {
               lowPrice = mCWResources.getArticleProvider()
                       .getCheapestPossibleArticlePrice(article.getId(), minOrderQuantity, deliveryType,
                               InputSource.KIOSK);
            } catch (Exception e) {
               //Try next source!
            }
         }

         if (lowPrice == null) {
            try {
               lowPrice = mCWResources.getArticleProvider()
                       .getCheapestPossibleArticlePrice(article.getId(), minOrderQuantity, deliveryType,
                               InputSource.INTERNET);
            } catch (EntityNotFoundException e) {
               // Without an internet price the title just added is removed again, and the
               // article's categories are recorded in articleWithOutPricesList.
               Log.i(getClass().getSimpleName(), e.getMessage());
               productTitle.remove(articleTitle);
               articleWithOutPricesList.addAll(
                       mCWResources.getArticleProvider().getArticleCategories(article.getId()));

            }
         }


         if (lowPrice != null) {
            Asterisks level;
            // On-site prices carry one asterisk level; mail-order prices carry none.
            if (deliveryType == DeliveryType.ON_SITE) {
               level = Asterisks.LEVEL_ONE;
            } else {
               level = Asterisks.LEVEL_NONE;
            }

            // When addon rows exist, the base price is formatted with formatMoneyOf instead of
            // formatMoney.
            if (hasOtherElements) {
               productPrice.add(Formatter.formatMoneyOf(getContext(), lowPrice, level));
            } else {
               productPrice.add(Formatter.formatMoney(getContext(), lowPrice, level));
            }

            if (addBaseTitleAndPrice) {
               // Photobook mode adds a second row that labels the same cheapest price as the basic
               // price for the article's minimum page count.
               productTitle.add(getContext().getResources().getString(R.string.basic_price_for_pages_without_price,
                       article.getMinPages()));
               productPrice.add(Formatter.formatMoney(getContext(), lowPrice, Asterisks.LEVEL_NONE));
            }
         }
      }

   }

   /**
    * Each sort runs only when its category is present. Collections.sort is stable, so when several
    * apply, the later sort decides and earlier orders break its ties.
    */
   private void sortArticles(ArticleCategory[] articleCategories, List<Article> articles) {
      sortPhotoscreensAndPosters(articleCategories, articles);
      sortPhotoprints(articleCategories, articles);
      sortAdventCalendars(articleCategories, articles);
      sortWallDecos(articleCategories, articles);
      sortGreetingCards(articleCategories, articles);
   }

   /**
    * Example: ("4", ShipmentMethod) gives ShipmentMethod.fromId(4); a pair of any other kind gives
    * STANDARD_DELIVERY.
    */
   private ShipmentMethod getShipmentMethod(final Pair<String, ViewPriceListSpinner.DeliverySpinnerType> deliveryDistrict) {
      return deliveryDistrict.getSecond() == ViewPriceListSpinner.DeliverySpinnerType.ShipmentMethod ?
              ShipmentMethod.fromId(Integer.valueOf(deliveryDistrict.getFirst())) :
              ShipmentMethod.STANDARD_DELIVERY;
   }

   /**
    * Same scheme as getShipmentMethod: the first value is parsed as a delivery type id only for
    * DeliveryType pairs, otherwise MAIL_ORDER is used.
    */
   private DeliveryType getDeliveryType(final Pair<String,ViewPriceListSpinner.DeliverySpinnerType> deliveryDistrict) {
      return deliveryDistrict.getSecond() == ViewPriceListSpinner.DeliverySpinnerType.DeliveryType ?
              DeliveryType.fromId(Integer.valueOf(deliveryDistrict.getFirst())) :
              DeliveryType.MAIL_ORDER;
   }

   /**
    * Orders photo prints by their shorter side, ignoring orientation. Example: 13x10 and 10x15
    * both compare as 10 and keep their relative order.
    */
   private void sortPhotoprints(ArticleCategory[] articleCategories, List<Article> articles) {
      if (Arrays.contains(articleCategories, ArticleCategory.Photoprint)) {
         Collections.sort(articles, (a1, a2) -> Float
                 .compare(Math.min(a1.getSize().getHeight(), a1.getSize().getWidth()),
                         Math.min(a2.getSize().getHeight(), a2.getSize().getWidth())));
      }
   }

   private void sortAdventCalendars(ArticleCategory[] articleCategoriesArray,
                                    List<Article> articles) {
      if (Arrays.contains(articleCategoriesArray, ArticleCategory.AdventCalendar)) {

         // Orders by base price ascending. On equal prices, names containing the fixed lowercase
         // substring checked below sort after those without it, because false orders before true.
         // A price lookup failure makes the pair compare as equal.
         Collections.sort(articles, (thiz, other) -> {
            try {
               Money priceT =
                       mCWResources.getArticleProvider().getArticleBasePrice(thiz.getId());
               Money priceO =
                       mCWResources.getArticleProvider().getArticleBasePrice(other.getId());
               if (priceT.getValue() < priceO.getValue()) {
                  return -1;
               } else if (priceO.getValue() < priceT.getValue()) {
                  return +1;
               } else {
                  //Better Ferrero
                  return Boolean.compare(thiz.getEditorName().toLowerCase().contains("ferrero"),
                          other.getEditorName().toLowerCase().contains("ferrero"));
               }

            } catch (EntityNotFoundException e) {
               e.printStackTrace();
               return 0;
            }
         });
      }
   }

   /**
    * Sorts by height, then by width, but only when at least one of the categories is a material
    * category.
    */
   private void sortWallDecos(ArticleCategory[] categories, List<Article> articles) {
      boolean hasMaterialCategory = false;
      for (ArticleCategory category : categories) {
         if (ArticleCategory.isMaterialCategory(category)) {
            hasMaterialCategory = true;
         }
      }
      if (!hasMaterialCategory) {
         return;
      }
      Collections.sort(articles, (o1, o2) -> {
         final float h1 = o1.getSize().getHeight();
         final float h2 = o2.getSize().getHeight();
         int compare = Float.compare(h1, h2);
         if (compare != 0) {
            return compare;
         }
         return Float.compare(o1.getSize().getWidth(), o2.getSize().getWidth());
      });
   }

   private void sortGreetingCards(ArticleCategory[] categories, List<Article> articles) {
      if (Arrays.contains(categories, ArticleCategory.GreetingCard)) {
         // Case-sensitive natural order of editor names.
         Collections.sort(articles, (o1, o2) -> o1.getEditorName().compareTo(o2.getEditorName()));
      }
   }

   private void sortPhotoscreensAndPosters(ArticleCategory[] articleCategories,
                                           List<Article> articles) {
      if (Arrays.contains(articleCategories, ArticleCategory.Poster)) {

         // Papers are fetched once before sorting so the comparator does no provider lookups.
         // Articles whose paper is missing or not found have no map entry.
         final Map<Integer, ArticlePaper> articlePaper = new HashMap<>();
         for (Article article : articles) {
            try {
               final ArticlePaper paper = mCWResources.getArticleProvider().getPaper(article.getId());
               if (paper != null) {
                  articlePaper.put(article.getId(), paper);
               }
            } catch (EntityNotFoundException e) {
               LoggerFactory.getLogger(ViewPriceListDetails.class)
                       .debug("failed to retrieve paper for Article: " + article.getId(), e);
            }
         }

         //Sort by paper order first, then by size
         Collections.sort(articles, new Comparator<Article>() {
            ArticlePaper[] paperOrder = {
                    ArticlePaper.PPremiumGlossy,
                    ArticlePaper.PPremiumMatt,
                    ArticlePaper.PPremiumPerlmut,
                    ArticlePaper.PSilkRaster,
                    ArticlePaper.PFineArtMatt
            };

            // Papers outside the fixed order, and null for articles without a map entry, get -1
            // and so sort before all listed papers.
            int getPaperIndex(ArticlePaper paper) {
               for (int i = 0; i < paperOrder.length; i++) {
                  if (paperOrder[i] == paper) {
                     return i;
                  }
               }
               return -1;
            }

            @Override
            public int compare(Article o1, Article o2) {
               ArticlePaper p1 = articlePaper.get(o1.getId());
               ArticlePaper p2 = articlePaper.get(o2.getId());

               // Example: matt (index 1) against glossy (index 0) gives 1, so glossy sorts first;
               // only equal indexes fall through to the size comparison.
               int paperCompare = getPaperIndex(p1) - getPaperIndex(p2);

               if (paperCompare != 0) {
                  return paperCompare;
               }

               if (o1.getSize().getHeight() < o2.getSize().getHeight()) {
                  return -1;
               } else if (o1.getSize().getHeight() == o2.getSize().getHeight()
                       && o1.getSize().getWidth() < o2.getSize().getWidth()) {
                  return -1;
               } else if (o1.getSize().getHeight() == o2.getSize().getHeight()
                       && o1.getSize().getWidth() == o2.getSize().getWidth()) {
                  return 0;
               } else {
                  return 1;
               }
            }
         });
      } else if (Arrays.contains(articleCategories, ArticleCategory.Photoscreen)) {
         // Photoscreens are checked only when Poster is absent and are sorted by height, then
         // width, with no paper grouping.
         Collections.sort(articles, (lO1, lO2) -> {
            if (lO1.getSize().getHeight() < lO2.getSize().getHeight()) {
               return -1;
            } else if (lO1.getSize().getHeight() == lO2.getSize().getHeight()
                    && lO1.getSize().getWidth() < lO2.getSize().getWidth()) {
               return -1;
            } else if (lO1.getSize().getHeight() == lO2.getSize().getHeight()
                    && lO1.getSize().getWidth() == lO2.getSize().getWidth()) {
               return 0;
            } else {
               return 1;
            }
         });
      }
   }

   /**
    * Builds shipping rows for the transfers in the article's group. On a lookup failure it returns
    * two empty lists, and when the categories have no articles at all it returns null.
    */
   private android.util.Pair<List<String>, List<String>> getTransferOnCategoryOrArticle(
           ArticleCategory[] articleCategories, int minQuantity, DeliveryType deliveryType,
           ShipmentMethod shipmentMethod,
           Article article) throws InterruptedException {
      try {
         Article iArticle;
         if (article == null) {
            final List<Integer> articles = mCWResources.getArticleProvider()
                    .getArticles(articleCategories);
            if (articles.size() == 0) {
               return null;
            }

            int articleId = articles.get(0);
            iArticle = mCWResources.getArticleProvider().getArticleById(articleId);
         } else {
            iArticle = article;
         }
         // Only transfers whose group matches the chosen article's group produce rows.
         int groupId = iArticle.getGroup();
         List<Transfer> transferList =
                 mCWResources.getArticleProvider().getTransfers();
         List<String> pTitles = new ArrayList<>();
         List<String> transferPrices = new ArrayList<>();

         for (Transfer transfer : transferList) {
            Interrupt.check();
            if (transfer.getGroup() != groupId) {
               continue;
            }

            // For this model, one row is added per base price matching the provider's input source
            // and the delivery type. Value = transfer base + transfer unit × (minQuantity − 1) +
            // shipment fee. Example: base 300, unit 50, minQuantity 4 gives 450 before the fee.
            if (transfer.getModel() == 2) {
               for (Price price : iArticle.getBasePrices().getPrices()) {
                  Interrupt.check();
                  if (price.getInputSource() == mCWResources.getArticleProvider().getInputSource().getId()
                          && price.getDeliveryType() == deliveryType.getId()) {
                     pTitles.add(transfer.getName() + mFootnoteManager
                             .getFootnoteAddon(PriceListFootnoteManager.FootnoteType.SHIPPING_COSTS));

                     long value =
                             price.getTransferBasePrice().intValue()
                                     + price.getTransferUnitPrice().intValue() * (minQuantity - 1);

                     // The shipment fee, when the provider returns one, is added to the transfer
                     // value here and again in the interval branch.
                     if (mCWResources.getArticleProvider()
                             .getShipmentFees(shipmentMethod, deliveryType, mCWResources.getArticleProvider().getInputSource().getId())
                             != null) {
                        value += mCWResources.getArticleProvider()
                                .getShipmentFees(shipmentMethod, deliveryType, mCWResources.getArticleProvider().getInputSource().getId())
                                .getValue();
                     }

                     transferPrices.add(Formatter.formatMoney(getContext(), Money.moneyOf(mCurrency, value), Asterisks.LEVEL_NONE));
                  }
               }
            } else {
               List<PriceInterval> intervalList;
               intervalList = getPriceIntervals(transfer, deliveryType);

               // Intervals are sorted by their lower bound so that index 0 is the lowest quantity
               // band and gets the "up to" label.
               Collections.sort(intervalList, (o1, o2) -> o1.minQuantity - o2.minQuantity);
               //The first interval with a type decides how the limits are formatted
               String minimumOrderValue = null;
               for (PriceInterval lInterval : intervalList) {
                  if (lInterval.type == null) {
                     continue;
                  }
                  minimumOrderValue = lInterval.type;
                  break;
               }

               for (int i = 0; i < intervalList.size(); i++) {
                  PriceInterval lInterval = intervalList.get(i);
                  String up;
                  // With the threshold type, limits are order values formatted as money; otherwise
                  // they are plain quantities.
                  if (DiscountType.THRESHOLD_FOR_TRANSFER.getId().equals(minimumOrderValue)) {
                     // The first band shows its upper limit and every later band its lower limit.
                     // Example: bands 1–49 and 50–max produce "up to 49" and "from 50".
                     if (i == 0) {
                        up = Formatter.formatMoney(getContext(),
                                Money.moneyOf(mCurrency, lInterval.maxQuantity), Asterisks.LEVEL_NONE);
                     } else {
                        up = Formatter.formatMoney(getContext(),
                                Money.moneyOf(mCurrency, lInterval.minQuantity), Asterisks.LEVEL_NONE);
                     }
                  } else {
                     if (i == 0) {
                        up = "" + lInterval.maxQuantity;
                     } else {
                        up = "" + lInterval.minQuantity;
                     }
                  }
                  if (i == 0) {
                     // A single band gets no limit text, just the transfer name with its footnote
                     // marker.
                     if (intervalList.size() == 1) {
                        pTitles.add(transfer.getName() + mFootnoteManager
                                .getFootnoteAddon(PriceListFootnoteManager.FootnoteType.SHIPPING_COSTS));
                     } else {

                        pTitles.add(getContext().getResources()
                                .getString(R.string.shipping_price_up_to, transfer.getName(), up) +
                                mFootnoteManager.getFootnoteAddon(PriceListFootnoteManager.FootnoteType.SHIPPING_COSTS));
                     }
                  } else {
                     pTitles.add(getContext().getResources()
                                     .getString(R.string.shipping_price_from, transfer.getName(),
                                             up) +
                             mFootnoteManager.getFootnoteAddon(PriceListFootnoteManager.FootnoteType.SHIPPING_COSTS));
                  }

                  // Each band's price plus the shipment fee, if any, is shown for that band.
                  long value = lInterval.price;
                  if (mCWResources.getArticleProvider()
                          .getShipmentFees(shipmentMethod, deliveryType, mCWResources.getArticleProvider().getInputSource().getId()) != null) {
                     value += mCWResources.getArticleProvider()
                             .getShipmentFees(shipmentMethod, deliveryType, mCWResources.getArticleProvider().getInputSource().getId()).getValue();
                  }

                  transferPrices.add(Formatter.formatMoney(getContext(), Money.moneyOf(mCurrency, value), Asterisks.LEVEL_NONE));
               }
            }
         }
         return new android.util.Pair<>(pTitles, transferPrices);

      } catch (EntityNotFoundException e) {
         e.printStackTrace();
         return new android.util.Pair<>(new ArrayList<>(), new ArrayList<>());
      }
   }

   /**
    * Turns a transfer's prices into quantity bands. The first base price that matches the delivery
    * type and input source opens the band [1, MAX_VALUE]. Each matching discount price then closes
    * the previous band at its quantity minus 1 (at least 1) and opens [quantity, MAX_VALUE].
    * Example: base 500 plus a discount of 0 at 50 gives [1–49: 500] and [50–MAX: 0].
    */
   private List<PriceInterval> getPriceIntervals(PricesContainer t, DeliveryType deliveryType)
           throws EntityNotFoundException {
      List<PriceInterval> intervalList;
      intervalList = new ArrayList<>();
      final int inputSource = mCWResources.getArticleProvider().getInputSource().getId();
      final List<Price> prices1 = t.getBasePrices().getPrices();
      for (int i = 0; i < prices1.size(); i++) {
         final Price price = prices1.get(i);
         if (price.getDeliveryType() == deliveryType.getId() && price.getInputSource() == inputSource) {
            intervalList
                    .add(new PriceInterval(1, Integer.MAX_VALUE, price.getPrice(), price.getType()));
            break;
         }
      }

      if (t.getDiscountPrices() != null) {
         final List<Price> prices = t.getDiscountPrices().getPrices();
         for (int i = 0; i < prices.size(); i++) {
            final Price price = prices.get(i);
            if (price.getDeliveryType() == deliveryType.getId() && price.getInputSource() == inputSource) {
               // A matching discount price needs a band already in the list to close, and the
               // bounds line up only if discount prices come in rising quantity order.
               final PriceInterval priceInterval = intervalList.get(intervalList.size() - 1);
               priceInterval.maxQuantity = Math.max(1, price.getQuantity() - 1);
               intervalList.add(new PriceInterval(price.getQuantity(), Integer.MAX_VALUE,
                       price.getPrice(), price.getType()));
            }
         }
      }

      return intervalList;
   }

   /**
    * A quantity band with inclusive bounds, a price and the price type string taken from the
    * source Price.
    */
   private static class PriceInterval {

      private int minQuantity;
      private int maxQuantity;
      private int price;
      private String type;

      private PriceInterval(int minQuantity, int maxQuantity, int price, String type) {
         this.minQuantity = minQuantity;
         this.maxQuantity = maxQuantity;
         this.price = price;
         this.type = type;
      }

      /**
       * Inclusive on both ends. Example: band 1–49 contains 1 and 49 but not 50.
       */
      public boolean contains(int minQuantity) {
         return minQuantity >= this.minQuantity && minQuantity <= this.maxQuantity;
      }
   }
}
