package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * A video linked into a document: areas carrying its area set meta in
 * {@link Markers.Namespace#AREA_SET_META} show it (as a preview or a QR code), and the video is
 * uploaded, transcoded as set here, with the order.
 */
@Root(name = "video")
public class PropertiesVideo implements Serializable {

	@Attribute
	private String areaSetMeta;

	@Attribute
	private String videoURI;

	@Attribute
	private String previewURI;

	@Attribute
	private Integer targetBitrate;

	@Attribute
	private Integer maxQuadraticSize;

	@Attribute
	private Boolean transcode;

	PropertiesVideo copy() {
		PropertiesVideo t = new PropertiesVideo();
		t.areaSetMeta = areaSetMeta;
		t.videoURI = videoURI;
		t.previewURI = previewURI;
		t.targetBitrate = targetBitrate;
		t.maxQuadraticSize = maxQuadraticSize;
		t.transcode = transcode;
		return t;
	}

	public synchronized String getAreaSetMeta() {
		return areaSetMeta;
	}

	public synchronized void setAreaSetMeta(String areaSetMeta) {
		this.areaSetMeta = areaSetMeta;
	}

	public synchronized Id getVideoURI() {
		return parse(videoURI);
	}

	public synchronized void setVideoURI(Id id) {
		videoURI = id == null ? null : id.toJson();
	}

	public synchronized Id getPreviewURI() {
		return parse(previewURI);
	}

	public synchronized void setPreviewURI(Id id) {
		previewURI = id == null ? null : id.toJson();
	}

	/**
	 * The bitrate to transcode to in bit/s, 0 if not set.
	 */
	public synchronized int getTargetBitrate() {
		return targetBitrate == null ? 0 : targetBitrate;
	}

	public synchronized void setTargetBitrate(int bitrate) {
		targetBitrate = bitrate;
	}

	/**
	 * The largest width or height in pixels to transcode to, 0 if not set.
	 */
	public synchronized int getMaxQuadraticSize() {
		return maxQuadraticSize == null ? 0 : maxQuadraticSize;
	}

	public synchronized void setMaxQuadraticSize(int size) {
		maxQuadraticSize = size;
	}

	public synchronized boolean isTranscode() {
		return transcode != null && transcode;
	}

	public synchronized void setTranscode(boolean transcode) {
		this.transcode = transcode;
	}

	private static Id parse(String s) {
		if (s == null) {
			return null;
		}
		Optional<Id> id = Id.parse(s);
		if (!id.isPresent()) {
			throw new ProjectDocument.ValidationException("unparsable id: " + s);
		}
		return id.get();
	}
}
