// Part of the stand-in server: the sign-in service. POST /users/login with the JSON body
// {"phoneNumber": .., "password": .., "pushNotificationToken": ..} is checked against the tree's
// "users" (a list of {"phoneNumber", "password", "profile"}); a match keeps the push token
// on the user and answers the profile with the phone number.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

final class SignInEndpoint {

    private SignInEndpoint() {
    }

    static StandInServer.Response login(StandInServer.Request request, JsonObject tree) {
        String phoneNumber;
        String password;
        JsonObject body;
        try {
            body = request.bodyJson().getAsJsonObject();
            phoneNumber = text(body, "phoneNumber");
            password = text(body, "password");
        } catch (JsonParseException | IllegalStateException e) {
            return StandInServer.Response.json(400, StandInServer.error("The body must be JSON with phoneNumber and password"));
        }
        for (JsonElement element : tree.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (phoneNumber.trim().equals(text(user, "phoneNumber")) && password.equals(text(user, "password"))) {
                // Kept on the user, so the service knows where to push.
                user.addProperty("pushNotificationToken", text(body, "pushNotificationToken"));
                JsonObject data = user.has("profile") ? user.getAsJsonObject("profile").deepCopy() : new JsonObject();
                data.addProperty("phoneNumber", text(user, "phoneNumber"));
                JsonObject answer = new JsonObject();
                answer.addProperty("Error", false);
                answer.addProperty("Message", "Login successful");
                answer.add("Data", data);
                return StandInServer.Response.json(200, answer);
            }
        }
        return StandInServer.Response.json(401, StandInServer.error("Invalid phone number or password"));
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
