package de.brilaro.cewe.resources;

/**
 * An item of the resources (e.g. a paper) by its id, with the place it is shown at and the place
 * it is preselected at among its kind.
 */
public class Item {

	private final String mId;
	private final int    mSelectOrder;
	private final int    mViewOrder;

	public Item(String id, int selectOrder, int viewOrder) {
		mId = id;
		mSelectOrder = selectOrder;
		mViewOrder = viewOrder;
	}

	public String getId() {
		return mId;
	}

	public int getSelectOrder() {
		return mSelectOrder;
	}

	public int getViewOrder() {
		return mViewOrder;
	}
}
