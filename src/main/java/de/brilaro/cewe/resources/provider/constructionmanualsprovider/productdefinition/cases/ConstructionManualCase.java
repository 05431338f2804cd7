package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.cases;

/**
 * Construction manual of a mobile case; nothing reads its values yet.
 */
public class ConstructionManualCase {
}
