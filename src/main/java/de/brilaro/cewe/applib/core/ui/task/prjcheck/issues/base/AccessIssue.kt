package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base

import std.datasource.abstractions.dao.Id

/**
 * Issue of a resource that could not be read; the check may try to regain access to dataSourceId.
 */
interface AccessIssue : Issue {
    val dataSourceId: Id
    val accessError: Throwable
}
