package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base

/**
 * Marks an issue that blocks the order; all other issues are warnings.
 */
interface CriticalIssue : Issue
