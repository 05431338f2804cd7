/*
 * Holds a case variant's layout, which fromJson reads from the catalogue's JSON and the reflection
 * serializer writes as XML through the annotations. fromJson builds one PageArea for each entry of
 * pageAreas, reading its rectangle and then its previewArea, and reads templateArea last.
 */
package de.brilaro.cewe.wci;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout of a case variant (pt): the pages the user's image fills, each with the area the
 * device is previewed in, and the area of the case's template (mask and overlay). Stored with the
 * case document.
 */
public class VariantData implements Serializable {

	public static class Rectangle implements Serializable {
		@Attribute
		public float left;
		@Attribute
		public float top;
		@Attribute
		public float width;
		@Attribute
		public float height;

		/**
		 * getDouble throws JSONException on a missing or non-numeric key, so a partial rectangle
		 * aborts the whole parse.
		 */
		static Rectangle fromJson(JSONObject o) throws JSONException {
			Rectangle r = new Rectangle();
			r.left = (float) o.getDouble("left");
			r.top = (float) o.getDouble("top");
			r.width = (float) o.getDouble("width");
			r.height = (float) o.getDouble("height");
			return r;
		}
	}

	public static class Area implements Serializable {
		@Element
		public Rectangle rectangle = new Rectangle();

		void read(JSONObject o) throws JSONException {
			rectangle = Rectangle.fromJson(o.getJSONObject("rectangle"));
		}
	}

	public static class PageArea extends Area {
		@Element
		public Area previewArea = new Area();

		@Override
		void read(JSONObject o) throws JSONException {
			// The page's own rectangle is read first through Area.read; previewArea is a nested
			// object holding a rectangle of its own.
			super.read(o);
			previewArea = new Area();
			previewArea.read(o.getJSONObject("previewArea"));
		}
	}

	/**
	 * Each array element is serialized under the entry name pageArea.
	 */
	@ElementList(entry = "pageArea")
	public PageArea[] pageAreas = new PageArea[0];

	@Element
	public Area templateArea = new Area();

	static VariantData fromJson(JSONObject o) throws JSONException {
		VariantData vd = new VariantData();
		// A missing pageAreas or templateArea throws JSONException here rather than giving an
		// empty value.
		JSONArray pages = o.getJSONArray("pageAreas");
		vd.pageAreas = new PageArea[pages.length()];
		for (int i = 0; i < pages.length(); i++) {
			vd.pageAreas[i] = new PageArea();
			vd.pageAreas[i].read(pages.getJSONObject(i));
		}
		vd.templateArea = new Area();
		vd.templateArea.read(o.getJSONObject("templateArea"));
		return vd;
	}
}
