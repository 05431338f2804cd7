/*
 * Wraps a latitude/longitude pair as a DTO field and converts it to and from JSON as a nested
 * object with lat and lng keys under the field name.
 */
package de.brilaro.ds.mediastore;

import de.brilaro.core.json.JSONObject;

import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.Field;

public class DTLocation implements Field<DTLocation.ILocation> {
    ILocation mLocation;


    public DTLocation(ILocation location){
        this.mLocation = location;
    }


    @Override
    public ILocation  getValue() {
        return mLocation;
    }



    public static class DTOJSLocation extends DTOFactory.AbsDTOJS<DTLocation> {

        public DTOJSLocation() {
            // Registers the factory for DTLocation under the name location, with a constructor
            // that builds the field from a raw ILocation value.
            super(DTLocation.class, "location", (ILocation dtLocation) -> new DTLocation(dtLocation));
        }

        @Override
        public DTLocation read(JSONObject json) {
            // A missing location entry makes read return null rather than a field.
            JSONObject location = json.optJSONObject(getFieldName());
            if(location != null){
                return new DTLocation( new CLocation(location.getDouble("lat"), location.getDouble("lng")));
            }
            return null;
        }

        @Override
        public void write(DTLocation location, JSONObject json) {
            // For example, latitude 1.5 and longitude 2.0 are written as location: {lat: 1.5, lng:
            // 2.0}; the field must hold a non-null value.
            JSONObject locationObject = new JSONObject();
            locationObject.put("lat", location.getValue().getLatitude());
            locationObject.put("lng", location.getValue().getLongitude());
            json.put(getFieldName(), locationObject);
        }

    }

    /**
     * Plain value holder whose coordinates are set only in the constructor.
     */
    public static class CLocation implements ILocation{
        private double latitude;
        private double longitude;

        public CLocation(double latitude, double longitude){
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }
    }

    public interface ILocation{
        double getLatitude();
        double getLongitude();
    }
}
