package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The developer console (developer mode only): switches for features under test, kept in the
 * app's preferences, and actions the product parts register in the static hooks.
 */
public class ViewManagementConsole extends LinearLayout {

	/** Runs with the controller. */
	public interface ControllerAction {
		void run(UIController controller);
	}

	/** The mobile case catalogue checks the scale of a case's product info. */
	public static final boolean ENABLE_CHECK_CASES_SCALE = false;

	static final String PREFERENCES = "management_console";
	static final String FACEDETECTOR = "facedetector";
	static final String FACECROP = "facecrop";
	static final String SAVE_MCF_IN_DOWNLOADS = "save_mcf_in_downloads";
	static final String CHANGE_PHOTOBOOK_SETTINGS = "change_photobook_settings";

	/** renders all postcard style templates (set by the app) */
	public static Runnable sRenderPostcardStyles;
	/** switches the MAIC events on or off (set by the activity) */
	public static ControllerAction sToggleMaicEvents;
	/** runs the styles test command, e.g. "styles.test white" (set by the photobook part) */
	public static Function2<UIController<?>, String, Unit> sStylesTest;

	private static SharedPreferences sPreferences;

	public ViewManagementConsole(UIController controller) {
		super(controller.getContext());
		final Context ctx = controller.getContext();
		setOrientation(VERTICAL);
		final int pad = UIProperties.GetPadding();
		setPadding(pad, pad, pad, pad);
		init(ctx);

		addSwitch(ctx, "Face detector in the editor", FACEDETECTOR);
		addSwitch(ctx, "Face crop", FACECROP);
		addSwitch(ctx, "Save project files (MCF) in Downloads", SAVE_MCF_IN_DOWNLOADS);
		addSwitch(ctx, "Change photobook settings in the editor", CHANGE_PHOTOBOOK_SETTINGS);

		if (sRenderPostcardStyles != null) {
			addAction(ctx, "Render postcard styles", () -> sRenderPostcardStyles.run());
		}
		if (sToggleMaicEvents != null) {
			addAction(ctx, "Toggle MAIC events", () -> sToggleMaicEvents.run(controller));
		}
		if (sStylesTest != null) {
			final EditText cheat = new EditText(ctx);
			cheat.setSingleLine(true);
			cheat.setText("styles.test");
			addView(cheat);
			addAction(ctx, "Run styles test", () -> sStylesTest.invoke(controller, cheat.getText().toString()));
		}
	}

	private void addSwitch(Context ctx, String title, String key) {
		final CheckBox box = new CheckBox(ctx);
		box.setText(title);
		box.setChecked(isEnabled(key));
		box.setOnCheckedChangeListener((b, checked) -> sPreferences.edit().putBoolean(key, checked).apply());
		addView(box);
	}

	private void addAction(Context ctx, String title, Runnable action) {
		final Button b = new Button(ctx);
		b.setText(title);
		b.setOnClickListener(v -> action.run());
		addView(b);
	}

	/** Shows the console in a dialog. */
	public static Dialog showAsDialog(UIController controller) {
		return Dlg.buildContent(controller.getContext())
				.setTitle(TextRes.from("Developer Settings"))
				.setContent(new ViewManagementConsole(controller))
				.addButton(R.string.button_close, Dialog::dismiss)
				.create().show();
	}

	private static synchronized void init(Context context) {
		if (sPreferences == null) {
			sPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		}
	}

	private static synchronized boolean isEnabled(String key) {
		if (sPreferences == null) {
			// the switches are read before the console was ever opened: through the app's controller
			final UIController controller = UIController.getInstance(null);
			if (controller != null) {
				init(controller.getContext());
			}
		}
		return sPreferences != null && sPreferences.getBoolean(key, false);
	}

	/** The editor detects faces in placed photos. Off until switched on in the console. */
	public static boolean facedetectorEnabled() {
		return isEnabled(FACEDETECTOR);
	}

	/** Photos are cropped around detected faces. */
	public static boolean facecropEnabled() {
		return isEnabled(FACECROP);
	}

	/** Uploaded and downloaded cloud projects are also saved as files in Downloads. */
	public static boolean featureSaveMCFInDownloads() {
		return isEnabled(SAVE_MCF_IN_DOWNLOADS);
	}

	/** The photobook editor offers to change format, paper and cover. */
	public static boolean featureChangePhotobookSettingsEnabled() {
		return isEnabled(CHANGE_PHOTOBOOK_SETTINGS);
	}
}
