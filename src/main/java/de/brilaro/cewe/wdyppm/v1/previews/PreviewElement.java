/*
 * Pairs a group id and a plane type as one preview page; equals and hashCode both use just these
 * two fields, so elements work as map keys.
 */
package de.brilaro.cewe.wdyppm.v1.previews;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

import java.util.Objects;

/**
 * One page of a product's preview: a plane of a group.
 */
public class PreviewElement {

	private final GroupId mGroup;
	private final PlaneType mPlane;

	public PreviewElement(GroupId group, PlaneType plane) {
		mGroup = group;
		mPlane = plane;
	}

	public GroupId getGroup() {
		return mGroup;
	}

	public PlaneType getPlane() {
		return mPlane;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PreviewElement)) {
			return false;
		}
		PreviewElement e = (PreviewElement) o;
		// Compares by reference, so equal means the very same group and plane objects.
		return mGroup == e.mGroup && mPlane == e.mPlane;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mGroup, mPlane);
	}

	@Override
	public String toString() {
		return mGroup + "/" + mPlane;
	}
}
