package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.settings.EditorSettingsCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.util.UtilPriceDetailsCalendar;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity;
import de.brilaro.cewe.applib.core.utils.DebounceLock;
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Interrupt;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Logger;

public class UIS_AssistentTitleCAL extends AbsUISAssistent<UIController<?>, WDYActivity> {

    private ViewProjectTitleCAL mViewProjectTitle;
    private CalendariumSettings.Month mMonthPreselect;
    private int mYearPreselect;
    private ViewThreads viewThreads;
    /**
     * Guards nextView so that its work runs through a single debounce lock for the life of this
     * screen.
     */
    private final DebounceLock mNextViewLock = new DebounceLock();

    public UIS_AssistentTitleCAL(
            final UIController<?> controller, final Bundle savedState)
            throws SwitchingException {
        super(controller, savedState);
    }

    /**
     * Used when the screen is first reached from assistant settings, as opposed to the constructor
     * that restores from a bundle. Only this path sets the "to photo selection" sub-text on the
     * next button.
     */
    public UIS_AssistentTitleCAL(UIController controller, InfoAssistent settings) throws SwitchingException {
        super(controller, settings, true);
        mBottomBar.setNextButtonSubText(getContext().getString(R.string.button_to_photoselection));
    }

    @Override
    protected void createContentView() {
        // The title view is created and assigned before the price lookup starts, so
        // mViewProjectTitle is set for nextView.
        this.setContentView(mViewProjectTitle = createAssistantTitleProject());

        viewThreads = new ViewThreads(mBottomBar);
        viewThreads.switchThreadIgnoreInterrupt(() -> {
            try {
                Iterable<ModelStyleCalendar> modelStyleCalendars = UtilStyleCalendar.getStyles(getActivity(), mSettings.getIdArticle());
                // Uses the first style whose design element id matches the assistant's; the break
                // stops after that one, and no matching style leaves the bar unchanged.
                for (ModelStyleCalendar style : modelStyleCalendars) {
                    if (mSettings.getDesignElementId().matches(style.getDesignElementId())) {
                        final QuantitativePriceDetails price = UtilPriceDetailsCalendar.getPriceDetails(getActivity(), mSettings.getIdArticle(), style);
                        // Views are touched only inside viewThreads.main, while the style and
                        // price lookup above runs in the ViewThreads task.
                        viewThreads.main(() -> {
                            mBottomBar.showInfoIcon();
                            mBottomBar.setInfoText(price.getTotalPrice());
                            mBottomBar.setPopupView(price.getSimplePopupView(getActivity()));
                            mBottomBar.setPopupClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping the price popup opens the price list for the
                                    // calendar category only.
                                    PricelistActivity.launch(getActivity(), Collections.singletonList(PriceListCategories.CALENDAR), ArticleCategory.Calendar);
                                }
                            });
                        });
                        break;
                    }
                }
            } catch (Exception e) {
                // Rethrows interruptions through Interrupt.rethrow first; any other failure only
                // logs that the price display is unavailable, so the screen still works without a
                // price.
                Interrupt.rethrow(e);
                Logger.getLogger(UIS_AssistentTitleCAL.class.getName()).info("Preis-ansicht in der BottomBar nicht verf\u00fcgbar.");
            }
        });
    }

    @Override
    protected void goBackToPriorUIState() {
        mController.goBackward();
    }

    @Override
    protected int getResIdActionBar() {
        return R.string.calendar_configurations_start_month;
    }

    @Override
    public String getName() {
        return "assistent title";
    }

    @Override
    public int getTimelineProgress() {
        return 3;
    }

    @Override
    protected void nextView(final View v) {
        // The whole "next" action runs inside tryDebounced with 300 ms; only work the lock lets
        // through will set the title, send analytics and switch screens.
        mNextViewLock.tryDebounced(300L, () -> {
            if (null != mSettings.getListenerOnFinishedAssistant()) {
                mSettings.getListenerOnFinishedAssistant()
                        .onFinish(getContext());
            }

            // The project title is built from today's date in the device's short date format and
            // put into the sc_created_at string; the name is cleared.
            DateFormat df = android.text.format.DateFormat.getDateFormat(getContext());
            String titel = getContext().getString(
                    R.string.sc_created_at, df.format(new Date())
            );

            mSettings.setTitle(titel);
            mSettings.setName("");

            EditorSettingsCalendar tmpSettings = mViewProjectTitle.getConfigurations();

            // The analytics label is the first three letters of the month constant's name in lower
            // case: a constant named MARCH gives "mar". A constant name shorter than three
            // characters would make substring throw.
            final String fStartMonth = tmpSettings.getStartMonth().name()
                    .substring(0, 3).toLowerCase();

            getController().getCEWE().getModule(CWMAnalytics.class)
                    .getAnalytics().eventCalendarStartMonthChange(fStartMonth);

            CalendariumSettings cal = new CalendariumSettings();
            cal.setStartMonth(tmpSettings.getStartMonth());
            cal.setStartYear(tmpSettings.getStartYear());
            cal.setHolidays(tmpSettings.isHolidays());
            cal.setLocale(mController.getCEWE().getModule(CWMSetup.class).getConfiguration().getLocale());
            // The style id and design element id come from the assistant settings, not from the
            // title view, so they match the style used for the price above.
            cal.setDesignId(mSettings.getStyle());

            cal.setDesignElementId(mSettings.getDesignElementId());
            cal.setHasCopyright(mContext.getResources().getBoolean(R.bool.calendar_has_copyright));

            // The settings and the new CalendariumSettings are marshalled into the next screen's
            // bundle inside the supplier, which runs when UIStates performs the forward switch.
            UIStates.setGoing(UIStates.UIDirection.Forward, getController(), () -> new UIS_AssistentPhotoselectionCAL(getController(), UIS_AssistentPhotoselectionCAL.createBundle(getContext(), mSettings, cal)));
        });
    }

    @Override
    public boolean dispatchBackButtonClick() {
        return mController.goBackward();
    }

    private ViewProjectTitleCAL createAssistantTitleProject() {
        ViewProjectTitleCAL tmp = new ViewProjectTitleCAL(getContext());

        // Stores the view's initial month and year right after it is created, before the user
        // changes anything.
        mMonthPreselect = tmp.getConfigurations().getStartMonth();
        mYearPreselect = tmp.getConfigurations().getStartYear();
        return tmp;
    }

    @Override
    protected boolean isPriceInformationVisible() {
        return false;
    }
}
