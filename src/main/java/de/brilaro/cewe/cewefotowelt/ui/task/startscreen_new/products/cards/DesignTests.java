package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import de.brilaro.cewe.applib.core.cheats.ActiveCheatCodeStorage;
import de.brilaro.cewe.applib.core.cheats.Cheat;

import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Test switches for the card designs: cheat codes testers switch on by an app link.
 */
public class DesignTests {

    /**
     * Loads the cheats stored as active at the start of the app, so each stored cheat class is
     * resolved (a class that is gone fails here, at the start) and the active ones are logged.
     */
    public static void initCheatCodes() {
        List<Cheat> active = ActiveCheatCodeStorage.getInstance().loadActiveCheatCodes();
        for (Cheat cheat : active) {
            LoggerFactory.getLogger(DesignTests.class).info("active cheat: {}", cheat.getClass().getName());
        }
    }
}
