/*
 * Turns a debug cheat on and off by writing a boolean override flag to MaicOverrideConfig and
 * keeping ActiveCheatCodeStorage in step with it. applyCheat and revertCheat both go through
 * applyInternal, which stores true or false. Only after that write returns do they touch the
 * storage: apply registers this handler, and revert marks it for removal with a callback that
 * re-enables the feature through MaicService. isCheatActive reads the same flag back, so the
 * stored config reports the state. Each of these methods asserts it is off the main thread, so
 * callers must run them on a worker thread.
 */
package de.brilaro.cewe.applib.core.cheats.handler;

import android.content.Context;

import androidx.annotation.NonNull;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.cheats.ActiveCheatCodeStorage;
import de.brilaro.cewe.applib.core.cheats.Cheat;
import de.brilaro.cewe.applib.core.maic.config.MaicOverrideConfig;
import de.brilaro.cewe.applib.core.maic.service.MaicService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaicOverrideCheatHandler extends Cheat {
    private static Logger sLogger = LoggerFactory.getLogger(MaicOverrideCheatHandler.class);

    @Override
    public synchronized void applyCheat(@NonNull Context applicationContext) throws Exception {
        main.assertNotInMain();
        applyInternal(true, applicationContext);
        // Reached only if the flag write did not throw, so an IOException from setOverride leaves
        // the storage untouched.
        ActiveCheatCodeStorage.getInstance().addActiveCheat(this);
    }

    @Override
    public synchronized void revertCheat(@NonNull Context applicationContext) throws Exception {
        main.assertNotInMain();
        applyInternal(false, applicationContext);
        ActiveCheatCodeStorage.getInstance().markActiveCheatForRemoval(this, () -> {
            AbsApplicationCewe absApplicationCewe = AbsApplicationCewe.getInstance(applicationContext);
            MaicService.setMaicEnabled(absApplicationCewe, true);
            sLogger.debug("deactivated maic cheat code");
        });
    }

    @Override
    public boolean isCheatActive(Context applicationContext) {
        main.assertNotInMain();
        MaicOverrideConfig maicOverrideConfig = MaicOverrideConfig.getInstance(applicationContext);
        return maicOverrideConfig.getOverride();
    }

    @Override
    public int getTitleResource(Context context) {
        return R.string.app_settings_maic_override;
    }

    @Override
    public int getInfoResource(Context context) {
        return R.string.app_settings_maic_override_info;
    }

    private void applyInternal(boolean value, Context context) throws IOException {
        main.assertNotInMain();
        sLogger.debug("Applied cheatcode {}", getCheatCode(context));
        MaicOverrideConfig config = MaicOverrideConfig.getInstance(context);
        config.setOverride(value);
    }

    @Override
    public String getCheatCode(Context context) {
        return "maic.override";
    }
}
