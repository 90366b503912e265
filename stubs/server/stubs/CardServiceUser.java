// Part of the stand-in server: who a card-service request comes from. The app sends the account
// key (x-account-key), the user's phone number (x-user) and an access token (x-access-token: the
// "token" or the "authToken" that the sign-in gave); the user is the one of the tree's "users"
// with that phone number, account key and token.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class CardServiceUser {

    private CardServiceUser() {
    }

    /** The profile of the user the request's headers name, with its phoneNumber; null when they name none. */
    static JsonObject of(StandInServer.Request request, JsonObject tree) {
        String phone = request.headers.getFirst("x-user");
        String accountKey = request.headers.getFirst("x-account-key");
        String token = request.headers.getFirst("x-access-token");
        if (phone == null || accountKey == null || token == null || token.isEmpty()) {
            return null;
        }
        for (JsonObject user : SignInEndpoint.users(tree)) {
            JsonObject profile = user.getAsJsonObject("profile");
            if (profile != null && phone.trim().equals(text(user, "phoneNumber"))
                    && accountKey.equals(text(profile, "accountKey"))
                    && (token.equals(text(profile, "token")) || token.equals(text(profile, "authToken")))) {
                JsonObject found = profile.deepCopy();
                found.addProperty("phoneNumber", text(user, "phoneNumber"));
                return found;
            }
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
