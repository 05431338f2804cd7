package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal

/**
 * How a plane is produced, which decides how an empty plane is reported (see GroupCheck).
 */
enum class PageProductionType {
    /** the page carries a design of its own; empty only if it holds reported empty areas */
    PageContainsCustomDesign,
    /** the page is the product itself; an empty page is critical */
    PageIsAProductCritical,
    /** an empty page is a warning */
    PageIsEmptyWarning
    /** empty pages are not reported */
}
