package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard;

/**
 * Construction manual of a direct postcard; nothing reads its values yet.
 */
public class ConstructionManualDirectPostcard {
}
