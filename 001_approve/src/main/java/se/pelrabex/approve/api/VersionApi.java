/*
 * Reports the deployed back end's version as JSON. It reads the version property from the Maven
 * pom.properties packaged in the web application, parses it into major, minor and patch numbers,
 * and returns the raw string together with the parsed parts. The ServletContext is injected by
 * JAX-RS, and the resource lookup depends on it.
 */
package se.pelrabex.approve.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/version")
public class VersionApi {

    private static final Logger LOG = Logger.getLogger(VersionApi.class.getName());

    private final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @Context
    private ServletContext context;

    public VersionApi() {
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Returns the current version of 2c8 Approve API")
    public Response getVersion() throws IOException {

        // A missing pom.properties or a failed read throws RuntimeException here, so the request
        // fails instead of returning a version.
        String version = findApproveBackEndVersion();

        // A version string that does not parse also throws here and fails the request.
        SemanticVersion semver = new SemanticVersion(version);
        Version v = new Version(version, semver);

        // Jackson writes both objects through their getters, for example
        // {"version":"1.4.2-SNAPSHOT","semver":{"major":1,"minor":4,"patch":2}}.
        return Response.ok(OBJECT_MAPPER.writeValueAsString(v)).build();
    }

    private String findApproveBackEndVersion() {
        String resource = "/META-INF/maven/se.pelrabex/approve-backend/pom.properties";
        // The path is resolved inside the web application, and getResourceAsStream returns null
        // when nothing is there.
        InputStream input = context.getResourceAsStream(resource);
        if (input == null) {
            throw new RuntimeException("Could not find resource " + resource);
        }

        Properties properties = new Properties();
        // Java 9 try-with-resources on the existing variable closes the stream after loading, on
        // success and on failure.
        try (input) {
            properties.load(input);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to load pom.properties", ex);
        }

        // "-1" is used when the property is absent, and it parses as major -1.
        return properties.getProperty("version", "-1");
    }

    /**
     * Immutable pair of the raw version text and its parsed form.
     */
    public static class Version {

        private final String version;
        private final SemanticVersion semver;

        public Version(String version, SemanticVersion semver) {
            this.version = version;
            this.semver = semver;
        }

        public String getVersion() {
            return version;
        }

        public SemanticVersion getSemver() {
            return semver;
        }
    }

    public static class SemanticVersion {

        private final int major;
        private final int minor;
        private final int patch;

        /**
         * Anything after the first '-' is ignored, and missing parts default to 0. For example,
         * "1.4.2-SNAPSHOT" gives 1.4.2, "2.1" gives 2.1.0, "3" gives 3.0.0 and "-1" gives -1.0.0.
         * More than three parts throws IllegalArgumentException, and a non-numeric part throws
         * NumberFormatException.
         */
        public SemanticVersion(String version) {
            if (version == null) {
                throw new IllegalArgumentException("version is null");
            }

            int idx = version.indexOf("-");

            if (idx > 0) {
                // Strip any qualifier after the first '-', but keep a leading minus sign
                version = version.substring(0, idx);
            }

            // The dot is escaped because split takes a regex. split drops trailing empty strings,
            // so "1.2." gives two parts (1.2.0), while "1..2" has an empty middle part and throws
            // NumberFormatException.
            String[] parts = version.split("\\.");

            if (parts.length == 3) {
                this.major = Integer.parseInt(parts[0]);
                this.minor = Integer.parseInt(parts[1]);
                this.patch = Integer.parseInt(parts[2]);
            } else if (parts.length == 2) {
                this.major = Integer.parseInt(parts[0]);
                this.minor = Integer.parseInt(parts[1]);
                this.patch = 0;
            } else if (parts.length == 1) {
                this.major = Integer.parseInt(parts[0]);
                this.minor = 0;
                this.patch = 0;
            } else {
                throw new IllegalArgumentException("Could not parse version: '" + version + "'");
            }

        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getPatch() {
            return patch;
        }

    }

}
