// Part of the stand-in server: points the AWS SDK at the stand-ins for S3 and Cognito. The SDK
// takes its service endpoints from a regions file when the JVM system property
// com.amazonaws.regions.RegionUtils.fileOverride names one; this writes such a file whose
// us-east-1 (the region of Application.Global) sends "s3" to <server>/s3 and "cognito-identity"
// to <server>/cognito, and sets the property, unless it is already set.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class AwsRegionsFile {

    static final String PROPERTY = "com.amazonaws.regions.RegionUtils.fileOverride";
    static final String S3_PATH = "/s3";
    static final String COGNITO_PATH = "/cognito";

    private AwsRegionsFile() {
    }

    /** Writes the regions file for the server at address (http://host:port) and names it in the property. */
    static void pointAwsAt(String address) {
        if (System.getProperty(PROPERTY) != null) {
            return;
        }
        URI uri = URI.create(address);
        String host = uri.getHost() + ":" + uri.getPort();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<XmlFile>\n"
                + "  <Regions>\n"
                + "    <Region>\n"
                + "      <Name>us-east-1</Name>\n"
                + "      <Domain>amazonaws.com</Domain>\n"
                + endpoint("s3", host + S3_PATH)
                + endpoint("cognito-identity", host + COGNITO_PATH)
                + "    </Region>\n"
                + "  </Regions>\n"
                + "</XmlFile>\n";
        try {
            File file = File.createTempFile("standin-aws-regions", ".xml");
            file.deleteOnExit();
            Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
            System.setProperty(PROPERTY, file.getAbsolutePath());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write the AWS regions file", e);
        }
    }

    private static String endpoint(String service, String hostname) {
        return "      <Endpoint>\n"
                + "        <ServiceName>" + service + "</ServiceName>\n"
                + "        <Http>true</Http>\n"
                + "        <Https>true</Https>\n"
                + "        <Hostname>" + hostname + "</Hostname>\n"
                + "      </Endpoint>\n";
    }
}
