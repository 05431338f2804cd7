package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen;

/**
 * Construction manual of a photo screen; nothing reads its values yet.
 */
public class ConstructionManualPhotoscreen {
}
