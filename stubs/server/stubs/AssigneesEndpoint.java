// Part of the stand-in server: the card service's assignees, the people of the tree's "assignees"
// (each with its departmentId). Two routes share GET /v1/assignees:
// byDepartment, for GET /v1/assignees?departmentId=<id> (Global.deptFilterwithId) from a signed-in
// user (CardServiceUser), answers {"Error":false,"Message":..,"Assignees":[..]} with the entries
// whose departmentId is <id> (userId, firstName, lastName, email, primaryPhone, departmentId), or
// {"Error":true,"Message":..} when the department has none; an unknown user is refused with 401.
// A GET /assignees without departmentId is left to the next route, handle, for the caller that
// CardsEndpoint.refusal accepts:
//   GET /v1/assignees?ticketNumber=<ticket>  (Global.deptFilter): those of the card's department,
//       its responsibleParty in firebase/<x-account-key>/yellowCards/<ticket>.
//   GET /v1/assignees?departmentId=<id>      (Global.deptFilterwithId): those of that department.
// Its answer is {"Error":false,"Message":..,"Assignees":[{userId, firstName, lastName, email,
// primaryPhone, departmentId}]}; a refusal (an unknown card, no such parameter) is
// {"Error":true,"Message":..}, both with status 200.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AssigneesEndpoint {

    private AssigneesEndpoint() {
    }

    static StandInServer.Response byDepartment(StandInServer.Request request, JsonObject tree) {
        String departmentId = request.query.get("departmentId");
        if (departmentId == null) {
            return null;
        }
        if (CardServiceUser.of(request, tree) == null) {
            return StandInServer.Response.json(401, StandInServer.error("Failed to authenticate token."));
        }
        JsonArray assignees = ofDepartment(tree, departmentId);
        if (assignees.size() == 0) {
            return StandInServer.Response.json(200, StandInServer.error("No assignees found for department " + departmentId));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Error", false);
        answer.addProperty("Message", "Assignees found");
        answer.add("Assignees", assignees);
        return StandInServer.Response.json(200, answer);
    }

    /** Copies of the tree's "assignees" whose departmentId is departmentId. */
    static JsonArray ofDepartment(JsonObject tree, String departmentId) {
        JsonArray found = new JsonArray();
        JsonElement all = tree.get("assignees");
        if (all == null || !all.isJsonArray()) {
            return found;
        }
        for (JsonElement assignee : all.getAsJsonArray()) {
            JsonElement department = assignee.getAsJsonObject().get("departmentId");
            if (department != null && department.getAsString().equals(departmentId.trim())) {
                found.add(assignee.deepCopy());
            }
        }
        return found;
    }

    static StandInServer.Response handle(StandInServer.Request request, JsonObject tree) {
        String refusal = CardsEndpoint.refusal(request, tree);
        if (refusal != null) {
            return CardsEndpoint.refuse(refusal);
        }
        BigDecimal department;
        if (request.query.containsKey("ticketNumber")) {
            String ticketNumber = request.query.get("ticketNumber").trim();
            JsonElement tenant = CardsEndpoint.tenant(request, tree);
            JsonElement cards = tenant.getAsJsonObject().get("yellowCards");
            JsonElement card = cards != null && cards.isJsonObject() && !ticketNumber.isEmpty() ? cards.getAsJsonObject().get(ticketNumber) : null;
            if (card == null || !card.isJsonObject() || !isNumber(card.getAsJsonObject().get("responsibleParty"))) {
                return CardsEndpoint.refuse("No yellow card " + ticketNumber + " with a department");
            }
            department = card.getAsJsonObject().get("responsibleParty").getAsBigDecimal();
        } else if (request.query.containsKey("departmentId")) {
            try {
                department = new BigDecimal(request.query.get("departmentId").trim());
            } catch (NumberFormatException e) {
                return CardsEndpoint.refuse("departmentId must be a number");
            }
        } else {
            return CardsEndpoint.refuse("ticketNumber or departmentId is required");
        }
        JsonArray assignees = new JsonArray();
        for (JsonObject assignee : assignees(tree)) {
            JsonElement id = assignee.get("departmentId");
            if (isNumber(id) && id.getAsBigDecimal().compareTo(department) == 0) {
                assignees.add(CardsEndpoint.restCopy(assignee));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Error", false);
        answer.addProperty("Message", assignees.size() + " assignees");
        answer.add("Assignees", assignees);
        return StandInServer.Response.json(200, answer);
    }

    /** The tree's "assignees", whether kept as a list or as a map. */
    private static List<JsonObject> assignees(JsonObject tree) {
        List<JsonObject> assignees = new ArrayList<>();
        JsonElement node = tree.get("assignees");
        if (node == null) {
            return assignees;
        }
        List<JsonElement> items = new ArrayList<>();
        if (node.isJsonArray()) {
            for (JsonElement item : node.getAsJsonArray()) {
                items.add(item);
            }
        } else if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                items.add(entry.getValue());
            }
        }
        for (JsonElement item : items) {
            if (item.isJsonObject()) {
                assignees.add(item.getAsJsonObject());
            }
        }
        return assignees;
    }

    private static boolean isNumber(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
    }
}
