// Part of the XTCI server stand-in (see XTCIServer): the places of places.xml, a zip and its city.
package xtci;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "places")
public class PlaceList
{
	@ElementList(entry = "place")
	private List<Place> places;

	public List<Place> getPlaces()
	{
		return places;
	}

	@Root(name = "place")
	public static class Place
	{
		@Attribute
		private String zip;
		@Attribute
		private String city;

		public String getZip()
		{
			return zip;
		}

		public String getCity()
		{
			return city;
		}
	}
}
