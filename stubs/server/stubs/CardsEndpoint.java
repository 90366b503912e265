// Part of the stand-in server: the card service's two card queries, answered from the yellowCards
// of the tenant that the x-account-key header names (the tree's firebase/<accountKey>/yellowCards).
//   GET /v1/yellowcards/filter?page=N&key=value&...        (Global.filterURL)
//   GET /v1/yellowcards/submitted?submittedBy=<email>&...  (Global.getSubmittedByMeCards)
// Every key=value narrows the cards: the value is a comma-separated list, one of which the card's
// field must equal, and an empty value narrows nothing (the scope "state=" of a user of all
// locations). status and priority are the card's own fields, responsibleDepartment its
// responsibleParty (the department id), state its address's stateShortName or state, submittedBy
// its submitter's email; any other key is the card's own field of that name, or else its address's.
// The caller is checked as the service does: x-user must be a user of that account whose token or
// authToken is the x-access-token. The answer is {"Error":false,"Message":..,"YellowCard":[..]},
// the cards in Firebase's REST form; a refusal is {"Error":true,"Message":..}, both with status
// 200, as the app reads them. The filter query gives page N (0 the first) of PAGE_SIZE cards,
// oldest first (the list shows its last row at the top); the submitted query gives all the
// submitter's cards, newest first (that list reads top down).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class CardsEndpoint {

    static final int PAGE_SIZE = 50;

    private CardsEndpoint() {
    }

    static StandInServer.Response filter(StandInServer.Request request, JsonObject tree) {
        String refusal = refusal(request, tree);
        if (refusal != null) {
            return refuse(refusal);
        }
        int page;
        try {
            page = Integer.parseInt(request.query.containsKey("page") ? request.query.get("page").trim() : "");
        } catch (NumberFormatException e) {
            page = -1;
        }
        if (page < 0) {
            return refuse("page must be a whole number from 0");
        }
        List<JsonObject> cards = matching(tenant(request, tree), request.query, "page");
        Collections.sort(cards, BY_DATE_CREATED);
        int from = Math.min(cards.size(), page * PAGE_SIZE);
        return cardsAnswer(cards.subList(from, Math.min(cards.size(), from + PAGE_SIZE)));
    }

    static StandInServer.Response submitted(StandInServer.Request request, JsonObject tree) {
        String refusal = refusal(request, tree);
        if (refusal != null) {
            return refuse(refusal);
        }
        String submittedBy = request.query.get("submittedBy");
        if (submittedBy == null || submittedBy.trim().isEmpty()) {
            return refuse("submittedBy is required");
        }
        List<JsonObject> cards = matching(tenant(request, tree), request.query, null);
        Collections.sort(cards, Collections.reverseOrder(BY_DATE_CREATED));
        return cardsAnswer(cards);
    }

    /**
     * Why the caller is refused, or null: the account must be a tenant of the tree, and x-user a
     * user of it whose token or authToken is the x-access-token.
     */
    static String refusal(StandInServer.Request request, JsonObject tree) {
        String account = header(request, "x-account-key");
        if (account.isEmpty() || !tenant(request, tree).isJsonObject()) {
            return "Unknown account " + account;
        }
        String phone = header(request, "x-user");
        String token = header(request, "x-access-token");
        for (JsonElement element : tree.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            JsonObject profile = user.has("profile") ? user.getAsJsonObject("profile") : new JsonObject();
            if (phone.equals(text(user, "phoneNumber")) && account.equals(text(profile, "accountKey"))
                    && !token.isEmpty() && (token.equals(text(profile, "token")) || token.equals(text(profile, "authToken")))) {
                return null;
            }
        }
        return "Invalid user or access token";
    }

    /** The tenant's node, firebase/<x-account-key> (JsonNull when there is none). */
    static JsonElement tenant(StandInServer.Request request, JsonObject tree) {
        return FirebaseEndpoint.get(tree, Arrays.asList("firebase", header(request, "x-account-key")));
    }

    static StandInServer.Response refuse(String message) {
        return StandInServer.Response.json(200, StandInServer.error(message));
    }

    /** A copy of a stored node as the service gives it: arrays as arrays, whole numbers plain. */
    static JsonElement restCopy(JsonElement stored) {
        return plainNumbers(FirebaseEndpoint.toRest(stored));
    }

    /** The tenant's cards whose fields hold one of the values of every query key but skipKey. */
    private static List<JsonObject> matching(JsonElement tenant, Map<String, String> query, String skipKey) {
        List<JsonObject> cards = new ArrayList<>();
        JsonElement yellowCards = tenant.isJsonObject() ? tenant.getAsJsonObject().get("yellowCards") : null;
        if (yellowCards == null || !yellowCards.isJsonObject()) {
            return cards;
        }
        for (Map.Entry<String, JsonElement> entry : yellowCards.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject card = entry.getValue().getAsJsonObject();
            boolean matches = true;
            for (Map.Entry<String, String> condition : query.entrySet()) {
                if (!condition.getKey().equals(skipKey) && !holdsOneOf(card, condition.getKey(), condition.getValue())) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                cards.add(card);
            }
        }
        return cards;
    }

    private static boolean holdsOneOf(JsonObject card, String key, String values) {
        List<String> wanted = new ArrayList<>();
        for (String value : values.split(",")) {
            if (!value.trim().isEmpty()) {
                wanted.add(value.trim());
            }
        }
        if (wanted.isEmpty()) {
            return true;
        }
        for (JsonElement field : fields(card, key)) {
            for (String value : wanted) {
                if (equal(field, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The card's values that a query key is compared with. */
    static List<JsonElement> fields(JsonObject card, String key) {
        JsonObject address = card.has("address") && card.get("address").isJsonObject() ? card.getAsJsonObject("address") : new JsonObject();
        List<JsonElement> fields = new ArrayList<>();
        switch (key) {
            case "responsibleDepartment":
                fields.add(card.get("responsibleParty"));
                break;
            case "state":
                fields.add(address.get("stateShortName"));
                fields.add(address.get("state"));
                break;
            case "submittedBy":
                fields.add(card.has("submittedBy") && card.get("submittedBy").isJsonObject() ? card.getAsJsonObject("submittedBy").get("email") : null);
                break;
            default:
                fields.add(card.has(key) ? card.get(key) : address.get(key));
        }
        return fields;
    }

    /** Numbers compare as numbers (1 equals "1" and 1.0); other values as text, ignoring case. */
    private static boolean equal(JsonElement field, String value) {
        if (field == null || !field.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive primitive = field.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            try {
                return primitive.getAsBigDecimal().compareTo(new BigDecimal(value)) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return primitive.getAsString().equalsIgnoreCase(value);
    }

    private static final Comparator<JsonObject> BY_DATE_CREATED = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject a, JsonObject b) {
            return text(a, "dateCreated").compareTo(text(b, "dateCreated"));
        }
    };

    private static StandInServer.Response cardsAnswer(List<JsonObject> cards) {
        JsonArray array = new JsonArray();
        for (JsonObject card : cards) {
            array.add(restCopy(card));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Error", false);
        answer.addProperty("Message", array.size() + " yellow cards");
        answer.add("YellowCard", array);
        return StandInServer.Response.json(200, answer);
    }

    /** Whole numbers written as such (a phone stored as 5.5501003E9 comes out as 5550100300). */
    private static JsonElement plainNumbers(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), plainNumbers(entry.getValue()));
            }
            return copy;
        }
        if (value.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : value.getAsJsonArray()) {
                copy.add(plainNumbers(item));
            }
            return copy;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            BigDecimal number = value.getAsBigDecimal();
            try {
                return new JsonPrimitive(number.longValueExact());
            } catch (ArithmeticException notWhole) {
                return value;
            }
        }
        return value;
    }

    private static String header(StandInServer.Request request, String name) {
        String value = request.headers.getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }
}
