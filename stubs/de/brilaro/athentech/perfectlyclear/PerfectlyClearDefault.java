// Stands in for Athentech's Perfectly Clear filter (native): the automatic correction, done by PerfectlyClear.
package de.brilaro.athentech.perfectlyclear;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.FilterStack;
import com.brilaro.wdg.filter.ImageFilter;

public class PerfectlyClearDefault implements ImageFilter<PerfectlyClearDefault.Settings> {

	public interface Settings extends FilterSettings {
	}

	@Override
	public Class<Settings> getSettingsType() {
		return Settings.class;
	}

	@Override
	public void run(FilterStack stack, Settings settings, IBitmap bitmap) throws InterruptedException {
		PerfectlyClear.correct(bitmap, PerfectlyClear.Correction.DEFAULT);
	}
}
