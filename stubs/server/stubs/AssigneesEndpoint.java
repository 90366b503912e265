// Part of the stand-in server: the card service's assignees of a department. GET
// /assignees?departmentId=<id> from a signed-in user (CardServiceUser) answers
// {"Error":false,"Message":..,"Assignees":[..]} with the entries of the tree's "assignees" whose
// departmentId is <id> (userId, firstName, lastName, email, primaryPhone, departmentId), or
// {"Error":true,"Message":..} when the department has none; an unknown user is refused with 401.
// A GET /assignees without departmentId is another form of the call, left to the next route.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
}
