// Part of the stand-in server: the app store's page of an app, GET /store/apps/details?id=<app id>. It shows the
// current version that the tree's "storeVersions" holds for the app, in the store's markup of its "Current Version"
// entry followed by the next entry; an app it does not hold is not found.
package stubs;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class StorePageEndpoint {

    private StorePageEndpoint() {
    }

    static StandInServer.Response handle(StandInServer.Request request, JsonObject tree) {
        JsonObject versions = tree.getAsJsonObject("storeVersions");
        String id = request.query.get("id");
        if (id == null || !versions.has(id)) {
            return StandInServer.Response.bytes(404, "text/html; charset=utf-8", "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        String page = "<html><body><div class=\"hAyfc\"><div class=\"BgcNfc\">Current Version</div><span class=\"htlgb\"><div class=\"IQ1z0d\">"
                + "<span class=\"htlgb\">" + versions.get(id).getAsString() + "</span></div></span></div>"
                + "<div class=\"hAyfc\"><div class=\"BgcNfc\">Requires Android</div><span class=\"htlgb\"><div class=\"IQ1z0d\">"
                + "<span class=\"htlgb\">4.4 and up</span></div></span></div></body></html>";
        return StandInServer.Response.bytes(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
