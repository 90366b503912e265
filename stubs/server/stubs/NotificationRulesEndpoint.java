// Part of the stand-in server: the card service's notification rules (Global.createNotificationRules),
// kept in the tree's "notificationRules" as {"<userId>": {"userNotificationRules": [rule, ...]}}.
// GET /v1/notificationRules?userId=..&application=.. answers {"error":false,"userNotificationRules":[...]}
// with the user's rules of that application (an empty list when there are none). A GET or PUT whose
// headers name no user of the tree (CardsEndpoint.refusal) is refused with 401.
// PUT /v1/notificationRules with {"userNotificationRules":[rule, ...]} replaces the rules of the rules'
// user: a rule with an empty ruleId is new and gets one (and its notificationPreferences a
// preferenceId); a ruleId that the user does not have is refused. The answer is
// {"error":..,"message":..} with the stored rules when saved. Refusals come as 200 with "error":
// true, the form in which the app shows their message.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.HashSet;
import java.util.Set;

final class NotificationRulesEndpoint {

    private NotificationRulesEndpoint() {
    }

    static StandInServer.Response get(StandInServer.Request request, JsonObject tree) {
        if (CardsEndpoint.refusal(request, tree) != null) {
            return refused();
        }
        String userId = request.query.get("userId");
        if (userId == null || userId.isEmpty()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("error", true);
            answer.addProperty("Message", "userId is required");
            return StandInServer.Response.json(200, answer);
        }
        String application = request.query.get("application");
        JsonArray rules = new JsonArray();
        for (JsonElement rule : storedRules(tree, userId)) {
            if (application == null || application.equals(text(rule.getAsJsonObject().getAsJsonObject("notificationPreferences"), "application"))) {
                rules.add(rule.deepCopy());
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.add("userNotificationRules", rules);
        return StandInServer.Response.json(200, answer);
    }

    static StandInServer.Response put(StandInServer.Request request, JsonObject tree) {
        if (CardsEndpoint.refusal(request, tree) != null) {
            return refused();
        }
        JsonArray sent;
        try {
            sent = request.bodyJson().getAsJsonObject().getAsJsonArray("userNotificationRules");
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            sent = null;
        }
        if (sent == null || sent.size() == 0) {
            return StandInServer.Response.json(400, answer(true, "The body must be JSON with userNotificationRules"));
        }
        String userId = text(sent.get(0).getAsJsonObject(), "userId");
        if (userId.isEmpty()) {
            return StandInServer.Response.json(200, answer(true, "userId is required"));
        }
        Set<String> known = new HashSet<>();
        for (JsonElement rule : storedRules(tree, userId)) {
            known.add(text(rule.getAsJsonObject(), "ruleId"));
        }
        JsonArray saved = new JsonArray();
        for (JsonElement element : sent) {
            JsonObject rule = element.getAsJsonObject().deepCopy();
            String ruleId = text(rule, "ruleId");
            if (ruleId.isEmpty()) {
                rule.addProperty("ruleId", newId("rule-" + userId + "-", known));
            } else if (!known.contains(ruleId)) {
                return StandInServer.Response.json(200, answer(true, "Notification rule " + ruleId + " not found"));
            }
            JsonObject preferences = rule.getAsJsonObject("notificationPreferences");
            if (preferences != null && text(preferences, "preferenceId").isEmpty()) {
                preferences.addProperty("preferenceId", "pref-" + text(rule, "ruleId"));
            }
            saved.add(rule);
        }
        if (!tree.has("notificationRules") || !tree.get("notificationRules").isJsonObject()) {
            tree.add("notificationRules", new JsonObject());
        }
        JsonObject entry = new JsonObject();
        entry.add("userNotificationRules", saved);
        tree.getAsJsonObject("notificationRules").add(userId, entry);
        JsonObject answer = answer(false, "Notification rules saved");
        answer.add("userNotificationRules", saved.deepCopy());
        return StandInServer.Response.json(200, answer);
    }

    private static StandInServer.Response refused() {
        JsonObject refused = new JsonObject();
        refused.addProperty("error", true);
        refused.addProperty("Message", "Failed to authenticate token.");
        return StandInServer.Response.json(401, refused);
    }

    private static JsonArray storedRules(JsonObject tree, String userId) {
        JsonElement all = tree.get("notificationRules");
        if (all == null || !all.isJsonObject() || !all.getAsJsonObject().has(userId)) {
            return new JsonArray();
        }
        JsonElement rules = all.getAsJsonObject().getAsJsonObject(userId).get("userNotificationRules");
        return rules != null && rules.isJsonArray() ? rules.getAsJsonArray() : new JsonArray();
    }

    /** prefix + the first number from 1 on that makes an id not in known; the id is added to known. */
    private static String newId(String prefix, Set<String> known) {
        int n = 1;
        while (known.contains(prefix + n)) {
            n++;
        }
        known.add(prefix + n);
        return prefix + n;
    }

    private static JsonObject answer(boolean error, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("message", message);
        return answer;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
