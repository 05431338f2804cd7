package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Answers to the country proposal on first start.
 */
public enum MiscellaneousAction {
    COUNTRY_PROPOSAL_ACCEPTED, COUNTRY_PROPOSAL_CHANGED,
}
