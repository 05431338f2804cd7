/*
 * A mobile case document, serialized by the reflective XML serializer as a document root. It adds
 * device and variant attributes and the variant data element to the base project document. Every
 * accessor is synchronized on the document. The variant is stored flat as three attributes, which
 * getVariant and setVariant convert to and from a Product.Variant.
 */
package de.brilaro.cewe.cases;

import de.brilaro.cewe.wci.Product;
import de.brilaro.cewe.wci.VariantData;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a mobile case: one page per page area of its variant, plus the device and the
 * variant it is made for.
 */
@Root(name = "document")
public class ProjectDocumentCase extends ProjectDocument {

	@Attribute
	private String deviceMarketingName;
	@Attribute
	private String supplier;
	@Attribute
	private String model;
	@Attribute
	private String translatedDescription;
	/**
	 * These three attributes hold the variant in flattened form. Within this class, only
	 * getVariant and setVariant read or write them.
	 */
	@Attribute
	private String variantProductCode;
	@Attribute
	private String variantType;
	@Attribute
	private String variantVersion;
	@Element
	private VariantData variantData;

	/**
	 * Every attribute starts unset, so getVariant returns null until setVariant stores a variant.
	 */
	public static ProjectDocumentCase createEmpty() {
		return new ProjectDocumentCase();
	}

	public synchronized String getDeviceMarketingName() {
		return deviceMarketingName;
	}

	public synchronized void setDeviceMarketingName(String deviceMarketingName) {
		this.deviceMarketingName = deviceMarketingName;
	}

	public synchronized String getSupplier() {
		return supplier;
	}

	public synchronized void setSupplier(String supplier) {
		this.supplier = supplier;
	}

	public synchronized String getModel() {
		return model;
	}

	public synchronized void setModel(String model) {
		this.model = model;
	}

	public synchronized String getTranslatedDescription() {
		return translatedDescription;
	}

	public synchronized void setTranslatedDescription(String translatedDescription) {
		this.translatedDescription = translatedDescription;
	}

	public synchronized VariantData getVariantData() {
		return variantData;
	}

	public synchronized void setVariantData(VariantData variantData) {
		this.variantData = variantData;
	}

	/**
	 * The variant, or null if none was set.
	 */
	public synchronized Product.Variant getVariant() {
		// The document counts as having no variant only when both code and type are null. A
		// version stored on its own still yields null.
		if (variantProductCode == null && variantType == null) {
			return null;
		}
		// A new object is built on each call, so changing it leaves the document unchanged; pass
		// it to setVariant to store it.
		Product.Variant v = new Product.Variant();
		v.productCode = variantProductCode;
		v.variant = variantType;
		v.version = variantVersion;
		return v;
	}

	public synchronized void setVariant(Product.Variant variant) {
		// A null variant clears all three attributes.
		variantProductCode = variant == null ? null : variant.productCode;
		variantType = variant == null ? null : variant.variant;
		variantVersion = variant == null ? null : variant.version;
	}

	/** A deep copy, as the single-page editor looks it up for the document's own class. */
	public static ProjectDocumentCase createCopy(ProjectDocumentCase doc) {
		return ProjectDocument.createCopy(doc);
	}
}
