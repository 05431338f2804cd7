/*
 * Substitutes resource entry names for translated strings, so a running UI shows which resource
 * each text comes from. ResourcesWrapperShowIds loads the same resources under English, German,
 * French and Russian locales. For each string lookup it returns the shared value when all four
 * agree. Otherwise it returns the entry name or, for formatted lookups, the formatted base text
 * followed by the name in guillemets. wrapLayoutInflaterShowIds covers texts read from layout XML:
 * its factory leaves view creation to the inflater and, 100 ms later, swaps the base-locale text
 * or hint of the view for the wrapper's value.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.resourceDelegates.ResourcesWrapper;

import java.util.Locale;

import std.Function;
import std.services.Services;

public class UtilShowIds {


    /**
     * Wraps base and keeps four extra Resources built from the current configuration, one per
     * probed locale, so constructing it creates four configuration contexts.
     */
    public static class ResourcesWrapperShowIds extends ResourcesWrapper {

        Resources resEN, resDE, resFR, resRU;

        /**
         * Copies the wrapper's configuration so that only the locale differs, then returns the
         * Resources of a context created for it; the wrapper's own configuration stays unchanged.
         */
        Resources getLocaleResources(Context context, Locale locale) {
            Configuration conf = new Configuration(getConfiguration()); // copy
            // overriding
            // locale
            conf.setLocale(locale);
            Context localizedContext = context.createConfigurationContext(conf);

            return localizedContext.getResources();
        }

        public ResourcesWrapperShowIds(Context context, Resources base) {
            super(base);
            resEN = getLocaleResources(context, Locale.ENGLISH);
            resDE = getLocaleResources(context, Locale.GERMAN);
            resFR = getLocaleResources(context, Locale.FRENCH);
            resRU = getLocaleResources(context, new Locale("ru"));
        }

        <T> T getNonTranslateValueOrDefault(Function<T, Resources> func, T default_) {
            // Returns the English value when German, French and Russian give an equal value,
            // otherwise default_. For example, a label that is "OK" in all four yields "OK", while
            // one that differs in German yields default_. func must not return null for English,
            // since equals is called on it.
            T t = func.apply(resEN);
            if (t.equals(func.apply(resDE)) && t.equals(func.apply(resFR))
                    && t.equals(func.apply(resRU))) {
                return t;
            } else {
                return default_;
            }
        }

        @Override
        public String getString(int id) throws Resources.NotFoundException {
            // The entry name is fetched first, so an unknown id throws NotFoundException before
            // any locale is probed.
            String name = getResourceEntryName(id);
            return getNonTranslateValueOrDefault(resources -> resources.getString(id), name);
        }

        @Override
        public String getString(int id, Object... formatArgs) throws Resources.NotFoundException {
            // The fallback keeps the formatted base text readable and appends the entry name, e.g.
            // "3 items »items_count«".
            String s = super.getString(id, formatArgs) + String.format(" »%s«", getResourceEntryName(id));
            return getNonTranslateValueOrDefault(resources -> resources.getString(id, formatArgs), s);
        }

        @Override
        public String getQuantityString(int id, int quantity, Object... formatArgs)
                throws Resources.NotFoundException {
            String s = super.getQuantityString(id, quantity, formatArgs) + String.format(" »%s«", getResourceEntryName(id));
            return getNonTranslateValueOrDefault(resources -> resources.getQuantityString(id, quantity, formatArgs), s);
        }

        @Override
        public String getQuantityString(int id, int quantity) throws Resources.NotFoundException {
            String name = getResourceEntryName(id);
            return getNonTranslateValueOrDefault(resources -> resources.getQuantityString(id, quantity), name);
        }

        @Override
        public CharSequence getText(int id) throws Resources.NotFoundException {
            String name = getResourceEntryName(id);
            return getNonTranslateValueOrDefault(resources -> resources.getText(id), name);
        }

        @Override
        public CharSequence getText(int id, CharSequence def) {
            // A missing resource returns def here, before getResourceEntryName is reached, which
            // would throw for it.
            if (super.getText(id, null) == null) {
                return def;
            }
            String name = getResourceEntryName(id);
            return getNonTranslateValueOrDefault(resources -> resources.getText(id, def), name);
        }

        @Override
        public CharSequence getQuantityText(int id, int quantity)
                throws Resources.NotFoundException {
            String name = getResourceEntryName(id);
            return getNonTranslateValueOrDefault(resources -> resources.getQuantityText(id, quantity), name);
        }

        /**
         * Gives the value written into views: the untranslated text or the entry name. The empty
         * default means toString never meets null.
         */
        String getInternalString(int resId) {
            String name = getResourceEntryName(resId);
            return getNonTranslateValueOrDefault(resources -> resources.getText(resId, "").toString(), name);
        }
        /**
         * The base-locale string that inflation has already put into the view, used as the search
         * text for the replacement.
         */
        String getBaseInternalString(int resId){
            return super.getString(resId);
        }

    }

    /**
     * Returns null when there is no inflater or it has no Factory2, so callers must handle a null
     * result. A wrapper already on the context is reused instead of building the four locale
     * Resources again.
     */
    public static LayoutInflater wrapLayoutInflaterShowIds(Context context, LayoutInflater inflater) {
        if (inflater == null || inflater.getFactory2() == null)
            return null;

        ResourcesWrapperShowIds resources = context.getResources() instanceof ResourcesWrapperShowIds ? (ResourcesWrapperShowIds) context.getResources()
                : new ResourcesWrapperShowIds(context, context.getResources());

        // The factory is set on a clone bound to context, so the inflater passed in is not
        // modified.
        inflater = inflater.cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            void updateText(View parent,
                            AttributeSet attrs,
                            String namespace,
                            String textAtrr,
                            Services.Procedure3<View, String, String> setText) {
                // Acts only when the attribute references a resource and the view has an
                // android:id, because the view is looked up again by that id later.
                int resId = attrs.getAttributeResourceValue(namespace, textAtrr, 0);
                int idValue = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);
                if (resId != 0 && idValue != 0) {
                    String baseString = resources.getBaseInternalString(resId);
                    String internalString = resources.getInternalString(resId);
                    // Empty base strings are skipped. The 100 ms delay lets inflation finish
                    // before findViewById runs, and a view not found by then is left unchanged.
                    if (baseString.length() > 0)
                        main.runDelayed(100L, () -> {
                            // Without a parent, the view is searched from
                            // UtilContextKt.findActivity(context).
                            View view = parent != null ? parent.findViewById(idValue) : UtilContextKt.findActivity(context).findViewById(idValue);
                            if (view != null) {
                                setText.apply(view, baseString, internalString);
                            }
                        });
                }

            }

            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // The lambda's second argument is the base-locale string and the third its
                // replacement. Only that substring of the current text is replaced, so any other
                // text in the view is kept.
                updateText(parent, attrs, "http://schemas.android.com/apk/res/android", "text", (View view, String id, String replacedString) -> {
                    if (view instanceof TextView) {
                        TextView textView = ((TextView) view);
                        textView.setText(textView.getText().toString().replace(id, replacedString));
                    }
                });
                // Hints are rewritten only on TextInputLayout; other views with a hint attribute
                // are left as they are.
                updateText(parent, attrs, "http://schemas.android.com/apk/res/android", "hint", (View view, String id, String replacedString) -> {
                    if (view instanceof TextInputLayout) {
                        TextInputLayout textInputLayout = (TextInputLayout) view;
                        textInputLayout.setHint(textInputLayout.getHint().toString().replace(id, replacedString));
                    }
                });
                // Returning null lets the inflater create the view itself; this factory only
                // schedules text updates.
                return null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return null;
            }
        });
        return inflater;
    }

}
