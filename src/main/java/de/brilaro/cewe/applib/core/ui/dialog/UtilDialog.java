package de.brilaro.cewe.applib.core.ui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.ImageViewCompat;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.error.ErrorBroadcast;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.ViewPercentContentHor;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.core.utils.UtilGlossMat;
import de.brilaro.cewe.project.DTPhotoPaperType;
import de.brilaro.cewe.project.DTPhotoPaperType.PhotoPaperType;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.dsError.UtilDSError;

import std.RefObject;

/**
 * Utility to create Dialogs
 */
public class UtilDialog {

    /**
     * Builds an always fullscreen dialog whose content is limited in width by a {@link ViewPercentContentHor}, so the
     * content does not get too wide.
     */
    public static FullscreenDialogBuilder createFullscreenWrapped(final Context ctx, final View alreadyWrappedView,
								  final String title, float percentage) {

		final ViewPercentContentHor.ContentParams params =
				new ViewPercentContentHor.ContentParams();
		// The percentage limits the content width in landscape only.
		params.widthPercentLandscape = percentage;

		final FullscreenDialogBuilder builder = FullscreenDialogBuilder.buildAlwaysFullscreenDialog(ctx, title,
				new ViewPercentContentHor(ctx,
				alreadyWrappedView, params), 0, null);

		builder.setNoPaddings();
        builder.setFullScreenModeToWrapContent(false);
        builder.setCancelable(true);

        return builder;
    }

    // TODO: shouldn't be in this class
    public static FullscreenDialogBuilder createOptionalFullscreenWrapped(final Context ctx, final View
			alreadyWrappedView,
														  final String title, float percentage,
														  DialogBuilderContent.SizeSpec sizeSpec) {
        // Tablets get the optional-fullscreen variant, which uses sizeSpec and ignores percentage.
        // Other devices use the always-fullscreen wrapped variant, which ignores sizeSpec.
        if (UIProperties.IsScreenTablet()) {
            final FullscreenDialogBuilder builder = FullscreenDialogBuilder.buildOptionalFullscreenDialog(ctx, title,
                    alreadyWrappedView, 119, sizeSpec);
            builder.setNoPaddings();
            builder.setCancelable(true);

            return builder;
        }
        return createFullscreenWrapped(ctx, alreadyWrappedView, title, percentage);
	}

	/**
	 * This is a fullscreen dialog builder which uses no paddings and brings everything into a fullscreen to do all the work. You need to take care about the
	 * insets!
	 */
	public static FullscreenDialogBuilder createFullscreen(final Context ctx, final View content, final String title) {
		// The scroll view is disabled, so the content must handle its own scrolling as well as the
		// insets.
		final FullscreenDialogBuilder builder = FullscreenDialogBuilder.buildAlwaysFullscreenDialog(ctx, title, content, 0, null);

        builder.setNoPaddings();
        builder.disableScrollview();
        builder.setFullScreenModeToWrapContent(false);
        builder.setCancelable(true);

        return builder;
    }

    @SuppressWarnings("deprecation")
	public static View createDialogActionButton(final Context ctx,
			final Drawable drawable, final Runnable r) {
		// The button height follows the theme's action bar size, with 56dp as the fallback.
		final TypedArray styledAttributes = ctx
				.obtainStyledAttributes(de.brilaro.android.core.R.styleable.AppCompatTheme);
		int actionBarSize = styledAttributes.getDimensionPixelSize(
				de.brilaro.android.core.R.styleable.AppCompatTheme_actionBarSize,
				UIProperties.dipToPix(56));
		styledAttributes.recycle();

		final ImageButton btn = new AppCompatImageButton(ctx);
		btn.setBackgroundColor(Color.TRANSPARENT);

		btn.setImageDrawable(drawable);
		ImageViewCompat.setImageTintList(btn, ctx.getResources().getColorStateList(R.color.actionbar_icon_color));

		// center the icon vertically within the action bar height
		int vpadding = (actionBarSize - drawable.getIntrinsicHeight()) / 2;
		btn.setPadding(UIProperties.GetPadding(), vpadding,
				UIProperties.GetMargin(), vpadding);
		btn.setOnClickListener((v) -> Runnables.runIfNotNull(r));

		FrameLayout frame = new FrameLayout(ctx);

		final FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// The button sits at the right edge and is centred vertically in the wrapping frame.
		lps.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		frame.addView(btn, lps);
		return frame;
    }

    /**
     * Shows a message dialog, but only when the app runs in development mode.
     */
    public static void showMessageOnDevelopmentMode(final Context ctx, final String devMessage) {
        // Outside development mode nothing is shown. Inside it, the dialog is shown on the main
        // thread.
        AbsApplicationCewe.onDevelopmentMode(ctx, () -> main.runNow(() -> Dlg.showMessage(ctx, devMessage)));
    }

    /**
     * This will show a dialog which asks user what to do about non-matching glos/mat paper. User can change gloss setting
     * By the way user is asked NOT to change photo selection (is not an option).
     *
     * @param onChangeGloss - Runnable that changes the gloss setting of the whole photo selection.
     * @param infoMessage   - optional message to display (these might not fit into the regualar dialogs because they are
     *                      decent only in a context where actual photos are available.
     */
    public static void showMatUnsupportedDialog(Context context, Runnable onChangeGloss, String infoMessage) {
        // A null matt runnable means only the gloss button is offered.
        showGlossyOrMatDialog(context, onChangeGloss, null, infoMessage);
    }

    public static void showMatUnsupportedDialog(Context context, Runnable onChangeGloss, String infoMessage, PhotoPaperType paperType) {
        showGlossyOrMatDialog(context, onChangeGloss, null, infoMessage, paperType);
    }

    /**
     * @param onChangeGloss  - Runnable that changes the gloss setting, must not be null
     * @param onChangeMatt   - may be null, then only the gloss option is shown
     * @param infoMessage    - optional message to display (these might not fit into the regualar dialogs because they are
     *                       decent only in a context where actual photos are available.
     * @param currentPapType - the currently active photo paper type
     */
    public static void showGlossyOrMatDialog(Context context, Runnable onChangeGloss, Runnable onChangeMatt,
											 String infoMessage, PhotoPaperType currentPapType) {

        // Building and showing the dialog always happens on the main thread, whichever thread
        // calls.
        main.runNow(() -> {
            DialogBuilderMessage builder = Dlg.buildMessage(context);

            if (infoMessage != null) {
                builder.setMessage(infoMessage);
            } else {
                builder.setMessage(R.string.dialog_non_gloss_conform);
            }

            // The holder is needed because the button listeners are created before the dialog
            // exists. It is filled before show_2, so get() is set by the time a button is clicked.
            final RefObject<Dialog> dlg = new RefObject<>();
            // The cart's paper type is read once, when the dialog is built, not when a button is
            // clicked.
            final PhotoPaperType papTypeOfCart = UtilGlossMat.getGlossSettingOfCart(context);

            // the matt option comes first when matt is the current paper type
            if (PhotoPaperType.MATT.equals(currentPapType) && onChangeMatt != null) {
                builder.addButton(
                        context.getResources().getString(R.string.dialog_option_change_gloss,
                                context.getResources().getString(R.string.mat)),
                        new OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dlg.get().dismiss_2();
                                onChangeMatt.run();
                                // "prints.cart" is published only when the chosen paper type
                                // equals the cart's current type.
                                if(PhotoPaperType.MATT.equals(papTypeOfCart) ) {

                                    MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError("prints.cart");
                                }
                            }
                        });
            }
            builder.addButton(
                    context.getResources().getString(R.string.dialog_option_change_gloss,
                            context.getResources().getString(R.string.gloss)),
                    new OnClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            dlg.get().dismiss_2();
                            onChangeGloss.run();
                            if(PhotoPaperType.GLOSSY.equals(papTypeOfCart)) {

                                MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError("prints.cart");
                            }
                        }
                    });

			if(!PhotoPaperType.MATT.equals(currentPapType) && onChangeMatt != null) {

				builder.addButton(
						context.getResources().getString(R.string.dialog_option_change_gloss,
								context.getResources().getString(R.string.mat)),
						new OnClickListener() {
							@Override
							public void onClick(Dialog dialog) {
								dlg.get().dismiss_2();
								onChangeMatt.run();
								if(PhotoPaperType.MATT.equals(papTypeOfCart) ) {

									MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError("prints.cart");
                                }
                            }
                        });
            }

            dlg.set(builder.create());
            dlg.get().setOnDismissListener(new Dialog.ListenerOnDismiss() {
                @Override
                public void onDismiss(Dialog d, boolean hideByOK) {
                    // Each button dismisses through dismiss_2 before running its callback.
                    // "prints.cancel" is published only when this flag is true.
                    if (hideByOK) {
                        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError("prints.cancel");
                    }
                }
            });
            dlg.get().show_2();
        });
    }

    public static void showGlossyOrMatDialog(Context context, Runnable onChangeGloss, Runnable onChangeMat) {
		// GLOSSY is assumed as the current type, so the gloss button comes first.
		showGlossyOrMatDialog(context, onChangeGloss, onChangeMat, null, DTPhotoPaperType.PhotoPaperType.GLOSSY);
    }

    /**
     * @param onChangeGloss - Runnable that changes the gloss setting, must not be null
     * @param onChangeMat   - may be null, then only the gloss option is shown
     * @param infoMessage   - optional message to display (these might not fit into the regular dialogs because they are
     *                      decent only in a context where actual photos are available.
     */
	public static void showGlossyOrMatDialog(Context context, Runnable onChangeGloss, Runnable onChangeMat, String infoMessage) {
		showGlossyOrMatDialog(context, onChangeGloss, onChangeMat, infoMessage, DTPhotoPaperType.PhotoPaperType.GLOSSY);
    }

	public static void showGlossyOrMatDialog(Context context, Runnable onChangeGloss, Runnable onChangeMat, PhotoPaperType currentPapType) {
		showGlossyOrMatDialog(context, onChangeGloss, onChangeMat, null, currentPapType);
    }

	/**
	 * onSelected and onDeselected may be null. onDeselected runs only when the dismiss flag is
	 * true.
	 */
	public static void showSingleOptionDialog(final Context context, final Runnable onSelected, final String message, final String buttonTitle, final Runnable onDeselected) {


		main.runNow(() -> {
			final RefObject<Dialog> ref = new RefObject<>();

			final DialogBuilderMessage dialogBilder = Dlg.buildMessage(context);
			dialogBilder.setMessage(message);
			dialogBilder.addButton(buttonTitle, dialog -> {
				// The dialog is dismissed before the selection callback runs.
				ref.get().dismiss_2();

				if(null != onSelected) {

					onSelected.run();
				}
			});

			ref.set(dialogBilder.create());

			// The dismiss listener is attached only when there is something to run.
			if(null != onDeselected) {

				ref.get().setOnDismissListener((d, negativeButtonClicked) -> {
					if(negativeButtonClicked) {

						onDeselected.run();
					}
				});
			}

			ref.get().show_2();

		});
	}

	/**
	 * Buttons appear in the order main, then alt. All three callbacks may be null.
	 */
	public static void showDualOptionDialog(final Context context, final Runnable onSelectedMain, final Runnable onSelectedAlt, final String message, final String mainTitle, final String altTitle, final Runnable onDeselect) {

		main.runNow(() -> {

			final RefObject<Dialog> ref = new RefObject<>();

			final DialogBuilderMessage dialogBilder = Dlg.buildMessage(context);
			dialogBilder.setMessage(message);
			dialogBilder.addButton(mainTitle, dialog -> {
				ref.get().dismiss_2();

				if(null != onSelectedMain) {

					onSelectedMain.run();
				}
			});

			dialogBilder.addButton(altTitle, dialog -> {
				ref.get().dismiss_2();

				if(null != onSelectedAlt) {

					onSelectedAlt.run();
				}
			});

			ref.set(dialogBilder.create());

			if(null != onDeselect) {

				ref.get().setOnDismissListener((d, negativeButtonClicked) -> {
					if(negativeButtonClicked) {

						onDeselect.run();
					}
				});
			}

			ref.get().show_2();

		});
	}

	/**
	 * Will show a waiting dialog and handle any errors via UtilDSError
	 */
	public static void runInWaitingDialogAndHandleErrors(final Context context, final Interrupt.ExceptionalRunnable<Exception> call) {


		WaitingDialog.forRunnable(context, false, null, () -> {
			try {
				// Errors from call are handed to UtilDSError inside the waiting dialog. An
				// interrupt ends the call without any report.
				UtilDSError.handleErrorsOrInterrupt(context, call);
			} catch(InterruptedException e) {

				// cant do anything using the runnables interrupt needs to be unchecked
			}
		});
	}
}
