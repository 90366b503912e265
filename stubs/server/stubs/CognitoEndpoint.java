// Part of the stand-in server: Amazon Cognito Identity, the two calls of the SDK's credentials
// provider (AWS JSON 1.1, POST /cognito/ with the call named in X-Amz-Target). GetId gives an
// identity id made for the pool; GetCredentialsForIdentity gives generated temporary credentials
// for that id, valid for an hour. The stand-ins for the other AWS services do not check them.
package stubs;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class CognitoEndpoint {

    private static final String CONTENT_TYPE = "application/x-amz-json-1.1";

    private CognitoEndpoint() {
    }

    static StandInServer.Response handle(StandInServer.Request request, JsonObject tree) {
        String target = request.headers.getFirst("X-Amz-Target");
        JsonObject body = request.bodyJson().getAsJsonObject();
        JsonObject answer = new JsonObject();
        if ("AWSCognitoIdentityService.GetId".equals(target)) {
            String poolId = body.get("IdentityPoolId").getAsString();
            String region = poolId.substring(0, poolId.indexOf(':'));
            answer.addProperty("IdentityId", region + ":" + UUID.randomUUID());
        } else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", "ASIA" + random(16));
            credentials.addProperty("SecretKey", random(40));
            credentials.addProperty("SessionToken", random(64));
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            answer.addProperty("IdentityId", body.get("IdentityId").getAsString());
            answer.add("Credentials", credentials);
        } else {
            answer.addProperty("__type", "UnknownOperationException");
            answer.addProperty("message", "The stand-in does not serve " + target);
            return StandInServer.Response.bytes(400, CONTENT_TYPE, answer.toString().getBytes(StandardCharsets.UTF_8));
        }
        return StandInServer.Response.bytes(200, CONTENT_TYPE, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String random(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        return text.substring(0, length);
    }
}
