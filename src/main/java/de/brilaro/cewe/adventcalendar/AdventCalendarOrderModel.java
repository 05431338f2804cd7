package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;

/**
 * The order model of an advent calendar project, the abstraction the cart asks the project for.
 */
public interface AdventCalendarOrderModel extends OrderTxTModelGenerator {
}
