package de.brilaro.applib_mobilecase.model.state

/**
 * A step of the mobile case selection: the chosen device, the chosen category or the project.
 */
interface CaseState
