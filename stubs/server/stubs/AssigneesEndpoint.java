// Part of the stand-in server: the card service's assignees, the people of the tree's "assignees"
// (each with its departmentId), for the caller that CardsEndpoint.refusal accepts.
//   GET /v1/assignees?ticketNumber=<ticket>  (Global.deptFilter): those of the card's department,
//       its responsibleParty in firebase/<x-account-key>/yellowCards/<ticket>.
//   GET /v1/assignees?departmentId=<id>      (Global.deptFilterwithId): those of that department.
// The answer is {"Error":false,"Message":..,"Assignees":[{userId, firstName, lastName, email,
// primaryPhone, departmentId}]}; a refusal (an unknown card, no such parameter, a department
// without assignees) is
// {"Error":true,"Message":..}, both with status 200.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

final class AssigneesEndpoint {

    private AssigneesEndpoint() {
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
        for (JsonElement item : tree.getAsJsonArray("assignees")) {
            JsonObject assignee = item.getAsJsonObject();
            JsonElement id = assignee.get("departmentId");
            if (isNumber(id) && id.getAsBigDecimal().compareTo(department) == 0) {
                assignees.add(CardsEndpoint.restCopy(assignee));
            }
        }
        if (assignees.size() == 0) {
            return CardsEndpoint.refuse("No assignees found for department " + department.toPlainString());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Error", false);
        answer.addProperty("Message", assignees.size() + " assignees");
        answer.add("Assignees", assignees);
        return StandInServer.Response.json(200, answer);
    }

    private static boolean isNumber(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
    }
}
