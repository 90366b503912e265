// Part of the stand-in server: reading a user's notification rules from the card service. GET
// /notificationRules?userId=<id>&application=<app> from a signed-in user (CardServiceUser)
// answers {"error":false,"Message":..,"userNotificationRules":[..]} with the rules that the tree's
// "notificationRules" holds for that user ({"<userId>": {"userNotificationRules": [..]}}) whose
// notificationPreferences are for that application (none: an empty list); without userId or
// application {"error":true,"Message":..}; an unknown user is refused with 401.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class NotificationRulesEndpoint {

    private NotificationRulesEndpoint() {
    }

    static StandInServer.Response get(StandInServer.Request request, JsonObject tree) {
        if (CardServiceUser.of(request, tree) == null) {
            return StandInServer.Response.json(401, error("Failed to authenticate token."));
        }
        String userId = request.query.get("userId");
        String application = request.query.get("application");
        if (userId == null || userId.isEmpty() || application == null || application.isEmpty()) {
            return StandInServer.Response.json(200, error("userId and application are required"));
        }
        JsonArray rules = new JsonArray();
        JsonObject all = tree.getAsJsonObject("notificationRules");
        JsonObject ofUser = all == null ? null : all.getAsJsonObject(userId);
        if (ofUser != null && ofUser.has("userNotificationRules")) {
            for (JsonElement rule : ofUser.getAsJsonArray("userNotificationRules")) {
                JsonObject preferences = rule.getAsJsonObject().getAsJsonObject("notificationPreferences");
                if (preferences == null || !preferences.has("application")
                        || preferences.get("application").getAsString().equals(application)) {
                    rules.add(rule.deepCopy());
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.addProperty("Message", "Notification rules found");
        answer.add("userNotificationRules", rules);
        return StandInServer.Response.json(200, answer);
    }

    /** This service's error body: the flag is "error" in lower case, as the app reads it. */
    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", true);
        body.addProperty("Message", message);
        return body;
    }
}
