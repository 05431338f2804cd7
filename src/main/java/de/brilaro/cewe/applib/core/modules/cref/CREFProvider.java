package de.brilaro.cewe.applib.core.modules.cref;

import de.brilaro.cewe.xtci.CREF;

/**
 * Yields the CREF (customer reference) a partner's preinstallation hands to the app, or null.
 */
public interface CREFProvider {
    CREF getCREF() throws Exception;
}
