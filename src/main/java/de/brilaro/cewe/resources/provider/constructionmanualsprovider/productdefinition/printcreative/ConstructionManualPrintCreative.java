package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative;

/**
 * Construction manual of a creative print; nothing reads its values yet.
 */
public class ConstructionManualPrintCreative {
}
