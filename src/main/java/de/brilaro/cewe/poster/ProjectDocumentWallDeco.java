package de.brilaro.cewe.poster;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a wall decoration (a poster on a panel): its page and the wall holder add-on
 * it is hung with (null for none).
 */
@Root(name = "document")
public class ProjectDocumentWallDeco extends ProjectDocumentPoster {

	@Attribute
	private Integer wallHolder;

	public synchronized Integer getWallHolder() {
		return wallHolder;
	}

	public synchronized void setWallHolder(Integer wallHolder) {
		this.wallHolder = wallHolder;
	}
}
