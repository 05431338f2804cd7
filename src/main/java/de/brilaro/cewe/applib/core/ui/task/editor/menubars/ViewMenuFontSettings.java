/*
 * Builds the editor's text-formatting menu bar: a vertical scrolling panel with rows for
 * alignment, font family, bold and italic toggles, point size, text colour and background colour,
 * all acting on the HTML area selected in the editor. onShow fetches the selected area and opens
 * an HtmlTextEditorPPM session on it. Each control writes through that session and then calls
 * updateHtmlArea, which refreshes the render, remembers the last HistoryAction and invalidates the
 * whole view tree. Every control overrides invalidate to read the text state back, so the panel
 * resyncs itself after each edit. onHide dispatches one undo snapshot and drops the area and
 * session, which is why controls return early on null. The font whitelist and the raised minimum
 * size apply only when the area will be refined and the font-test configuration flag is off.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.utils.BitmapFactoryCompat;
import de.brilaro.android.views.colorpicker.ViewColorPicker;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.views.colorpicker.ViewColorTable;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.core.collections.Collections;
import de.brilaro.html.Alignment;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidTypeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Menu bar holding a single FontSettingsView. Its fields carry the state that all the nested
 * controls share: the current area, the editor session and the pending history action.
 */
public class ViewMenuFontSettings extends ViewMenuBar
{

    /**
     * Editor that owns the project engine controller. It is the source of the selected area, the
     * render to refresh and the recent-colour controllers used by the colour dialogs.
     */
    UIS_Editor mEditor;
    /**
     * Action of the most recent edit since the bar was shown. Only the latest value is kept, so a
     * run of edits leads to a single undo snapshot on hide, tagged with the final action.
     */
    HistoryAction mLastAction;
    /**
     * Selected area seen as an HTML abstraction. It is set in onShow and cleared in onHide, and
     * click handlers return early while it is null.
     */
    AreaHtml mSelectedArea;
    /**
     * Edit session on the selected area. Controls read and write text properties through it, and
     * each invalidate override returns early while it is null.
     */
    HtmlTextEditorPPM mHtmlEditor;
    FontSettingsView mContentView;
    /**
     * When true, the refinement whitelist and the refinement minimum size are ignored, and the
     * full font list and the default minimum are used even for refined areas.
     */
    boolean mAllFontsEnabled;

    public ViewMenuFontSettings(UIS_Editor editor)
    {
        super(editor.getContext());
        mEditor = editor;
        mContentView = new FontSettingsView(getContext());
        // Read once at construction, so the flag keeps the value the configuration had when the
        // bar was created.
        mAllFontsEnabled = UIController.getInstance(getContext()).getCEWE()
                .getModule(CWMConfiguration.class).getPhotoworldConfiguration().isRefinementFontTestEnabled();
        addView(mContentView);

    }

    /**
     * Dispatches a snapshot only if some edit happened while the bar was shown, then clears the
     * session. After this, every control sees null and skips its work.
     */
    @Override
    protected void onHide()
    {
        if (mLastAction != null)
        {
            mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(mLastAction);
            // Cleared so that a later hide with no edit in between dispatches nothing.
            mLastAction = null;
        }
        mSelectedArea = null;
        mHtmlEditor = null;
    }

    /**
     * Dark-grey filler view. Its callers give it a 1-pixel or 1dp width and a 16dp height, so it
     * draws as a short vertical divider between items in a row.
     */
    static class HorizontalSeparator extends View
    {

        public HorizontalSeparator(Context context)
        {
            super(context);
            setBackgroundColor(Color.DKGRAY);
        }

    }

    /**
     * Walks depth first and invalidates the children before the group itself. Because the nested
     * controls override invalidate to re-read the editor state, this call is how the whole panel
     * resyncs with the text.
     */
    void invalidateRecursive(View v)
    {
        if (v instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                invalidateRecursive(group.getChildAt(i));
            }
        }
        v.invalidate();
    }

    /**
     * Binds the bar to whatever area is selected when it appears. The session must exist before
     * any control's invalidate runs, or that control would return early and show stale values.
     */
    @Override
    protected void onShow()
    {
        mSelectedArea = mEditor.getPrjEngineCtrl().getSelArea().getAbstraction(AreaHtml.class);
        mHtmlEditor = HtmlTextEditorPPM.editHTML(mSelectedArea);
        // Posted to the view's message queue, so the resync runs after onShow has returned rather
        // than inside it.
        post(() ->
                invalidateRecursive(this));
    }

    /**
     * Shared ending of every edit. It marks the HTML session and the engine render dirty, stores
     * the action for the snapshot on hide, and resyncs all controls. The spinners therefore move
     * to match the new state, with their ignore flags set during that move.
     */
    protected void updateHtmlArea(HistoryAction action)
    {
        mHtmlEditor.invalidate();
        mEditor.getPrjEngineCtrl().getEngineRender().invalidate();
        mLastAction = action;
        invalidateRecursive(this);
    }

    /**
     * ScrollView can hold only one child, so this view wraps an inner vertical LinearLayout and
     * redirects addView(View) into it. The rows are added top to bottom: alignment, font family,
     * then one row with the format toggles, size spinner, text colour and background colour.
     */
    class FontSettingsView extends ScrollView
    {
        LinearLayout mLayout;

        public FontSettingsView(Context context)
        {
            super(context);

            mLayout = new LinearLayout(context);
            mLayout.setOrientation(LinearLayout.VERTICAL);
            // super.addView is needed here. This class's own addView forwards into mLayout, so
            // calling it would try to add the layout to itself.
            super.addView(mLayout);
            ViewMenuFontSettings.this.addView(this);

            LinearLayout alignmentLayout = new LinearLayout(context);
            alignmentLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(alignmentLayout);
            TextAlignmentSettings horizontalAlignmentSettings = new TextAlignmentSettings(context);
            horizontalAlignmentSettings.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), UIProperties.GetPadding());
            alignmentLayout.addView(horizontalAlignmentSettings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout fontLayout = new LinearLayout(context);
            fontLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(fontLayout);

            FontSettings fontSettings = new FontSettings(context);
            // The font row is a fixed 40dp tall and fills the width, so the spinner spans the
            // whole panel.
            fontLayout.addView(fontSettings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(40)));


            LinearLayout formatLayout = new LinearLayout(context);
            formatLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(formatLayout);

            TextFormatSettings textFormatSettings = new TextFormatSettings(context);
            LinearLayout.LayoutParams textFormatSettingsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textFormatSettingsParams.gravity = Gravity.CENTER_VERTICAL;
            formatLayout.addView(textFormatSettings, textFormatSettingsParams);

            HorizontalSeparator separator = new HorizontalSeparator(context);
            // A 1-pixel-wide, 16dp-tall divider, centred vertically between the format toggles and
            // the size spinner.
            LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(1, UIProperties.dipToPix(16));
            separatorParams.gravity = Gravity.CENTER_VERTICAL;
            formatLayout.addView(separator, separatorParams);

            FontSizeSettings fontSizeSettings = new FontSizeSettings(context);
            LinearLayout.LayoutParams fontSizeSettingsParams = new LinearLayout.LayoutParams(UIProperties.dipToPix(64f), LinearLayout.LayoutParams.WRAP_CONTENT);
            fontSizeSettingsParams.gravity = Gravity.CENTER_VERTICAL;
            formatLayout.addView(fontSizeSettings, fontSizeSettingsParams);

            HorizontalSeparator separator2 = new HorizontalSeparator(context);
            LinearLayout.LayoutParams separatorParams2 = new LinearLayout.LayoutParams(1, UIProperties.dipToPix(16));
            separatorParams2.gravity = Gravity.CENTER_VERTICAL;
            formatLayout.addView(separator2, separatorParams2);

            TextColorSettings textColorSettings = new TextColorSettings(context);
            textColorSettings.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);
            // The width is 32dp plus twice the padding set just above, so the 32dp swatch keeps
            // its size inside the horizontal padding.
            LinearLayout.LayoutParams textColorSettingsParams = new LinearLayout.LayoutParams(UIProperties.dipToPix(32) + UIProperties.GetPadding() * 2, UIProperties.dipToPix(32));
            textColorSettingsParams.gravity = Gravity.CENTER_VERTICAL;
            formatLayout.addView(textColorSettings, textColorSettingsParams);

            BackgroundColorPickView backgroundColorPickView = new BackgroundColorPickView(getContext());
            backgroundColorPickView.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UIProperties.dipToPix(32), UIProperties.dipToPix(32));
            params.gravity = Gravity.CENTER_VERTICAL;
            formatLayout.addView(backgroundColorPickView, params);
        }

        /**
         * Only this one-argument overload is redirected into the inner layout. It is what the
         * constructor uses, so the rows stack vertically. Overloads that take layout params still
         * reach ScrollView itself.
         */
        @Override
        public void addView(View view)
        {
            mLayout.addView(view);
        }

        /**
         * Opaque ARGB colour used as the background of format toggles that are set, and as the
         * fill of selected alignment icons.
         */
        private int SELECTION_COLOR = 0xFF33B5E5;

        /**
         * BOLD counts as present from semibold weight upward. UNDERLINE counts as present for
         * every typeface. Any other flag gives false.
         */
        public boolean fontHasFlag(ITypeface font, HtmlTextEditorPPM.StyleFlags styleFlag)
        {
            switch (styleFlag)
            {
                case BOLD:
                    if (font.getFontStyle().getWeight().getValue() >= FontStyle.Weight.SEMIBOLD_WEIGHT.getValue())
                    {
                        return true;
                    }
                    break;
                case ITALIC:
                    if (font.getFontStyle().isItalic())
                    {
                        return true;
                    }
                    break;
                case UNDERLINE:
                    return true;
            }
            return false;
        }

        /**
         * Looks up the family of the first font in the selection and scans its typefaces for one
         * that carries styleFlag. When fontStyleFlags is given, typefaces lacking any of those
         * flags are skipped first, so the answer is whether the flag combines with the ones
         * already set. It returns false when the selection reports no fonts. Example: a family
         * with regular, bold and italic faces but no bold-italic gives false for ITALIC when the
         * set is BOLD, since the bold face is not italic and the italic face is not bold.
         */
        public boolean flagSupported(EnumSet<HtmlTextEditorPPM.StyleFlags> fontStyleFlags, final HtmlTextEditorPPM.StyleFlags styleFlag)
        {
            FontFamily family;
            List<ITypeface> fonts = mHtmlEditor.getFonttypes(AndroidGraphics.getInstance().getFontManager());
            if (!fonts.isEmpty())
            {
                ITypeface font = fonts.get(0);
                family = AndroidGraphics.getInstance().getFontManager().getFontFamily(font.getFamilyName());
                List<ITypeface> typeFaces = family.getTypefaces();
                for (ITypeface typeface : typeFaces)
                {
                    // Because UNDERLINE always counts as present, an underline in fontStyleFlags
                    // never excludes a typeface.
                    if (fontStyleFlags != null && Collections.any(fontStyleFlags, styleFlag1 -> !fontHasFlag(typeface, styleFlag1)))
                    {
                        continue;
                    }

                    if (fontHasFlag(typeface, styleFlag))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Keeps each flag that some typeface of the current family supports on its own; the null
         * argument turns off the combination check. Example: a BOLD and ITALIC set on a family
         * with only regular and bold faces returns just BOLD. The result reflects the font the
         * session reports at call time.
         */
        EnumSet<HtmlTextEditorPPM.StyleFlags> filterFlags(EnumSet<HtmlTextEditorPPM.StyleFlags> fontStyleFlags)
        {
            EnumSet<HtmlTextEditorPPM.StyleFlags> flags = EnumSet.noneOf(HtmlTextEditorPPM.StyleFlags.class);
            for (HtmlTextEditorPPM.StyleFlags fontStyleFlag : fontStyleFlags)
            {
                if (flagSupported(null, fontStyleFlag))
                {
                    flags.add(fontStyleFlag);
                }
            }
            return flags;
        }

        /**
         * A View with a spinner to pick the font family.
         */
        class FontSettings extends LinearLayout
        {
            Spinner mSpinner;
            FontManager mFontManager;
            /**
             * Whitelist names, sorted, built lazily by fetchWhitelist. It stays null until the
             * first refined-area lookup.
             */
            ArrayList<String> mFontWhitelist;
            /**
             * Families resolved from the whitelist, cached by the first call to
             * getWhitelistedFonts and reused afterwards.
             */
            ArrayList<FontFamily> mWhitelistesFonts;

            /**
             * Starts true so that selection events fired while the adapter is being installed are
             * ignored. invalidate also raises it around its setSelection calls, so that moving the
             * spinner in code is not treated as a user choice.
             */
            boolean mIgnoreSelection = true;

            public FontSettings(Context context)
            {
                super(context);
                setOrientation(LinearLayout.HORIZONTAL);
                mFontManager = AndroidGraphics.getInstance().getFontManager();

                // The spinner is built on a wrapper context with the platform Holo theme, so only
                // this spinner takes that style.
                mSpinner = new Spinner(new ContextThemeWrapper(context, android.R.style.Theme_Holo));
                addView(mSpinner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        if (mIgnoreSelection)
                        {
                            return;
                        }

                        FontFamily fontFamilys;
                        // This same condition picks the list in getCount, getItem, getBaseView and
                        // invalidate. Positions therefore index the same list everywhere, and
                        // changing the condition in one place alone would make positions point at
                        // different families.
                        if (mSelectedArea != null && mSelectedArea.willBeRefined() && !mAllFontsEnabled)
                        {
                            fontFamilys = getWhitelistedFont(position);
                        }
                        else
                        {
                            fontFamilys = mFontManager.getFontFamilies().get(position);
                        }
                        // Takes the style flags of the first text run, applies the family's first
                        // typeface, then reapplies those flags filtered against the new family.
                        List<EnumSet<HtmlTextEditorPPM.StyleFlags>> currentTextFlags = mHtmlEditor.getTextStyles();
                        EnumSet<HtmlTextEditorPPM.StyleFlags> commonFlags = currentTextFlags.get(0);
                        // setFont must run before filterFlags. filterFlags reads the session's
                        // current font, so reversing the order would test the flags against the
                        // old family.
                        mHtmlEditor.setFont(fontFamilys.getTypefaces().get(0));
                        mHtmlEditor.setTextStyle(filterFlags(commonFlags));

                        updateHtmlArea(HistoryAction.FONT_CHANGED);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {

                    }
                });

                mSpinner.setAdapter(new SpinnerAdapter()
                {

                    // Builds the same view as the closed spinner but at text size 28, so the open
                    // list previews each family larger.
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        TextView v = getBaseView(position, convertView, parent);
                        v.setTextSize(28);
                        return v;
                    }

                    // Observers are not stored, so the adapter never notifies the spinner of data
                    // changes. The spinner reads the count and items again when it lays out or
                    // rebuilds its views.
                    @Override
                    public void registerDataSetObserver(DataSetObserver observer)
                    {

                    }

                    @Override
                    public void unregisterDataSetObserver(DataSetObserver observer)
                    {

                    }

                    @Override
                    public int getCount()
                    {
                        if (mSelectedArea != null && mSelectedArea.willBeRefined() && !mAllFontsEnabled)
                        {
                            return getWhitelistedFonts().size();
                        }
                        else
                        {
                            return mFontManager.getFontFamilies().size();
                        }
                    }

                    @Override
                    public Object getItem(int position)
                    {
                        if (mSelectedArea != null && mSelectedArea.willBeRefined() && !mAllFontsEnabled)
                        {
                            return getWhitelistedFonts().get(position);
                        }
                        else
                        {
                            return mFontManager.getFontFamilies().get(position);
                        }
                    }

                    @Override
                    public long getItemId(int position)
                    {
                        return position;
                    }

                    @Override
                    public boolean hasStableIds()
                    {
                        return true;
                    }

                    // Reuses convertView when one is given, otherwise creates a TextView. It shows
                    // the family name drawn in that family's normal upright typeface.
                    TextView getBaseView(int position, View convertView, ViewGroup parent)
                    {
                        TextView textView = convertView != null ? (TextView) convertView : new TextView(context);
                        textView.setTextSize(20);
                        textView.setTextColor(Color.WHITE);
                        FontFamily fontFamilys;
                        if (mSelectedArea != null && mSelectedArea.willBeRefined() && !mAllFontsEnabled)
                        {
                            fontFamilys = getWhitelistedFont(position);
                        }
                        else
                        {
                            fontFamilys = mFontManager.getFontFamilies().get(position);
                        }

                        String fontText = fontFamilys.getName();
                        textView.setText(fontText);

                        // getDelegate unwraps the platform Typeface. The cast requires the family
                        // to hand out AndroidTypeface instances.
                        textView.setTypeface(((AndroidTypeface) fontFamilys.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT)).getDelegate());
                        // Forces the preview text to be drawn without underline, whatever flags
                        // the reused paint carried before.
                        textView.getPaint().setUnderlineText(false);
                        return textView;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        return getBaseView(position, convertView, parent);
                    }

                    @Override
                    public int getItemViewType(int position)
                    {
                        return 0;
                    }

                    @Override
                    public int getViewTypeCount()
                    {
                        return 1;
                    }

                    // Reports non-empty regardless of the count.
                    @Override
                    public boolean isEmpty()
                    {
                        return false;
                    }
                });
                // From here on, selection events count as user input.
                mIgnoreSelection = false;
            }

            /**
             * Moves the spinner to the family of the first font in the selection, matched by name
             * in whichever list is active, or to position 0 when none matches. It returns early,
             * without calling super.invalidate, when there is no session or the session reports no
             * fonts.
             */
            @Override
            public void invalidate()
            {
                if (mHtmlEditor == null)
                {
                    return;
                }

                List<ITypeface> fonts = mHtmlEditor.getFonttypes(mFontManager);
                if (fonts.isEmpty())
                {
                    return;
                }
                // The flag is raised only after the early returns, so those paths leave it false.
                mIgnoreSelection = true;
                ITypeface font = fonts.get(0);

                List<FontFamily> fontFamilys;
                if (mSelectedArea != null && mSelectedArea.willBeRefined() && !mAllFontsEnabled)
                {
                    fontFamilys = getWhitelistedFonts();
                }
                else
                {
                    fontFamilys = mFontManager.getFontFamilies();
                }
                boolean found = false;
                for (int i = 0; i < fontFamilys.size(); i++)
                {
                    if (fontFamilys.get(i).getName().equals(font.getFamilyName()))
                    {
                        mSpinner.setSelection(i);
                        found = true;
                        break;
                    }
                }
                // Falls back to the first entry, so a family that is absent from the active list
                // still leaves the spinner on a valid position.
                if (!found)
                {
                    mSpinner.setSelection(0);
                }
                mIgnoreSelection = false;
                super.invalidate();
            }

            /**
             * Resolves each whitelist name to a family and caches the result; names that do not
             * resolve are dropped. Since the cache is filled only once, it reflects the font
             * manager as it was on first use.
             */
            protected List<FontFamily> getWhitelistedFonts()
            {
                if (mWhitelistesFonts != null)
                {
                    return mWhitelistesFonts;
                }

                fetchWhitelist();
                ArrayList<FontFamily> fontFamilys = new ArrayList<>();
                for (String s : mFontWhitelist)
                {
                    FontFamily fontFamily = mFontManager.getFontFamily(s);
                    if (fontFamily != null)
                    {
                        fontFamilys.add(fontFamily);
                    }
                }
                mWhitelistesFonts = fontFamilys;
                return fontFamilys;
            }

            /**
             * Runs once per view. Keeps whitelist names that resolve to a family, appends the
             * project's title font if it resolves, then sorts. If the title font is already
             * whitelisted, it appears twice. Later title-font changes are not picked up.
             */
            protected void fetchWhitelist()
            {
                if (mFontWhitelist != null)
                {
                    return;
                }
                // Copied into an ArrayList because Arrays.asList returns a fixed-size list, while
                // removeAll and add are called on it below.
                mFontWhitelist = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.refinement_whitelist)));

                // Try to find font families for the given name, to ensure that we have it!
                ArrayList<String> notFound = new ArrayList<>();
                for (String fontName : mFontWhitelist)
                {
                    FontFamily family = mFontManager.getFontFamily(fontName);
                    if (family == null)
                    {
                        notFound.add(fontName); //Remove in whitelist if not found.
                    }
                }
                // Names are removed after the loop, since removing from the list during a for-each
                // over it throws ConcurrentModificationException.
                mFontWhitelist.removeAll(notFound);

                // Add the title font:
                String titleFontName = mEditor.getPrjEngineCtrl().getEngineEdit().getTitleFont();
                // The title font is added only if it resolves to a family, so every name left in
                // the list resolves at this point.
                if (titleFontName != null && mFontManager.getFontFamily(titleFontName) != null)
                {
                    mFontWhitelist.add(titleFontName);
                }

                //Sort by name:
                java.util.Collections.sort(mFontWhitelist);
            }

            /**
             * Returns null when the name at index does not resolve.
             */
            protected FontFamily getWhitelistedFont(int index)
            {
                // Positions line up with getWhitelistedFonts: both come from the same sorted list,
                // and fetchWhitelist has already removed names that do not resolve.
                fetchWhitelist();
                return mFontManager.getFontFamily(mFontWhitelist.get(index));
            }
        }

        /**
         * A View with toggle buttons for the bold and italic text styles.
         */
        class TextFormatSettings extends LinearLayout
        {

            /**
             * The bold and italic toggles. Each pairs the style flag with its icon bitmaps and its
             * on-screen view.
             */
            TextFormatFlag mFormatFlags[];

            public TextFormatSettings(Context context)
            {
                super(context);
                // Each TextFormatFlag builds both bitmaps in its constructor, so they exist before
                // any view below is created.
                mFormatFlags = new TextFormatFlag[]
                        { //
                                new TextFormatFlag(R.drawable.ic_format_bold_white_48dp, HtmlTextEditorPPM.StyleFlags.BOLD), //
                                new TextFormatFlag(R.drawable.ic_format_italic_white_48dp, HtmlTextEditorPPM.StyleFlags.ITALIC), //
                        };

                for (final TextFormatFlag flag : mFormatFlags)
                {

                    ImageView flagImageView = new ImageView(getContext());
                    flagImageView.setImageBitmap(flag.getBitmapEnabled());
                    // The content description is chosen by flag and also reused as the text of the
                    // label below the icon.
                    flagImageView.setContentDescription(getContext().getString(flag.getStyleFlag() == HtmlTextEditorPPM.StyleFlags.BOLD ? R.string.dlg_edit_font_bold : R.string.dlg_edit_font_italic));
                    flagImageView.setPadding(0, 0, UIProperties.GetPadding(), 0);
                    flagImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    flag.setView(flagImageView);

                    flagImageView.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (mSelectedArea == null)
                            {
                                return;
                            }

                            // The enabled field starts false, so taps are ignored until invalidate
                            // has called setEnabled with the result of flagSupported.
                            if (flag.isEnabled())
                            {
                                toggleFlag(flag);
                            }
                        }
                    });
                    // the flag's word under its icon, as the alignments have theirs; a tap on the word taps the icon
                    LinearLayout box = new LinearLayout(getContext());
                    box.setOrientation(LinearLayout.VERTICAL);
                    box.setGravity(Gravity.CENTER_HORIZONTAL);
                    box.addView(flagImageView, new LayoutParams(UIProperties.dipToPix(32), UIProperties.dipToPix(32)));
                    TextView label = new TextView(getContext());
                    label.setText(flagImageView.getContentDescription());
                    label.setTextSize(10);
                    label.setTextColor(Color.WHITE);
                    box.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    box.setOnClickListener(v -> flagImageView.performClick());
                    addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }

            /**
             * Flips this flag in the first run's style set and passes the whole set to
             * setTextStyle. Example: if the first run is BOLD, tapping italic passes BOLD and
             * ITALIC, and tapping bold passes an empty set. If no styles are reported, nothing
             * changes.
             */
            void toggleFlag(TextFormatFlag flag)
            {
                List<EnumSet<HtmlTextEditorPPM.StyleFlags>> fontStyles = mHtmlEditor.getTextStyles();
                if (fontStyles.isEmpty())
                {
                    return;
                }

                // The set returned by the session is changed in place before it is passed back.
                EnumSet<HtmlTextEditorPPM.StyleFlags> fontStyleFlags = fontStyles.get(0);
                if (fontStyleFlags.contains(flag.getStyleFlag()))
                {
                    fontStyleFlags.remove(flag.getStyleFlag());
                }
                else
                {
                    fontStyleFlags.add(flag.getStyleFlag());
                }
                mHtmlEditor.setTextStyle(fontStyleFlags);
                updateHtmlArea(HistoryAction.FONT_CHANGED);
            }

            /**
             * Highlights each toggle whose flag is set in the first run. A toggle is enabled only
             * when the family has a typeface carrying that flag together with all the flags
             * already set. It returns early, without super.invalidate, when there is no session or
             * no styles.
             */
            @Override
            public void invalidate()
            {
                if (mHtmlEditor == null)
                {
                    return;
                }

                List<EnumSet<HtmlTextEditorPPM.StyleFlags>> fontStyles = mHtmlEditor.getTextStyles();
                if (fontStyles.isEmpty())
                {
                    return;
                }
                EnumSet<HtmlTextEditorPPM.StyleFlags> fontStyleFlags = fontStyles.get(0);

                for (TextFormatFlag flag : mFormatFlags)
                {
                    // Colorize as set.
                    if (fontStyleFlags.contains(flag.getStyleFlag()))
                    {
                        flag.getView().setBackgroundColor(SELECTION_COLOR);
                    }
                    else
                    {
                        flag.getView().setBackgroundColor(Color.TRANSPARENT);
                    }
                    mHtmlEditor.getFonttypes(AndroidGraphics.getInstance().getFontManager());
                    // Disable if the font family has no typeface supporting the flag
                    flag.setEnabled(flagSupported(fontStyleFlags, flag.getStyleFlag()));
                }
                super.invalidate();
            }

            /**
             * One toggle: the icon resource, the style flag, the ImageView it drives, and a bright
             * and a dimmed bitmap that setEnabled swaps between.
             */
            class TextFormatFlag
            {
                Bitmap getBitmapEnabled()
                {
                    return bitmapEnabled;
                }

                Bitmap getBitmapDisabled()
                {
                    return bitmapDisabled;
                }

                int iconResourceWhite;
                HtmlTextEditorPPM.StyleFlags flag;
                ImageView view;

                int getIconResourceWhite()
                {
                    return iconResourceWhite;
                }

                HtmlTextEditorPPM.StyleFlags getStyleFlag()
                {
                    return flag;
                }

                public ImageView getView()
                {
                    return view;
                }

                public void setView(ImageView view)
                {
                    this.view = view;
                }

                /**
                 * Swaps the icon rather than changing the View's own enabled state; the click
                 * listener reads isEnabled instead. setView must have been called first, since
                 * this writes to the stored view.
                 */
                public void setEnabled(boolean enabled)
                {
                    this.enabled = enabled;
                    if (enabled)
                    {
                        view.setImageBitmap(getBitmapEnabled());
                    }
                    else
                    {
                        view.setImageBitmap(getBitmapDisabled());
                    }
                }

                boolean isEnabled()
                {
                    return enabled;
                }

                /**
                 * Defaults to false until the first setEnabled call.
                 */
                boolean enabled;

                Bitmap bitmapEnabled;
                Bitmap bitmapDisabled;

                /**
                 * Keeps the decoded icon as the enabled image and draws a copy through a colour
                 * matrix into a new bitmap for the disabled image. Example: a white pixel at 255
                 * per channel comes out at about 64 per channel, with the same alpha.
                 */
                void generateBitmaps()
                {
                    Bitmap src = BitmapFactoryCompat.decodeResource(TextFormatSettings.this.getContext(), getIconResourceWhite());
                    bitmapEnabled = src;
                    // ARGB_4444 keeps 4 bits per channel, so the dimmed copy has coarser colour
                    // and alpha steps than the source.
                    Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);
                    dest.eraseColor(Color.TRANSPARENT);
                    bitmapDisabled = dest;
                    // dim the colours to a quarter, keep alpha
                    ColorMatrix cm = new ColorMatrix(new float[]
                            { //
                                    .25f, 0, 0, 0, 0, //
                                    0, .25f, 0, 0, 0, //
                                    0, 0, .25f, 0, 0, //
                                    0, 0, 0, 1, 0 //
                            });

                    Canvas canvas = new Canvas(dest);
                    Paint paint = new Paint();
                    ColorFilter filter = new ColorMatrixColorFilter(cm);
                    paint.setColorFilter(filter);
                    canvas.drawBitmap(src, 0, 0, paint);
                }

                /**
                 * generateBitmaps reads iconResourceWhite, so that field must be assigned before
                 * it is called.
                 */
                TextFormatFlag(int iconResourceWhite, HtmlTextEditorPPM.StyleFlags flag)
                {
                    super();
                    this.iconResourceWhite = iconResourceWhite;
                    this.flag = flag;
                    generateBitmaps();
                }

            }

        }

        /**
         * Horizontally scrollable row of six buttons in two groups: three set the column (left,
         * centre, right) and three set the row (top, middle, bottom). Together they pick one cell
         * of a 3x3 grid of layouter modes.
         */
        class TextAlignmentSettings extends HorizontalScrollView
        {
            LinearLayout mLayout;
            AlignmentOption mAlignments[];

            public TextAlignmentSettings(Context context)
            {
                super(context);
                mLayout = new LinearLayout(context);
                mLayout.setOrientation(LinearLayout.HORIZONTAL);
                addView(mLayout);

                // Constructor order is (context, icon, word, columnSelector, rowSelector). A selector of
                // -2 means the button leaves that axis alone. The null entry marks where the
                // separator goes.
                mAlignments = new AlignmentOption[]
                        {
                                new AlignmentOption(getContext(), R.drawable.uis_editor_alignment_left, R.string.dlg_edit_align_left, 0, -2),
                                new AlignmentOption(getContext(), R.drawable.uis_editor_alignment_center, R.string.dlg_edit_align_centre, 1, -2),
                                new AlignmentOption(getContext(), R.drawable.uis_editor_alignment_right, R.string.dlg_edit_align_right, 2, -2),
                                null,
                                new AlignmentOption(getContext(), R.drawable.uis_editor_alignment_top, R.string.dlg_edit_align_top, -2, 0),
                                new AlignmentOption(getContext(), R.drawable.uis_editor_alignment_vcenter, R.string.dlg_edit_align_middle, -2, 1),
                                new AlignmentOption(getContext(), R.drawable.uis_editor_alignment_bottom, R.string.dlg_edit_align_bottom, -2, 2),
                        };
                // True only for the first option after the separator, which then gets left
                // padding. It is reset after each option.
                boolean last = false;
                for (final AlignmentOption alignment : mAlignments)
                {
                    if (alignment == null)
                    {
                        last = true;
                        View v = new HorizontalSeparator(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UIProperties.dipToPix(1), UIProperties.dipToPix(16));
                        params.gravity = Gravity.CENTER_VERTICAL;
                        mLayout.addView(v, params);
                        v.setPadding(0, 0, UIProperties.GetPadding(), 0);
                        continue;
                    }

                    // The final option in the array gets no right padding, so the row ends flush.
                    boolean lastBool = alignment == mAlignments[mAlignments.length - 1];
                    mLayout.addView(alignment.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    alignment.getView().setPadding(last ? UIProperties.GetPadding() : 0, 0, lastBool ? 0 : UIProperties.GetPadding(), 0);
                    alignment.getView().setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (mSelectedArea == null)
                            {
                                return;
                            }
                            // The alignment of the first paragraph gives the current mode, and
                            // each button replaces only its own axis. Example: from BOTTOM_RIGHT
                            // (row 2, column 2), tapping left (column 0, row -2) keeps row 2 and
                            // gives index 2*3+0=6, BOTTOM_LEFT.
                            List<Alignment> alignments = mHtmlEditor.getAlignments();
                            BlockElement.InlineElementLayouter.Mode currentMode = alignments.get(0).getMode();
                            BlockElement.InlineElementLayouter.Mode mode;
                            // Falls back to TOP_LEFT when neither axis is chosen. Every option
                            // listed above sets exactly one axis.
                            if (alignment.rowSelector < 0 && alignment.columnSelector < 0)
                            {
                                mode = BlockElement.InlineElementLayouter.Mode.TOP_LEFT;
                            }
                            else
                            {
                                int row = getAlignmentRow(currentMode);
                                int column = getAlignmentColumn(currentMode);
                                row = alignment.rowSelector >= 0 ? alignment.rowSelector : row;
                                column = alignment.columnSelector >= 0 ? alignment.columnSelector : column;
                                // A mode outside the grid, such as JUSTIFY, makes the lookups
                                // return -1. Clamping turns that into the top row or left column.
                                // Example: from JUSTIFY, tapping bottom gives row 2, column 0, so
                                // BOTTOM_LEFT.
                                row = row < 0 ? 0 : row;
                                column = column < 0 ? 0 : column;

                                mode = alignmentMatrix[row * 3 + column];
                            }

                            mHtmlEditor.setAlignment(mode);
                            updateHtmlArea(HistoryAction.FONT_CHANGED);
                            invalidate();
                        }
                    });

                    last = false;
                }
            }

            /**
             * A 3x3 grid stored row by row: index = row*3 + column, with rows top, middle, bottom
             * and columns left, centre, right. Example: CENTER sits at index 4, which is row 1,
             * column 1.
             */
            BlockElement.InlineElementLayouter.Mode alignmentMatrix[] = new BlockElement.InlineElementLayouter.Mode[]{
                    BlockElement.InlineElementLayouter.Mode.TOP_LEFT,
                    BlockElement.InlineElementLayouter.Mode.TOP,
                    BlockElement.InlineElementLayouter.Mode.TOP_RIGHT,

                    BlockElement.InlineElementLayouter.Mode.LEFT,
                    BlockElement.InlineElementLayouter.Mode.CENTER,
                    BlockElement.InlineElementLayouter.Mode.RIGHT,

                    BlockElement.InlineElementLayouter.Mode.BOTTOM_LEFT,
                    BlockElement.InlineElementLayouter.Mode.BOTTOM,
                    BlockElement.InlineElementLayouter.Mode.BOTTOM_RIGHT,
            };

            /**
             * The column is the index modulo 3. It returns -1 when the mode is not in the grid,
             * including null.
             */
            protected int getAlignmentColumn(BlockElement.InlineElementLayouter.Mode mode)
            {
                for (int i = 0; i < alignmentMatrix.length; i++)
                {
                    if (alignmentMatrix[i] == mode)
                    {
                        return i % 3;
                    }
                }
                return -1;
            }

            /**
             * The row is the index divided by 3. Example: BOTTOM at index 7 gives row 2. Modes
             * outside the grid give -1.
             */
            protected int getAlignmentRow(BlockElement.InlineElementLayouter.Mode mode)
            {
                for (int i = 0; i < alignmentMatrix.length; i++)
                {
                    if (alignmentMatrix[i] == mode)
                    {
                        return i / 3;
                    }
                }
                return -1;
            }

            /**
             * One button: an icon view with a normal and a selected bitmap, and a text label, in a
             * vertical box. Each selector holds 0 to 2 for the axis it sets, or a negative value
             * for the axis it leaves alone.
             */
            class AlignmentOption
            {
                MyView view;
                int bitmapResource;
                int rowSelector;
                int columnSelector;

                public AlignmentOption(Context context, int bitmapResource, int word, int columnSelector, int rowSelector)
                {
                    super();

                    // These fields must be set before MyView is created, because MyView's
                    // constructor builds its bitmaps from bitmapResource.
                    this.bitmapResource = bitmapResource;
                    this.columnSelector = columnSelector;
                    this.rowSelector = rowSelector;
                    this.view = new MyView(context);
                    this.view.setContentDescription(context.getString(word));
                    // the icon's word under it; the box takes the taps
                    box = new LinearLayout(context);
                    box.setOrientation(LinearLayout.VERTICAL);
                    box.setGravity(Gravity.CENTER_HORIZONTAL);
                    // The icon is 32dp less the padding wide and 32dp tall; the label below takes
                    // its natural size.
                    box.addView(view, new LinearLayout.LayoutParams(UIProperties.dipToPix(32) - UIProperties.GetPadding(), UIProperties.dipToPix(32)));
                    TextView label = new TextView(context);
                    label.setText(word);
                    label.setTextSize(10);
                    label.setTextColor(Color.WHITE);
                    box.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                LinearLayout box;

                /**
                 * Returns the box, not the icon, so the layout params, padding and click listener
                 * set by TextAlignmentSettings apply to the whole box, and a tap on the label
                 * counts too.
                 */
                public View getView()
                {
                    return box;
                }

                public void setSelected(boolean selected)
                {
                    view.setIsSelected(selected);
                }

                /**
                 * ImageView that swaps between the plain icon and a selection-coloured version.
                 */
                class MyView extends ImageView
                {
                    Bitmap bitmapNormal;
                    Bitmap bitmapSelected;

                    /**
                     * Reads the enclosing option's bitmapResource rather than its parameter. The
                     * selected bitmap is a new ARGB_4444 bitmap filled with SELECTION_COLOR, with
                     * the icon then drawn over it using a plain paint.
                     */
                    protected void generateBitmaps(int resource)
                    {
                        Bitmap src = BitmapFactoryCompat.decodeResource(getContext(), bitmapResource);
                        bitmapNormal = src;
                        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);
                        bitmapSelected = dest;
                        bitmapSelected.eraseColor(Color.TRANSPARENT);
                        // Draw the icon onto the selection-coloured bitmap
                        Canvas canvas = new Canvas(bitmapSelected);
                        // Filling happens after the canvas is created but before drawing, so the
                        // icon lands on top of the colour.
                        bitmapSelected.eraseColor(SELECTION_COLOR);
                        Paint paint = new Paint();
                        // inversion matrix, not applied to the paint
                        ColorMatrix cm = new ColorMatrix(new float[]
                                { //
                                        -1, 0, 0, 0, 255, //
                                        0, -1, 0, 0, 255, //
                                        0, 0, -1, 0, 255, //
                                        0, 0, 0, 1, 0 //
                                });

                        canvas.drawBitmap(src, 0, 0, paint);
                    }

                    public MyView(Context context)
                    {
                        super(context);
                        generateBitmaps(bitmapResource);
                        setImageBitmap(bitmapNormal);
                        setScaleType(ScaleType.FIT_CENTER);
                    }

                    /**
                     * Only the image changes; the View's own selected state is left as it is.
                     */
                    public void setIsSelected(boolean selected)
                    {
                        setImageBitmap(selected ? bitmapSelected : bitmapNormal);
                    }

                    @Override
                    protected void onDraw(Canvas canvas)
                    {
                        super.onDraw(canvas);
                    }
                }

            }

            /**
             * Marks options whose column selector matches the current column or whose row selector
             * matches the current row, so one column button and one row button light up together.
             * Example: CENTER gives row 1 and column 1, so centre and middle are marked.
             */
            @Override
            public void invalidate()
            {
                if (mHtmlEditor == null)
                {
                    return;
                }

                List<Alignment> alignments = mHtmlEditor.getAlignments();
                BlockElement.InlineElementLayouter.Mode currentMode = alignments.isEmpty() ? null : alignments.get(0).getMode();

                // JUSTIFY has no cell in the grid, so it is shown as TOP_LEFT.
                if (currentMode == BlockElement.InlineElementLayouter.Mode.JUSTIFY)
                {
                    currentMode = BlockElement.InlineElementLayouter.Mode.TOP_LEFT;
                }

                int row = getAlignmentRow(currentMode);
                int column = getAlignmentColumn(currentMode);

                for (AlignmentOption alignment : mAlignments)
                {
                    if (alignment == null)
                    {
                        continue;
                    }
                    // An empty alignment list gives a null mode, so row and column are -1.
                    // Selectors are -2 or 0 to 2, so nothing is then marked.
                    boolean currentlySelected = alignment.columnSelector == column || alignment.rowSelector == row;
                    alignment.setSelected(currentlySelected);
                }
                super.invalidate();
            }
        }

        /**
         * Spinner of sizes. Position 0 is the automatic entry, then every point size from the
         * minimum up to 70, then steps of 10.
         */
        class FontSizeSettings extends LinearLayout
        {
            /**
             * Default minimum, used unless the refinement limit applies.
             */
            final int MIN_SIZE = 6;
            final int MAX_SIZE = 999;
            /**
             * The last size listed one point at a time. Past it the list advances in steps of 10,
             * and it also caps the drop-down preview text size.
             */
            final int BIGGEST_VISIBLE_SIZE = 70;
            Spinner mSpinner;
            boolean mIgnoreSelection = true;

            public FontSizeSettings(Context context)
            {
                super(context);
                setOrientation(LinearLayout.HORIZONTAL);
                mSpinner = new Spinner(new ContextThemeWrapper(context, android.R.style.Theme_Holo));
                addView(mSpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(40)));
                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        if (mIgnoreSelection)
                        {
                            return;
                        }
                        if (mSelectedArea == null)
                        {
                            return;
                        }
                        int textSize = getTextSizeAt(position);
                        setTextSize(textSize);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {

                    }
                });

                mSpinner.setAdapter(new SpinnerAdapter()
                {

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        // Position 0 always gets a new view and never a recycled one.
                        TextView textView = getBaseView(position, position == 0 ? null : convertView, parent);
                        // The automatic entry is previewed at 17, and other entries at their own
                        // size capped at 70. Example: the 100 entry is drawn at 70.
                        if (getTextSizeAt(position) == -1)
                        {
                            textView.setTextSize(17);
                        }
                        else
                        {
                            textView.setTextSize(Math.min(BIGGEST_VISIBLE_SIZE, getTextSizeAt(position)));
                        }
                        textView.setGravity(Gravity.CENTER);
                        textView.setMinimumWidth(UIProperties.dipToPix(128));
                        textView.setMaxWidth(UIProperties.dipToPix(128));
                        textView.setMinHeight(UIProperties.dipToPix(24));
                        return textView;
                    }

                    @Override
                    public void registerDataSetObserver(DataSetObserver observer)
                    {
                    }

                    @Override
                    public void unregisterDataSetObserver(DataSetObserver observer)
                    {

                    }

                    @Override
                    public int getCount()
                    {
                        // The index of the largest size plus 2. Example with minimum 6: 6 to 70
                        // fill positions 1 to 65, getIndexOfSize(999) is (999-70)/10 + 65 = 157,
                        // so the count is 159.
                        return getIndexOfSize(MAX_SIZE) + 2;
                    }

                    @Override
                    public Object getItem(int position)
                    {
                        // Values come from getTextSizeAt, not from getItem.
                        return null;
                    }

                    @Override
                    public long getItemId(int position)
                    {
                        return position;
                    }

                    @Override
                    public boolean hasStableIds()
                    {
                        return true;
                    }

                    TextView getBaseView(int position, View convertView, ViewGroup parent)
                    {
                        TextView textView = convertView != null ? (TextView) convertView : new TextView(context);
                        if (getTextSizeAt(position) == -1)
                        {
                            textView.setText(getResources().getString(R.string.pb_text_size_automatic));
                        }
                        else
                        {
                            textView.setText("" + getTextSizeAt(position));
                        }
                        textView.setTextColor(Color.WHITE);
                        textView.setGravity(Gravity.CENTER);
                        return textView;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        // The closed spinner shows a size icon for the automatic entry and the
                        // number at text size 20 for any other entry.
                        if (position <= 0)
                        {
                            AppCompatImageView imageView = new AppCompatImageView(context);
                            imageView.setImageResource(R.drawable.baseline_format_size_white_24);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(24)));
                            return imageView;
                        }
                        TextView textView = getBaseView(position, convertView, parent);
                        textView.setTextSize(20);
                        textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        return textView;
                    }

                    @Override
                    public int getItemViewType(int position)
                    {
                        return position == 0 ? 1 : 0;
                    }

                    @Override
                    public int getViewTypeCount()
                    {
                        return 1;
                    }

                    @Override
                    public boolean isEmpty()
                    {
                        return false;
                    }
                });
                mIgnoreSelection = false;
            }

            /*
             * Returns the text size (in points) from the specific index.
             */
            protected int getTextSizeAt(int index)
            {
                // Index 0 maps to -1, the marker for automatic size. Example with minimum 6: min
                // is 5 and max is 65, so index 1 gives 6, index 65 gives 70, index 66 gives 80 and
                // index 70 gives 120.
                if (index == 0)
                {
                    return -1;
                }

                int min = getMinSize() - 1;
                int max = BIGGEST_VISIBLE_SIZE - min;

                // max is the index that holds BIGGEST_VISIBLE_SIZE, so every index past it adds 10
                // points.
                if (index > max)
                {
                    int beyondMax = index - max;
                    return BIGGEST_VISIBLE_SIZE + (beyondMax * 10);
                }
                return min + index;
            }

            /**
             * Returns the resource minimum for refined areas when the font-test flag is off, and 6
             * otherwise. The list start moves with it, so the same index can map to different
             * sizes for refined and unrefined areas.
             */
            protected int getMinSize()
            {
                if (mSelectedArea != null && mSelectedArea.willBeRefined() && !mAllFontsEnabled)
                {
                    return getResources().getInteger(R.integer.refinement_min_size);
                }
                return MIN_SIZE;
            }

            /*
             * Returns the index of the specific text size (in points)
             */
            protected int getIndexOfSize(int size)
            {
                // The inverse of getTextSizeAt. Sizes above 70 round down to the step of 10 below
                // them: 85 gives (85-70)/10 + 65 = 66, the 80 entry. Sizes below the minimum clamp
                // to 0.
                if (size == -1)
                {
                    return 0;
                }

                int min = getMinSize() - 1;

                // The recursion runs once at most, since 70 itself takes the plain branch.
                if (size > BIGGEST_VISIBLE_SIZE)
                {
                    return ((size - BIGGEST_VISIBLE_SIZE) / 10) + getIndexOfSize(BIGGEST_VISIBLE_SIZE);
                }
                return Math.max(size - min, 0);
            }

            /**
             * -1 turns on automatic sizing for the area and leaves the stored size alone. Any
             * other value turns automatic sizing off first, then sets the size in points through
             * the session.
             */
            void setTextSize(int textSize)
            {
                if (textSize == -1)
                {
                    mSelectedArea.setAutomaticallyManagedTextSize(true);
                }
                else
                {
                    mSelectedArea.setAutomaticallyManagedTextSize(false);
                    mHtmlEditor.setTextSize(textSize, Unit.POINT);
                }
                updateHtmlArea(HistoryAction.FONT_CHANGED);
            }

            /**
             * Selects position 0 for automatic sizing, otherwise the index of the current point
             * size. mSelectedArea is read without its own check; onShow and onHide set and clear
             * it together with mHtmlEditor.
             */
            @Override
            public void invalidate()
            {
                if (mHtmlEditor == null)
                {
                    return;
                }

                mIgnoreSelection = true;
                // Automatic sizing takes priority over any explicit size stored in the text.
                if (mSelectedArea.isAutomaticallyManagedTextSize())
                {
                    mSpinner.setSelection(0);
                }
                else
                {
                    // The cast truncates fractional sizes. Example with minimum 6: 11.7 becomes
                    // 11, which is index 11-5 = 6.
                    int currentTextSize = (int) mHtmlEditor.getTextSize(Unit.POINT);
                    int index = getIndexOfSize(currentTextSize);
                    mSpinner.setSelection(index);
                }
                mIgnoreSelection = false;
                super.invalidate();
            }
        }

        /**
         * Swatch button for the text colour. A tap opens a picker dialog; OK adds the chosen
         * colour to the recent list and applies it to the selection.
         */
        class TextColorSettings extends RelativeLayout
        {
            ColorPickView mButton;

            public TextColorSettings(Context context)
            {
                super(context);
                mButton = new ColorPickView(context);
                addView(mButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (mSelectedArea == null)
                        {
                            return;
                        }

                        // Show Dialog with color picker
                        ViewColorPicker picker = new ViewColorPicker(getContext(), mEditor.getRecentColorController(), mHtmlEditor.getFirstColor(), Color.BLACK, false);
                        // The dialog's height is capped at 500dp and its own scroll view is turned
                        // off, so the picker lays itself out inside that space.
                        Dlg.buildContent(getContext())//
                                .setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxHeight(UIProperties.dipToPix(500)))//
                                .setTitle(R.string.dlg_edit_font_color)//
                                .addButtonCancel((dialog) -> dialog.dismiss_2())//
                                .addButtonOk((dialog) -> {
                                    // The colour is read when OK is pressed, so only the final
                                    // choice is stored and applied.
                                    int color = picker.getCurrentColor();
                                    mEditor.getRecentColorController().addColor(color);
                                    setColor(color);
                                    dialog.dismiss_2();
                                })
                                .setContent(picker)//
                                .disableScrollView()//
                                .create()//
                                .show_2();
                    }
                });
            }

            /**
             * Writes the colour through the session and records COLOR_CHANGED, so the snapshot on
             * hide carries a colour action.
             */
            void setColor(int color)
            {
                mHtmlEditor.setColor(color);
                updateHtmlArea(HistoryAction.COLOR_CHANGED);
            }

            /**
             * Shows the first colour of the selection in the swatch and sets the control's
             * visibility from the refinement type. It returns early, without super.invalidate,
             * when there is no session or no colours.
             */
            @Override
            public void invalidate()
            {
                if (mHtmlEditor == null)
                {
                    return;
                }
                List<Integer> colors = mHtmlEditor.getColors();
                if (colors.isEmpty())
                {
                    return;
                }

                mButton.setColor(colors.get(0));

                // Show the text color only without refinement or with digital embossing.
                RefinementType refinementType = RefinementType.NONE;
                // The refinement type is looked up only when the area will be refined; otherwise
                // it stays NONE, which keeps the control visible.
                if (mSelectedArea.willBeRefined())
                {
                    refinementType = UtilProject.getRefinementType(mSelectedArea.getArea().getParentDocument());
                }
                switch (refinementType)
                {
                    case NONE:
                    case DIGITAL_EMBOSSING:
                        setVisibility(View.VISIBLE);
                        break;
                    default:
                        // INVISIBLE keeps the control's space in the row, so the background swatch
                        // next to it does not shift.
                        setVisibility(View.INVISIBLE);
                }

                super.invalidate();
            }

            /**
             * Text view that draws a bold letter in the chosen colour, centred over a tiled
             * checkerboard background, with a 2-pixel white outline.
             */
            class ColorPickView extends AppCompatTextView
            {

                Paint outlinePaint;

                public ColorPickView(Context context)
                {
                    super(context);
                    outlinePaint = new Paint();
                    outlinePaint.setColor(Color.WHITE);
                    outlinePaint.setStyle(Paint.Style.STROKE);
                    outlinePaint.setStrokeWidth(2);
                    BitmapDrawable shaderFillDrawable = new BitmapDrawable(BitmapFactoryCompat.decodeResource(getContext(), R.drawable.checkerboard_tile_small));
                    shaderFillDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    setBackgroundDrawable(shaderFillDrawable);
                    setGravity(14);
                    setText("A");
                    setTextSize(UIProperties.dipToPix(24));
                    getPaint().setFakeBoldText(true);
                }

                void setColor(int color)
                {
                    this.color = color;
                }

                /**
                 * Opaque black until invalidate passes in the selection's colour.
                 */
                int color = 0xff000000;

                /**
                 * Does not call super.onDraw; it draws the letter and the outline itself, so the
                 * glyph's ink box is centred in the clip bounds.
                 */
                @Override
                protected void onDraw(Canvas canvas)
                {
                    setTextColor(color);
                    Rect b = canvas.getClipBounds();
                    Rect bounds = new Rect();
                    getPaint().setColor(color);
                    getPaint().getTextBounds("A", 0, 1, bounds);
                    // Subtracting bounds.left and bounds.bottom removes the glyph's offset from
                    // its origin. Example: bounds from top -30 to bottom 0 with centerY 40 give a
                    // baseline at 55, so the ink spans 25 to 55 and is centred on 40.
                    canvas.drawText("A", b.centerX() - bounds.left - bounds.width() / 2, b.centerY() - bounds.bottom + bounds.height() / 2, getPaint());
                    canvas.drawRect(b.left, b.top, b.right, b.bottom, outlinePaint);
                }

            }

        }

        /**
         * Swatch for the area's background colour, with a fill icon tinted for contrast. A tap
         * opens a colour table of preset backgrounds with OK, "no background" and recent colours.
         */
        class BackgroundColorPickView extends AppCompatImageView
        {

            Paint outlinePaint;
            Bitmap originalIcon;
            int bgColor = Color.TRANSPARENT;
            /**
             * The area last synced. Comparing against it forces a refresh when another area is
             * selected, even if the two colours are equal.
             */
            Object oldArea;

            public BackgroundColorPickView(Context context)
            {
                super(context);
                outlinePaint = new Paint();
                outlinePaint.setColor(Color.WHITE);
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setStrokeWidth(2);
                originalIcon = BitmapFactoryCompat.decodeResource(context, R.drawable.ic_format_color_fill_white_48dp);

                setScaleType(ImageView.ScaleType.FIT_CENTER);

                // The preset list is fetched once, when the view is built, and passed to every
                // colour table opened later.
                List bgColors = mEditor.getController().getCEWE().getModule(CWMResources.class).getFactory().getBackgroundProvider().getMultiColorBackgrounds();

                setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (mSelectedArea == null)
                        {
                            return;
                        }

                        ViewColorTable colorTable = new ViewColorTable(mEditor.getController(), bgColor, bgColors, mEditor.getRecentBackgroundColorController());

                        Dlg.buildContent(mEditor.getContext())
                                .setContent(colorTable)
                                .disableScrollView()
                                .setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidthHeight(UIProperties.dipToPix(600), UIProperties.dipToPix(600)))
                                .setTitle(R.string.pb_choose_color)
                                .addButton(TextRes.from(R.string.no_background), new de.brilaro.android.core.ui.dialogs.OnClickListener()
                                {
                                    @Override
                                    public void onClick(Dialog dialog)
                                    {
                                        // Transparent stands for no background; invalidate then
                                        // shows the checkerboard.
                                        setBgColor(Color.TRANSPARENT); // reset the color
                                        dialog.dismiss_2();
                                    }
                                })
                                .addButtonOk((dialog) ->
                                {
                                    // The chosen colour is added to both recent lists, the general
                                    // one and the background one.
                                    CWColor color = colorTable.getColor();
                                    setBgColor(color.getColor());
                                    mEditor.getRecentColorController().addColor(color.getColor());
                                    mEditor.getRecentBackgroundColorController().addColor(color.getColor());
                                    dialog.dismiss_2();
                                })
                                .create()//
                                .show_2();
                    }
                });

            }

            /**
             * Writes straight to the area rather than through the session. updateHtmlArea then
             * invalidates the tree, which reaches this view's invalidate and picks up the new
             * colour.
             */
            public void setBgColor(int bgColor)
            {
                mSelectedArea.setBackgroundColor(bgColor);
                updateHtmlArea(HistoryAction.COLOR_CHANGED);
            }

            /**
             * Picks a black or a white icon from the brightness of bgColor: the sum of squared
             * channels divided by 65536. Example: white gives 3*65025/65536, about 2.98, above
             * 1.5, so a black icon. Mid grey at 128 gives 0.75, so a white icon.
             */
            protected void setIcon()
            {
                float x = 0.0f;

                float clrSum = (float) Color.red(bgColor) * Color.red(bgColor) + Color.green(bgColor) * Color.green(bgColor) + Color.blue(bgColor) * Color.blue(bgColor);

                // Dark icon on bright backgrounds, white icon otherwise:
                if (clrSum / 65536.0f > 1.5)
                {
                    x = 0.0f;
                }
                else
                {
                    x = 1.0f;
                }
                // A fully transparent colour always gets the black icon, whatever its channels
                // hold.
                if (Color.alpha(bgColor) == 0)
                {
                    x = 0.0f;
                }
                Bitmap dest = Bitmap.createBitmap(originalIcon.getWidth(), originalIcon.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(dest);
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(new float[]
                        {
                                x, 0, 0, 0, 0,
                                0, x, 0, 0, 0,
                                0, 0, x, 0, 0,
                                0, 0, 0, 1, 0,
                        }));

                canvas.drawBitmap(originalIcon, 0, 0, paint);
                setImageBitmap(dest);
            }

            /**
             * Rebuilds the background and icon only when the colour or the area has changed since
             * the last sync. Clearing oldArea while there is no session makes the next show
             * refresh even for the same area.
             */
            @Override
            public void invalidate()
            {
                if (mHtmlEditor == null || mSelectedArea == null)
                {
                    oldArea = null;
                    return;
                }

                int color = mSelectedArea.getBackgroundColor();
                // bgColor doubles as the last shown colour and as the starting colour of the next
                // dialog.
                if (color != bgColor || oldArea != mSelectedArea)
                {
                    oldArea = mSelectedArea;
                    bgColor = color;
                    // Any visible alpha gives a plain fill. Zero alpha shows the checkerboard
                    // tile, so no background is visible as such.
                    if (Color.alpha(color) > 0)
                    {
                        setBackgroundColor(bgColor);
                    }
                    else
                    {
                        BitmapDrawable shaderFillDrawable = new BitmapDrawable(BitmapFactoryCompat.decodeResource(getContext(), R.drawable.checkerboard_tile_small));
                        shaderFillDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        setBackgroundDrawable(shaderFillDrawable);
                    }

                    setIcon();
                }
            }

            /**
             * The outline is drawn after the image, so the border sits on top of the icon and
             * background.
             */
            @Override
            protected void onDraw(Canvas canvas)
            {
                super.onDraw(canvas);
                Rect b = canvas.getClipBounds();
                canvas.drawRect(b.left, b.top, b.right, b.bottom, outlinePaint);
            }
        }

    }

}
