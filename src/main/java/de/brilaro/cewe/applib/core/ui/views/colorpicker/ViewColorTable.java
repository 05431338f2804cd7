/*
 * Builds a horizontal color chooser. On the left is a weighted grid of the available colors. On
 * the right is a preview of the chosen color, with an optional list of favorite colors below it.
 * The constructor sorts the colors by their order value and mirrors them into mTableColors, so a
 * grid position and an mColors index name the same color. Picks from the grid or from the
 * favorites go through setColorById, which updates mColor, mColorId, the preview and the favorites
 * list.
 */
package de.brilaro.cewe.applib.core.ui.views.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.colorpicker.FavoriteColorsListView;
import de.brilaro.android.views.colorpicker.NewCurrentColorView;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.android.views.colorpicker.ViewColorGrid;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.module.CWMResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewColorTable extends LinearLayout {
    private NewCurrentColorView mNewCurrentColor;
    // color index in the table
    private int mColorId;
    // currently selected color value
    private int mColor;
    // currently the context for all subviews
    private Context mContext;
    private ViewColorGrid mFavColorsView;
    private FavoriteColorsListView mFavColorListView;
    private RecentColorController mColorController;
    private List<CWColor> mColors;
    private List<Integer> mTableColors;

    public ViewColorTable(UIController r, int color, List<CWColor> availableColors, RecentColorController colorController) {
        super(r.getContext());
        this.mContext = r.getContext();
        this.mColorController = colorController;
        this.mColors = availableColors;
        // Sorting happens in place, so the caller's list is reordered as well; entries with order
        // 3, 1, 2 end up as 1, 2, 3.
        Collections.sort(mColors, new Comparator<CWColor>() {
            @Override
            public int compare(final CWColor object1, final CWColor object2) {
                return Integer.valueOf(object1.getOrder()).compareTo(Integer.valueOf(object2.getOrder()));
            }
        });
        // Finds the first entry whose value equals the requested color. If none matches, mColorId
        // stays 0, so getColor returns the first sorted entry while mColor still holds the passed
        // value.
        CWColor currentColor = null;
        for (CWColor cwColor : mColors) {
            if (cwColor.getColor() == color) {
                currentColor = cwColor;
                break;
            }
        }
        // Built after sorting so that its indices line up with mColors.
        mTableColors = getColorValues(mColors);
        mColor = color;

        // setupUI must run before setColorById, which writes to mNewCurrentColor, and that view is
        // created in setupUI.
        setupUI();
        if (currentColor != null) {
            setColorById(mColors.indexOf(currentColor));
        }
    }

    public ViewColorTable(UIController r, int color, RecentColorController colorController) {
        // Takes the multi-color backgrounds from the resources module as the color list.
        this(r, color, r.getCEWE().getModule(CWMResources.class).getFactory().getBackgroundProvider().getMultiColorBackgrounds(), colorController);
    }

    private List<Integer> getColorValues(List<CWColor> colors) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++) {
            result.add(colors.get(i).getColor());
        }
        return result;
    }

    private void setupUI() {
        int padding = UIProperties.GetPadding();
        this.setPadding(0, padding, 0, padding);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        //left side
        mFavColorsView = new ViewColorGrid(mContext, mTableColors, mColor);
        mFavColorsView.setListenerOnColorChanged(new ViewColorGrid.ViewColorGridListener() {
            @Override
            public void onColorChanged(int position, int availableColors, int color) {
                setColorById(position);
            }
        });
        // Weight 1 against the fixed min-size right column lets the grid take the remaining width.
        LayoutParams lParColorGrid = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lParColorGrid.weight = 1;
        lParColorGrid.rightMargin = UIProperties.GetMarginMin();
        this.addView(mFavColorsView, lParColorGrid);

        //right side
        RelativeLayout rel = new RelativeLayout(getContext());
        LayoutParams lParRight = new LayoutParams(UIProperties.GetMinSize(), LayoutParams.MATCH_PARENT);
        this.addView(rel, lParRight);

        mNewCurrentColor = new NewCurrentColorView(getContext(), mColor, Color.BLACK);
        RelativeLayout.LayoutParams lParLabelText = new RelativeLayout.LayoutParams(UIProperties.GetMinSize(), UIProperties.GetMinSize());
        lParLabelText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lParLabelText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The id lets the favorites list be placed BELOW this view in the RelativeLayout.
        mNewCurrentColor.setId(472081);
        rel.addView(mNewCurrentColor, lParLabelText);

        // Without a color controller no favorites list is built, and mFavColorListView stays null.
        if (mColorController != null) {
            mFavColorListView = new FavoriteColorsListView(getContext(), mColorController, new FavoriteColorsListView.FavColorListener() {

                @Override
                public void setColor(int position, int color) {
                    // position is the one in the recent colors; the grid knows the color at its own
                    int index = mTableColors.indexOf(color);
                    // A favorite color that is absent from the table is ignored; for duplicate
                    // values indexOf picks the first match.
                    if (index < 0) {
                        return;
                    }
                    setColorById(index);
                    // The grid's own selection is moved here too, since setColorById only updates
                    // the preview and the favorites.
                    mFavColorsView.selectColor(index);
                }

                public int getCurrentColor() {
                    return mColor;
                }

                @Override
                public void setCurrentColorViewVisibility(int visibility) {
                    mNewCurrentColor.setVisibility(visibility);
                }

            });
            mFavColorListView.setPadding(0, padding, 0, 0);
            RelativeLayout.LayoutParams lParGridFav = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lParGridFav.addRule(RelativeLayout.BELOW, mNewCurrentColor.getId());
            lParGridFav.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rel.addView(mFavColorListView, lParGridFav);
        }
    }

    /**
     * Returns mColors.get(mColorId); with an empty color list this throws
     * IndexOutOfBoundsException.
     */
    public CWColor getColor() {
        return mColors.get(mColorId);
    }

    /**
     * pColorId must be a valid index into mColors. Grid positions are used as they are, because
     * mTableColors follows the order of mColors.
     */
    private void setColorById(int pColorId) {
        CWColor currentColor = mColors.get(pColorId);
        mColor = currentColor.getColor();
        mColorId = pColorId;
        mNewCurrentColor.setColor(currentColor.getColor());
        // the favorites list only exists when a color controller was given
        if (mFavColorListView != null) {
            mFavColorListView.updateColors(currentColor.getColor());
        }
    }
}
