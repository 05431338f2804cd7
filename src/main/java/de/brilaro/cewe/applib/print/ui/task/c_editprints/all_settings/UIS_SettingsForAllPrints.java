/*
 * Builds a screen with two radio groups, one for the print format and one for the aspect ratio,
 * preselected from the project's last used settings, plus a next button. Both constructors end in
 * load; the restoring one first loads the project by the id that onSaveInstanceState saved, behind
 * a waiting dialog. load reads the formats off the main thread, and setup then builds the views on
 * it. apply writes the choice into the last used settings and into every print, saves the project
 * on a forked thread and then opens the print list.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.property.Properties;

import java.util.List;

/**
 * The settings every print of the project gets: format and aspect ratio. They become the project's
 * last used settings, which new prints take, and then the print list opens.
 */
public class UIS_SettingsForAllPrints extends AbsUIS<UIController<?>, WDYActivity> {
	/**
	 * Null until load runs; when restoring, that happens only after the project is loaded, so
	 * until then onSaveInstanceState saves no id.
	 */
	private CWProjectAbstractPrints mProject;
	private List<PrintType> mPrintTypes;
	private RadioGroup mFormats;
	private RadioGroup mAspectRatios;

	public UIS_SettingsForAllPrints(UIController<?> controller, CWProjectAbstractPrints project) throws SwitchingException {
		super(controller, UIS_SettingsForAllPrints.class.getName());
		load(project);
	}

	public UIS_SettingsForAllPrints(UIController<?> controller, Bundle savedInstanceState) throws SwitchingException {
		super(controller, UIS_SettingsForAllPrints.class.getName());
		// The key written by onSaveInstanceState.
		String projectId = savedInstanceState.getString("projectId");
		WaitingDialog.forRunnable(getContext(), false, null, () -> {
			try {
				CWProjectAbstractPrints project = (CWProjectAbstractPrints) AbsApplicationCewe.getOrLoadWorkingProject(getContext(), projectId);
				main.runLater(() -> load(project));
			} catch (Throwable t) {
				Interrupt.rethrow(t);
				// Anything that Interrupt.rethrow lets through is wrapped unchecked.
				throw new RuntimeException(t);
			}
		});
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle b = super.onSaveInstanceState();
		if (mProject != null) {
			b.putString("projectId", mProject.getId());
		}
		return b;
	}

	/**
	 * The formats are those of the project's kind: pickup prints in the store, else the
	 * service's; they are read off the main thread.
	 */
	private void load(CWProjectAbstractPrints project) {
		mProject = project;
		WaitingDialog.forRunnable(getContext(), false, null, () -> {
			try {
				// Projects of the OMS kind take the formats for pickup in the store; every other
				// prints project takes the service's formats.
				List<PrintType> types = project instanceof CWProjectOMSPrints
						? UtilPrintTypes.getDfmPrintFormats(getContext(), project)
						: UtilPrintTypes.getXTCIPrintFormats(getContext());
				// setup creates views, so it runs on the main thread.
				main.runLater(() -> setup(types));
			} catch (Throwable t) {
				Interrupt.rethrow(t);
				throw new RuntimeException(t);
			}
		});
	}

	private void setup(List<PrintType> printTypes) {
		mPrintTypes = printTypes;
		getActionbarConfigurator().setTitle(mContext.getString(R.string.uis_settings_all_prints_title)).apply();

		// Creates and stores default settings first if the project has none, so the reads below
		// always have a settings object.
		LastUsedSettings settings = getSettings();
		int padding = UIProperties.GetPadding();
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);

		content.addView(title(R.string.uis_settings_all_prints_format));
		mFormats = new RadioGroup(getContext());
		for (int i = 0; i < printTypes.size(); i++) {
			RadioButton b = new RadioButton(getContext());
			b.setId(View.generateViewId());
			b.setText(printTypes.get(i).getName());
			mFormats.addView(b);
			// The first button is checked because nothing is checked yet; a later match overrides
			// it. With formats A, B, C and B last used, A is checked first and then B. If nothing
			// matches, A stays.
			if (printTypes.get(i).getId().equals(settings.defaultArticleId().get()) || mFormats.getCheckedRadioButtonId() == -1) {
				mFormats.check(b.getId());
			}
		}
		content.addView(mFormats);

		content.addView(title(R.string.uis_settings_all_prints_aspect_ratio));
		mAspectRatios = new RadioGroup(getContext());
		for (PrintAspectRatio ratio : PrintAspectRatio.values()) {
			RadioButton b = new RadioButton(getContext());
			b.setId(View.generateViewId());
			b.setTag(ratio);
			// ORIGINAL gets its own label; every other ratio is labelled as classic.
			b.setText(ratio == PrintAspectRatio.ORIGINAL ? R.string.print_aspect_ratio_original : R.string.print_aspect_ratio_classic);
			mAspectRatios.addView(b);
			// Same rule as for the formats; fresh settings preselect CLASSIC.
			if (ratio == settings.defaultAspectRatio().get() || mAspectRatios.getCheckedRadioButtonId() == -1) {
				mAspectRatios.check(b.getId());
			}
		}
		content.addView(mAspectRatios);

		Button next = new Button(getContext());
		next.setText(R.string.button_next);
		next.setOnClickListener(v -> apply());
		content.addView(next);

		// Wrapped in a scroll view so that a long list of formats stays reachable.
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(content);
		addView(scroll);
	}

	private TextView title(int resId) {
		TextView t = new TextView(getContext());
		t.setText(resId);
		return t;
	}

	private LastUsedSettings getSettings() {
		PrintCollection prints = mProject.getModel().get();
		if (!prints.lastUsedSettings().isPresent()) {
			// Fresh settings hold one copy and the classic ratio but no article id, so the first
			// format is preselected.
			LastUsedSettings settings = Properties.create(LastUsedSettings.class);
			settings.defaultQuantity().set(1);
			settings.defaultAspectRatio().set(PrintAspectRatio.CLASSIC);
			// Stored in the project's model, so the defaults are saved along with the project.
			prints.lastUsedSettings().set(settings);
		}
		return prints.lastUsedSettings().get();
	}

	/**
	 * Gives every print the chosen format and aspect ratio (a print whose aspect ratio changes
	 * loses its placement), saves the project and opens its print list.
	 */
	private void apply() {
		// With nothing checked, findViewById(-1) finds no view and indexOfChild gives -1. Math.max
		// turns that into 0, the first format.
		int formatIndex = mFormats.indexOfChild(mFormats.findViewById(mFormats.getCheckedRadioButtonId()));
		PrintType format = mPrintTypes.get(Math.max(formatIndex, 0));
		// The ratio comes back from the tag set on each button in setup.
		PrintAspectRatio ratio = (PrintAspectRatio) mAspectRatios.findViewById(mAspectRatios.getCheckedRadioButtonId()).getTag();

		LastUsedSettings settings = getSettings();
		settings.defaultArticleId().set(format.getId());
		settings.defaultAspectRatio().set(ratio);
		for (Print print : mProject.getPrints()) {
			print.articleId().set(format.getId());
			// Only a print whose ratio really changes loses its placement matrix; prints that
			// already had the chosen ratio keep theirs.
			if (print.aspectRatio().get() != ratio) {
				print.aspectRatio().set(ratio);
				print.matrix().set(null);
			}
		}
		Forked.fork(() -> {
			mProject.save(CWProject.SafeKind.Auto).logErr();
			// The switch follows the save on the same forked thread, so the print list opens only
			// after the save call returns.
			main.run(() -> ProjectSpecifics.switchToUISPrintList(UIStates.UIDirection.Forward, (UIController) mController,
					"settings for all prints", mProject, false, true, null));
		});
	}

	@Override
	public boolean dispatchBackButtonClick() {
		// Back leaves without applying anything; returning true marks the press as handled.
		goBackToPriorUIState();
		return true;
	}

	public CWProjectAbstractPrints getProject() {
		return mProject;
	}
}
