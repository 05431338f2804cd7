/*
 * Builds a list whose first row, tagged null, means no wallholder. After it comes one row per
 * wallholder addon the provider lists for the selection's article id. A tap stores the row's addon
 * id, or null, in the shared WallDecoSelection, refreshes the highlight, then tells the listener.
 * The article id is read once, here, so it must be set before construction.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.ArrayList;
import java.util.List;

import std.Procedure;

/**
 * Offers the wallholders (addons) of the selection's article, and none. A tap sets the wallholder
 * of the selection (null for none) and tells the listener.
 */
public class ViewChooseWallholder extends LinearLayout {

    private final WallDecoSelection mSelection;
    private final List<TextView> mRows = new ArrayList<>();
    private Procedure<Integer> mOnChoice;

    public ViewChooseWallholder(Context context, ArticleProvider articleProvider, WallDecoSelection selection) {
        super(context);
        setOrientation(VERTICAL);
        mSelection = selection;
        addRow(context, null, context.getString(R.string.startscreen_no_wallholder));
        // getArticleId returns an Integer, which is unboxed into the int parameter, so a null
        // article id throws NullPointerException here; ViewChooseSize sets the id when a size is
        // tapped.
        for (Integer wallholder : getWallHoldersFor(articleProvider, selection.getArticleId())) {
            // Each row shows the provider's addon name for that id.
            addRow(context, wallholder, articleProvider.getAddonName(wallholder));
        }
        showSelection();
    }

    /**
     * The wallholder addons offered with the article.
     */
    public static Integer[] getWallHoldersFor(ArticleProvider articleProvider, int articleId) {
        // Copies the provider's addon list into a new array, keeping the provider's order.
        return articleProvider.getAddons(articleId, AddonCategory.WallHolder).toArray(new Integer[0]);
    }

    private void addRow(Context context, Integer wallholder, String text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(UIProperties.dipToPix(56.0F));
        row.setPadding(UIProperties.dipToPix(16.0F), 0, UIProperties.dipToPix(16.0F), 0);
        // A null tag marks the row for no wallholder.
        row.setTag(wallholder);
        // Each listener captures its own row's id. For the first row that id is null, so choosing
        // none stores null and passes null to the listener.
        row.setOnClickListener(v -> {
            mSelection.setWallholder(wallholder);
            showSelection();
            if (mOnChoice != null) {
                mOnChoice.apply(wallholder);
            }
        });
        mRows.add(row);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void showSelection() {
        for (TextView row : mRows) {
            // Objects.equals counts two nulls as equal, so the first row is highlighted while no
            // wallholder is chosen. It also compares Integer ids by value rather than identity.
            boolean chosen = java.util.Objects.equals(row.getTag(), mSelection.getWallholder());
            row.setBackgroundColor(chosen ? getResources().getColor(R.color.light_gray) : Color.TRANSPARENT);
        }
    }

    public void setOnChoice(Procedure<Integer> onChoice) {
        // Replaces any earlier listener; until one is set, taps only update the selection and the
        // highlight.
        mOnChoice = onChoice;
    }
}
