package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar;

/**
 * Construction manual of a calendar; nothing reads its values yet.
 */
public class ConstructionManualCalendar {
}
