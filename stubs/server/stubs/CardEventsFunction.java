// Part of the stand-in server: the backend's work on a card that the app writes with
// YCMetadata.triggerGCFEvents set (done by a cloud function in production, which can't be had
// here). A write of yellow cards (PUT or PATCH under /firebase/<accountKey>/yellowCards) is
// stored as FirebaseEndpoint stores it; then each card of that tenant whose triggerGCFEvents is
// true gets its YCMetadata.filters computed again, as the app's own writes replace or drop them:
// STATE_DEPARTMENT is "<address.stateShortName>_<responsibleParty>" (for example "MA_2"), the key
// that the dashboard matches with "<scope>_DEPARTMENT" of the user's scope STATE.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class CardEventsFunction {

    private CardEventsFunction() {
    }

    static StandInServer.Response handle(StandInServer.Request request, JsonObject tree) {
        StandInServer.Response response = FirebaseEndpoint.handle(request, tree);
        String[] path = request.path.split("/");
        // "", "firebase", <accountKey>, "yellowCards" or "yellowCards.json", ...
        if (response.status == 200 && path.length > 3 && path[3].replace(".json", "").equals("yellowCards")) {
            JsonElement cards = child(child(tree.get("firebase"), StandInServer.decode(path[2])), "yellowCards");
            if (cards != null && cards.isJsonObject()) {
                for (Map.Entry<String, JsonElement> card : cards.getAsJsonObject().entrySet()) {
                    computeFilters(card.getValue());
                }
            }
        }
        return response;
    }

    private static void computeFilters(JsonElement card) {
        JsonElement metadata = child(card, "YCMetadata");
        JsonElement trigger = child(metadata, "triggerGCFEvents");
        JsonElement state = child(child(card, "address"), "stateShortName");
        JsonElement department = child(card, "responsibleParty");
        if (trigger == null || !trigger.isJsonPrimitive() || !trigger.getAsJsonPrimitive().isBoolean() || !trigger.getAsBoolean()
                || state == null || !state.isJsonPrimitive() || department == null || !department.isJsonPrimitive()
                || !department.getAsJsonPrimitive().isNumber()) {
            return;
        }
        JsonObject filters = new JsonObject();
        filters.addProperty("STATE_DEPARTMENT", state.getAsString() + "_" + department.getAsBigDecimal().stripTrailingZeros().toPlainString());
        metadata.getAsJsonObject().add("filters", filters);
    }

    private static JsonElement child(JsonElement node, String key) {
        return node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
    }
}
