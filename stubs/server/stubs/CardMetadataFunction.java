// Part of the stand-in server: the backend function that a card's YCMetadata.triggerGCFEvents
// starts. The app never writes YCMetadata.filters; it writes {"triggerGCFEvents": true} (or that
// flag alone) when it creates, edits, updates or assigns a card, and the backend then files the
// card under the keys that the lists read, <SCOPE>_DEPARTMENT -> "<location>_<department>" (for
// example "STATE_DEPARTMENT": "MA_2"), one for each scope of the account's users. Here it runs at
// once after each Firebase write (PUT or PATCH under /firebase/, done by FirebaseEndpoint): every
// card of the tree with the flag set gets those filters, the location taken as CardsEndpoint reads
// a scope (state: the address's stateShortName) and the department its responsibleParty. The flag
// is left as the app wrote it.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class CardMetadataFunction {

    private CardMetadataFunction() {
    }

    static StandInServer.Response afterWrite(StandInServer.Request request, JsonObject tree) {
        StandInServer.Response response = FirebaseEndpoint.handle(request, tree);
        JsonElement firebase = tree.get("firebase");
        if (firebase != null && firebase.isJsonObject()) {
            for (Map.Entry<String, JsonElement> tenant : firebase.getAsJsonObject().entrySet()) {
                fileTriggeredCards(tree, tenant.getKey(), tenant.getValue());
            }
        }
        return response;
    }

    private static void fileTriggeredCards(JsonObject tree, String accountKey, JsonElement tenant) {
        JsonElement cards = tenant.isJsonObject() ? tenant.getAsJsonObject().get("yellowCards") : null;
        if (cards == null || !cards.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : cards.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject card = entry.getValue().getAsJsonObject();
            JsonElement metadata = card.get("YCMetadata");
            JsonElement trigger = metadata != null && metadata.isJsonObject() ? metadata.getAsJsonObject().get("triggerGCFEvents") : null;
            JsonElement department = card.get("responsibleParty");
            if (trigger == null || !trigger.isJsonPrimitive() || !trigger.getAsJsonPrimitive().isBoolean() || !trigger.getAsBoolean()
                    || department == null || !department.isJsonPrimitive() || !department.getAsJsonPrimitive().isNumber()) {
                continue;
            }
            BigDecimal departmentId = department.getAsBigDecimal().stripTrailingZeros();
            JsonObject filters = metadata.getAsJsonObject().has("filters") && metadata.getAsJsonObject().get("filters").isJsonObject()
                    ? metadata.getAsJsonObject().getAsJsonObject("filters") : new JsonObject();
            for (String scope : scopes(tree, accountKey)) {
                for (JsonElement location : CardsEndpoint.fields(card, scope.toLowerCase())) {
                    if (location != null && location.isJsonPrimitive() && !location.getAsString().trim().isEmpty()) {
                        filters.addProperty(scope + "_DEPARTMENT", location.getAsString().trim() + "_" + departmentId.toPlainString());
                        break;
                    }
                }
            }
            if (filters.size() > 0) {
                metadata.getAsJsonObject().add("filters", filters);
            }
        }
    }

    /** The scopes (STATE, ...) of the account's users, as the app reads them upper-cased. */
    private static Set<String> scopes(JsonObject tree, String accountKey) {
        Set<String> scopes = new LinkedHashSet<>();
        for (JsonObject user : SignInEndpoint.users(tree)) {
            JsonElement profile = user.get("profile");
            if (profile != null && profile.isJsonObject()) {
                JsonElement account = profile.getAsJsonObject().get("accountKey");
                JsonElement scope = profile.getAsJsonObject().get("scope");
                if (account != null && accountKey.equals(account.getAsString()) && scope != null && !scope.getAsString().trim().isEmpty()) {
                    scopes.add(scope.getAsString().trim().toUpperCase());
                }
            }
        }
        return scopes;
    }
}
