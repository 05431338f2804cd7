/*
 * Runs the title step of the photobook assistant: it shows a ViewProjectTitlePB and, when the user
 * presses next, writes a title and an optional name into the shared InfoAssistent settings and
 * moves forward to UIS_StyleSelectionPhotobook. The settings and the view state are saved to and
 * restored from a Bundle under the key "settings". Back navigation, from the hardware button or
 * from goBack, is handed straight to the controller.
 */
package de.brilaro.cewe.applib_book.assistent.photobook;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.ViewProjectTitle;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib_book.assistent.AbsUISAssistentPhotoworld;
import de.brilaro.view_utils.ViewState;

import java.text.DateFormat;
import java.util.Date;

public class UIS_AssistentTitlePB extends AbsUISAssistentPhotoworld{

	private ViewProjectTitle mViewProjectTitle;

	public UIS_AssistentTitlePB(UIController controller, InfoAssistent info) throws SwitchingException {
		super(controller, info, false);
		this.mController.getActivity().getWindow().getDecorView().setBackgroundResource(R.drawable.default_structured_background);
	}
	
	public UIS_AssistentTitlePB(UIController controller, android.os.Bundle inState) throws SwitchingException {
		// Reads the settings from the same "settings" key that onSaveInstanceState writes, then
		// restores the title view's own state on top.
		this(controller, UtilBundle.unmarshallFrom(inState, "settings", InfoAssistent.class));

		
		ViewState.restore(mViewProjectTitle, inState);
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		// The key here has to match the one the Bundle constructor reads back.
		Bundle state = UtilBundle.marshallInto(null, "settings", getSettings());
		ViewState.save(mViewProjectTitle, state);
		return state;
	}
	
	@Override
	protected void createContentView() {
		mViewProjectTitle = createAssistantTitleProject();
		setContentView(mViewProjectTitle);
	}
	
	/**
	 * Strips every CR and LF so that a multi-line entry becomes one line, e.g. "My\r\nBook"
	 * becomes "MyBook"; null passes through unchanged.
	 */
	private String replaceLineBreaks(String text) {
		return text == null ? null : text.replace("\n", "").replace("\r", "");
	}
	
	@Override
	protected void nextView(final View v) {
		
		String text = mViewProjectTitle.getSelectedInformation();
		final String name;
		// With no input, or with text equal to the calendar placeholder string, the title falls
		// back to a "created at" text holding today's date in the device's short date format, and
		// the name stays null. Only a user-typed title is also stored as the name.
		if(text == null || text.equals(mContext.getString(R.string.as_title_project_calendar))) {
			final DateFormat df = android.text.format.DateFormat.getDateFormat(getContext());
			text = getContext().getString(R.string.sc_created_at, df.format(new Date()));
			name = null;
		} else {
			name = text;
		}

		// go forward and remove line breaks from string
		mSettings.setTitle(replaceLineBreaks(text));
		mSettings.setName(replaceLineBreaks(name));

		// The next screen is built lazily by the supplier, from the settings that were just
		// updated.
		setGoingForward(() -> new UIS_StyleSelectionPhotobook(getController(), mSettings));
	}
	
	@Override
	public boolean dispatchBackButtonClick() {
		// Always consumes the back press, so the step never falls through to default handling.
		mController.goBackward();
		return true;
	}
	
	@Override
	protected boolean goBack() {
		return dispatchBackButtonClick();
	}
	
	@Override
	protected int getResIdActionBar() {
		return R.string.as_timeline_title;
	}

	
	/**
	 * Pre-fills any title already in the settings, so that returning to this step shows the
	 * earlier entry. Refinement tiles are set up only when an article id is set (non-zero).
	 */
	private ViewProjectTitle createAssistantTitleProject() {
		
		final ViewProjectTitlePB view = new ViewProjectTitlePB(getContext());
		
		String title = getRString(R.string.as_title_project_placeholder);
		
		if(mSettings != null && mSettings.getTitle() != null)
			view.setSelectedInformation(mSettings.getTitle());
		
		if(mSettings != null && mSettings.getIdArticle() != 0){
			view.initRefinementView(mSettings);
		}

		view.setHintText(title);
		view.setOnKeyboardGoListener(null);

		// The bottom bar's next button is the only trigger for nextView.
		view.getBottomBar().setNextButtonClickListener(this::nextView);
		view.getBottomBar().setNextButtonText(getContext().getString(R.string.button_next));
		view.getBottomBar().setNextButtonSubText(getContext().getString(R.string.book_button_to_style));

		return view;
	}
	
	@Override
	public String getName() {
		return "assistent title";
	}

	@Override
	public int getTimelineProgress(){
		return 1;
	}

	@Override
	protected boolean isPriceInformationVisible(){
		return false;
	}
}
