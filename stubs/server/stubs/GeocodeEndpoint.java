// Part of the stand-in server: Google's reverse geocoding, GET /maps/api/geocode/json?latlng=<lat>,<lng>. It answers
// the place of the tree's "geocode" list (each a result in the service's form, with geometry.location) nearest to the
// point, when it lies within a few kilometres, else an empty results list, as the service answers a point it can't
// place.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class GeocodeEndpoint {

    private static final double MAX_KILOMETRES = 5;

    private GeocodeEndpoint() {
    }

    static StandInServer.Response handle(StandInServer.Request request, JsonObject tree) {
        String[] point = request.query.get("latlng").split(",");
        double latitude = Double.parseDouble(point[0]);
        double longitude = Double.parseDouble(point[1]);
        JsonObject nearest = null;
        double nearestKilometres = MAX_KILOMETRES;
        for (JsonElement place : tree.getAsJsonArray("geocode")) {
            JsonObject location = place.getAsJsonObject().getAsJsonObject("geometry").getAsJsonObject("location");
            double kilometres = kilometres(latitude, longitude, location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
            if (kilometres <= nearestKilometres) {
                nearest = place.getAsJsonObject();
                nearestKilometres = kilometres;
            }
        }
        JsonArray results = new JsonArray();
        if (nearest != null) {
            results.add(nearest);
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        body.addProperty("status", nearest == null ? "ZERO_RESULTS" : "OK");
        return StandInServer.Response.json(200, body);
    }

    /** The great-circle distance between two points. */
    private static double kilometres(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
