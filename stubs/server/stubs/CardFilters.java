// Part of the stand-in server: stands in for the backend function that, in production, fills in a
// card's YCMetadata.filters after a write that sets YCMetadata.triggerGCFEvents (the app never
// writes the filters). FirebaseEndpoint calls it after each PUT and PATCH: every card under
// <tenant>/yellowCards that asks for the event gets filters.STATE_DEPARTMENT =
// "<address.stateShortName>_<responsibleParty>", the value Pojo.Tickets reads as compositeKey for
// the scope STATE. The flag is left as the app wrote it.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class CardFilters {

    private CardFilters() {
    }

    static void afterWrite(JsonObject tree) {
        JsonObject root = object(tree, "firebase");
        if (root == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> tenant : root.entrySet()) {
            JsonObject cards = tenant.getValue().isJsonObject() ? object(tenant.getValue().getAsJsonObject(), "yellowCards") : null;
            if (cards == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> card : cards.entrySet()) {
                if (card.getValue().isJsonObject()) {
                    fill(card.getValue().getAsJsonObject());
                }
            }
        }
    }

    private static void fill(JsonObject card) {
        JsonObject metadata = object(card, "YCMetadata");
        if (metadata == null || !metadata.has("triggerGCFEvents") || !metadata.get("triggerGCFEvents").isJsonPrimitive()
                || !metadata.get("triggerGCFEvents").getAsBoolean()) {
            return;
        }
        JsonObject address = object(card, "address");
        String state = address != null && address.has("stateShortName") ? address.get("stateShortName").getAsString() : "";
        String department = card.has("responsibleParty") ? String.valueOf(card.get("responsibleParty").getAsLong()) : "";
        JsonObject filters = new JsonObject();
        filters.addProperty("STATE_DEPARTMENT", state + "_" + department);
        metadata.add("filters", filters);
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement child = parent.get(key);
        return child != null && child.isJsonObject() ? child.getAsJsonObject() : null;
    }
}
