package de.brilaro.cewe.grendelppm.context.scope

/**
 * A scope a build context offers to the widgets below it.
 */
interface BuildScope
