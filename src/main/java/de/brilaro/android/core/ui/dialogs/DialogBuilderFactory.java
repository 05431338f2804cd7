/*
 * Process-wide factory that creates dialog builders from configurable implementation classes, each
 * starting out as a standard one. Every newDialogBuilder method instantiates its class
 * reflectively through a no-argument constructor, passes the Context on only if the instance
 * implements ContextContainer, and rethrows any failure unchecked. The static helpers all go
 * through the single shared instance, so a class swapped in by a setter applies to every later
 * helper call. Each helper builds a ready-made dialog and shows it in one step.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderError;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderProgress;

import java.util.concurrent.Future;

public class DialogBuilderFactory {
    /**
     * Which implementation each builder kind yields; the field is read again at every creation, so
     * a setter change affects only builders made afterwards.
     */
    private Class<? extends DialogBuilderMessage> mDialogBuilderMessage = DefaultDialogBuilderMessage.class;
    private Class<? extends DialogBuilderError> mDialogBuilderError = DefaultDialogBuilderError.class;
    private Class<? extends DialogBuilderProgress> mDialogBuilderProgress = DefaultDialogBuilderProgress.class;
    private Class<? extends DialogBuilderContent> mDialogBuilderContent = DefaultDialogBuilderContent.class;

    /**
     * Private so that sInstance stays the only factory and its class settings are shared by all
     * callers.
     */
    private DialogBuilderFactory() {
    }

    public DialogBuilderContent newDialogBuilderContent(Context context) {
        try {
            // Needs an accessible no-argument constructor; a missing or non-public one, or an
            // abstract class, fails here and ends up in the catch below.
            DialogBuilderContent content = mDialogBuilderContent.newInstance();
            if (content instanceof ContextContainer) {
                ((ContextContainer) content).onCreate(context);
            }
            return content;
        } catch (Exception e) {
            // Reflection failures and exceptions thrown by the constructor or onCreate all surface
            // as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderMessage newDialogBuilderMessage(Context context) {
        try {
            DialogBuilderMessage dialog = mDialogBuilderMessage.newInstance();
            if (dialog instanceof ContextContainer) {
                ((ContextContainer) dialog).onCreate(context);
            }
            return dialog;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderError newDialogBuilderError(Context context) {
        try {
            DialogBuilderError dialog = mDialogBuilderError.newInstance();
            if (dialog instanceof ContextContainer) {
                ((ContextContainer) dialog).onCreate(context);
            }
            return dialog;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderProgress newDialogBuilderProgress(Context context) {
        try {
            DialogBuilderProgress dialog = mDialogBuilderProgress.newInstance();
            if (dialog instanceof ContextContainer) {
                ((ContextContainer) dialog).onCreate(context);
            }
            return dialog;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setDialogBuilderMessage(Class<? extends DialogBuilderMessage> dialogClazz) {
        mDialogBuilderMessage = dialogClazz;
    }

    public void setDialogBuilderError(Class<? extends DialogBuilderError> dialogClazz) {
        mDialogBuilderError = dialogClazz;
    }

    public void setDialogBuilderProgress(Class<? extends DialogBuilderProgress> dialogClazz) {
        mDialogBuilderProgress = dialogClazz;
    }

    public void setDialogBuilderArray(Class<? extends Object> default_dialog_array) {
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private final static DialogBuilderFactory sInstance = new DialogBuilderFactory();

    public static DialogBuilderFactory getInstance() {
        return sInstance;
    }

    // Helpers
    public static Dialog showMessageDialog(Context context, TextRes textTitle, TextRes textMessage) {
        // Uses whichever message builder class is configured at call time; show_2 returns the
        // dialog, which is passed straight back.
        return getInstance().newDialogBuilderMessage(context)
                .createMessageDialog(textTitle, textMessage)
                .show_2();
    }

    /**
     * @deprecated use {@link #showNoYesDialog}
     */
    @Deprecated
    public static Dialog showYesNoDialog(Context context, TextRes textTitle, TextRes textMessage,
                                         OnClickListener yesClickListener, OnClickListener noClickListener) {
        // Swaps its two listeners: its last argument is forwarded as showNoYesDialog's first
        // listener, and its first listener as the last.
        return showNoYesDialog(context, textTitle, textMessage, noClickListener, yesClickListener);
    }

    /**
     * The no handler comes before the yes handler, as in the name and in createNoYesDialog().
     */
    public static Dialog showNoYesDialog(Context context, TextRes textTitle, TextRes textMessage,
                                         OnClickListener yesClickListener, OnClickListener noClickListener) {
        // Listeners go to createNoYesDialog in the order they arrive, so which button each one
        // drives is decided by the builder implementation.
        return getInstance().newDialogBuilderMessage(context)
                .createNoYesDialog(textTitle, textMessage, yesClickListener, noClickListener)
                .show_2();
    }

    public static DialogProgress showProgressDialog(Context context, TextRes title, TextRes message,
                                                    Future<?> future) {

        DialogProgress p =
                getInstance().newDialogBuilderProgress(context).createProgressDialog(title, message, future);
        // Shown with show() instead of show_2(), and the typed DialogProgress is returned rather
        // than the plain Dialog the other helpers give back.
        p.show();
        return p;
    }

}
