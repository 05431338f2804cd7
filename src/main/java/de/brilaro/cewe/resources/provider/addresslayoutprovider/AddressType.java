package de.brilaro.cewe.resources.provider.addresslayoutprovider;

/**
 * The addresses the app's forms enter, each with the layout type it is entered in.
 */
public enum AddressType {
	REGISTRATION_SHORT(AddressLayoutProvider.LayoutType.REGISTRATION_SHORT),
	BILLING_PRIVATE_MAIL(AddressLayoutProvider.LayoutType.BILLING_PRIVATE),
	SHIPPING_PRIVATE_MAIL(AddressLayoutProvider.LayoutType.SHIPPING_PRIVATE),
	POSTCARD_PRIVATE(AddressLayoutProvider.LayoutType.POSTCARD_PRIVATE);

	private final AddressLayoutProvider.LayoutType mLayoutType;

	AddressType(AddressLayoutProvider.LayoutType layoutType) {
		mLayoutType = layoutType;
	}

	/**
	 * The id of the layout type (as AddressLayoutProvider.getAddressLayout takes it).
	 */
	public String getId() {
		return mLayoutType.getId();
	}
}
