package de.brilaro.cewe.applib.core.sources;

import de.brilaro.cewe.applib.core.R;

/**
 * The photos on a Synology NAS, reached through its network (SMB) shares: the same sign-in and
 * browsing as the network source, shown as the NAS.
 */
public class SourceSynology extends SourceSmb {

	public static final String ID = "SourceSynology";

	@Override
	public int getResIdName() {
		return R.string.vfs_synology;
	}

	@Override
	public int getResIdDescription() {
		return R.string.vfs_synology_description;
	}

	@Override
	public String getId() {
		return ID;
	}
}
