package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * The video of a {@link PropertiesVideo} as a resource of the document.
 */
public class VideoResourceHolder implements ProjectResourceAccess.ResourceHolder {

	private final PropertiesVideo mVideo;

	VideoResourceHolder(PropertiesVideo video) {
		mVideo = video;
	}

	public PropertiesVideo getVideo() {
		return mVideo;
	}

	@Override
	public Id getId() {
		return mVideo.getVideoURI();
	}

	@Override
	public void setId(Id id) {
		mVideo.setVideoURI(id);
	}
}
