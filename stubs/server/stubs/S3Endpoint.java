// Part of the stand-in server: Amazon S3, path-style. PUT /s3/<bucket>/<key> stores the object's
// bytes (sent plain or in the SDK's aws-chunked form) with its content type under the tree's "s3"
// node, keyed "<bucket>/<key>", and also under "<bucket>-thumbnails/<key>" (as the backend function
// that makes thumbnails does), and answers its MD5 as the ETag, which the SDK checks; GET
// /s3/<bucket>/<key> (also a presigned URL: its query is not checked) or the public URL's
// /<bucket>/<key> answers the stored bytes, or S3's NoSuchKey error. Buckets may carry a prefix ("bucket/accountKey"), as the app's do.
package stubs;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

final class S3Endpoint {

    private static final String ROOT = "s3";

    private S3Endpoint() {
    }

    static StandInServer.Response put(StandInServer.Request request, JsonObject tree) throws Exception {
        byte[] data = request.body;
        String contentSha = request.headers.getFirst("x-amz-content-sha256");
        String contentEncoding = request.headers.getFirst("Content-Encoding");
        if ((contentSha != null && contentSha.startsWith("STREAMING-"))
                || (contentEncoding != null && contentEncoding.contains("aws-chunked"))) {
            data = unchunk(data);
        }
        String contentType = request.headers.getFirst("Content-Type");
        JsonObject object = new JsonObject();
        object.addProperty("contentType", contentType == null ? "binary/octet-stream" : contentType);
        object.addProperty("data", Base64.getEncoder().encodeToString(data));
        if (!tree.has(ROOT)) {
            tree.add(ROOT, new JsonObject());
        }
        String key = key(request);
        tree.getAsJsonObject(ROOT).add(key, object);
        // The backend function's work: the thumbnail, the same bytes, under "<bucket>-thumbnails/<key>".
        tree.getAsJsonObject(ROOT).add(key.replaceFirst("/", "-thumbnails/"), object);
        return StandInServer.Response.bytes(200, "application/xml", new byte[0]).header("ETag", etag(data));
    }

    static StandInServer.Response get(StandInServer.Request request, JsonObject tree) throws Exception {
        String key = key(request);
        JsonObject objects = tree.getAsJsonObject(ROOT);
        if (objects == null || !objects.has(key)) {
            String error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><Key>" + key + "</Key></Error>";
            return StandInServer.Response.bytes(404, "application/xml", error.getBytes(StandardCharsets.UTF_8));
        }
        JsonObject object = objects.getAsJsonObject(key);
        byte[] data = Base64.getDecoder().decode(object.get("data").getAsString());
        return StandInServer.Response.bytes(200, object.get("contentType").getAsString(), data).header("ETag", etag(data));
    }

    /** "<bucket>/<key>" from the path /s3/<bucket>/<key> or /<bucket>/<key>, decoded. */
    private static String key(StandInServer.Request request) {
        String path = request.path.startsWith(AwsRegionsFile.S3_PATH + "/") ? request.path.substring(AwsRegionsFile.S3_PATH.length()) : request.path;
        return StandInServer.decode(path.substring(1).replace("+", "%2B"));
    }

    /**
     * The payload of an aws-chunked body: chunks of "<hex size>;chunk-signature=<sig>\r\n<bytes>\r\n",
     * ending with a chunk of size 0.
     */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt(semicolon < 0 ? header : header.substring(0, semicolon), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String etag(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.append('"').toString();
    }
}
