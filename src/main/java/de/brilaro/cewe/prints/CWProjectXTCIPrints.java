package de.brilaro.cewe.prints;

import de.brilaro.cewe.prints.model.PrintAspectRatio;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * A prints project ordered at XTCI, by its positions (one per article); photos keep their own
 * aspect ratio unless changed.
 */
public class CWProjectXTCIPrints extends CWProjectAbstractPrints {
	public static final String ID = "PHOTO_DESK_XTCI";

	@Override
	public void initEmpty(String resourceStorageId, List<Id> previewSpreads, String bravliaFamily) throws Exception {
		super.initEmpty(resourceStorageId, previewSpreads, bravliaFamily, PrintAspectRatio.ORIGINAL);
	}

	@Override
	public String getProjectModelKind() {
		return ID;
	}
}
