/*
 * Config lists the catalogue's card formats in tile order, each with its article id and its string
 * and drawable resource ids. getValidValues keeps only the formats whose article the
 * ArticleProvider reports, and wraps each in a CardFormat holding the Context that resolves its
 * strings. Equality and hashing go by the Config constant alone.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A card format (one card article) offered on the cards page of the start screen.
 */
public class CardFormat {

    /**
     * The card formats of the app's catalogue, in the order of their tiles.
     */
    public enum Config {
        SQUARE(5001, R.string.startscreen_card_square, R.string.startscreen_card_square_subtitle, R.string.startscreen_card_square_info,
                R.drawable.prod_main_cards, R.drawable.prod_main_cards);

        /**
         * The article id drives the availability check, the design category lookup in CardEvent
         * and the blank card price.
         */
        final int mArticleId;
        final int mTitle;
        final int mSubtitle;
        final int mInfoText;
        final int mImage;
        final int mBlankImage;

        Config(int articleId, int title, int subtitle, int infoText, int image, int blankImage) {
            mArticleId = articleId;
            mTitle = title;
            mSubtitle = subtitle;
            mInfoText = infoText;
            mImage = image;
            mBlankImage = blankImage;
        }
    }

    private final Context mContext;
    private final Config mConfig;

    /**
     * The constructor is package-private; outside code gets instances through getValidValues or
     * getByConfig.
     */
    CardFormat(Context context, Config config) {
        mContext = context;
        mConfig = config;
    }

    /**
     * The formats whose article the catalogue offers.
     */
    public static List<CardFormat> getValidValues(ViewContext viewContext) {
        List<CardFormat> res = new ArrayList<>();
        for (Config config : Config.values()) {
            // A format is skipped if the provider lacks its article, so the list can be empty and
            // never holds unavailable formats.
            if (viewContext.getArticleProvider().hasArticle(config.mArticleId)) {
                res.add(new CardFormat(viewContext.getContext(), config));
            }
        }
        return res;
    }

    public static CardFormat getByConfig(ViewContext viewContext, Config config) throws InterruptedException {
        // Unlike getValidValues, this wraps the config without checking that its article exists.
        return new CardFormat(viewContext.getContext(), config);
    }

    public Config getConfig() {
        return mConfig;
    }

    public int getArticleId() {
        return mConfig.mArticleId;
    }

    public String getTitle() {
        // Each getter resolves its string from the stored Context on every call.
        return mContext.getString(mConfig.mTitle);
    }

    public String getSubtitle() {
        return mContext.getString(mConfig.mSubtitle);
    }

    public String getInfoText() {
        return mContext.getString(mConfig.mInfoText);
    }

    public int getImageRes() {
        return mConfig.mImage;
    }

    public int getBlankImageRes() {
        return mConfig.mBlankImage;
    }

    /**
     * The price of the blank card, formatted.
     */
    public String getPrice() {
        // The price comes from UtilCard, looked up by this format's article id.
        return UtilCard.getBlankCardPrice(mContext, mConfig.mArticleId);
    }

    @Override
    public boolean equals(Object o) {
        // Enum constants are singletons, so == is enough; the stored Context is ignored, and two
        // formats of the same Config built from different Contexts are equal.
        return o instanceof CardFormat && ((CardFormat) o).mConfig == mConfig;
    }

    @Override
    public int hashCode() {
        // The hash is the enum constant's own hash, consistent with equals, which also uses only
        // the Config.
        return mConfig.hashCode();
    }
}
