package se.pelrabex.approve.filters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Filters Jersey REST endpoint calls to a specific MTServer by connecting to the
 * servers <i>version</i> endpoint and checking the result against the
 * compatible version range read from the compatibility file.
 */


@Provider
@Priority(2)
public class MTServerVersionCheckFilter implements ContainerRequestFilter {

    private final static Logger LOG = Logger.getLogger(MTServerVersionCheckFilter.class.getName());

    /**Cache entry time-to-live in seconds, or in other words, the time for which the
     * same result can be used before the REST version is checked again.*/
    private final static int TTL = 90;

    /**Cache for knowing if MTServer has been version checked before, and if the result
     * was success or not*/
    private final static Map<String, Boolean> versionCheckStatus = new ConcurrentHashMap<>();

    /**Cache for knowing the check time per MTServer.*/
    private final static Map<String, LocalDateTime> versionCheckTime = new ConcurrentHashMap<>();

    /**The allowed version range*/
    private final VersionRange versionRange;

    public MTServerVersionCheckFilter() {
        // Loaded once per filter instance, while the result caches are static and shared by all
        // instances.
        versionRange = VersionRange.fromCompatibilityFile();
        LOG.info("Approve is compatible 2c8 Server versions " + versionRange.getCompatibleRangeDescription());
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext) {
        // The URL comes from a request property, not from the request URI, and is also the cache
        // key.
        String serverURL = (String) containerRequestContext.getProperty("serverUrl");
        String versionEndpointURI = String.format("%s/MTServer-WEB/ws/api/v1/version", serverURL);
        try {
            String actual = null;
            // A check runs only when this server has no cached result or its result is older than
            // TTL. Requests without a serverUrl property are never checked and never aborted.
            if(serverURL != null && (!versionCheckStatus.containsKey(serverURL) || isStale(versionCheckTime.get(serverURL)))) {

                //Check version against endpoint
                HttpClient httpClient  = HttpClient.newHttpClient();
                HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(versionEndpointURI)).build();
                HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

                //Build api version
                ObjectNode responseBody = (ObjectNode) new ObjectMapper().readTree(httpResponse.body());
                int major =  responseBody.get("major").asInt();
                int minor =  responseBody.get("minor").asInt();
                int update =  responseBody.get("update").asInt();
                // For example, major 8, minor 4, update 1 gives "8.4-u1".
                actual = String.format("%s.%s-u%s", major, minor, update);

                //Check version against our range
                versionCheckStatus.put(serverURL, versionRange.isCompatible(major, minor, update));
                // The time is stored together with the status, so isStale is only called with a
                // time that exists.
                versionCheckTime.put(serverURL, LocalDateTime.now());
            }

            //Return error if something went wrong
            if(serverURL != null && (!versionCheckStatus.containsKey(serverURL) || !versionCheckStatus.get(serverURL))) {
                String expected = versionRange.getCompatibleRangeDescription();
                LOG.severe("MTServer REST API is too old, expected " + expected + " was " + actual);
                containerRequestContext.abortWith (
                        Response.status(Response.Status.BAD_GATEWAY).entity(
                                "MT Server version is old. Version " + expected + " or newer is required.").build());
            }
        } catch (Exception ex) {
            // Unreachable servers, non-object bodies and missing version fields all end here. The
            // request then continues unaborted, and nothing is cached, so the next request tries
            // the check again.
            LOG.log(Level.WARNING, "Failed to check MTServers REST API version. URL was " + versionEndpointURI, ex);
        }
    }

    /**
     * @param date to check for staleness
     * @return true if the difference between the given date and {@link LocalDateTime#now()}
     * is greater than {@link #TTL}
     */
    private boolean isStale(LocalDateTime date) {
        // toSeconds truncates, so an entry 90.9 seconds old is still fresh and one 91 seconds old
        // is stale.
        return Duration.between(date, LocalDateTime.now()).toSeconds() > TTL;
    }

    /**
     * An inclusive version range. Comparisons against the minimum and maximum only
     * consider the parts that both versions have, so a version sharing a common
     * prefix with a bound counts as equal to that bound.
     */
    static class VersionRange {

        /**
         * The file to read compatibility range from.
         */
        private static final String DEFAULTS_RESOURCE_PATH = "/compatibility.properties";
        /**
         * Property key for the minimum version
         */
        private static final String MT_VERSION_MIN = "mt.version.min";
        /**
         * Property key for the maximum version
         */
        private static final String MT_VERSION_MAX = "mt.version.max";

        private final int [] minVersion;
        private final int [] maxVersion;

        public static VersionRange fromCompatibilityFile() {
            Properties properties = new Properties();
            try (InputStream input = VersionRange.class.getResourceAsStream(DEFAULTS_RESOURCE_PATH)){
                properties.load(input);
            } catch (IOException ex) {
                throw new RuntimeException("Failed to load " + DEFAULTS_RESOURCE_PATH, ex);
            }

            // Get the min and max versions
            String minStr = properties.getProperty(MT_VERSION_MIN);
            // The missing-key and parse checks below throw at construction, so the filter cannot
            // be created without a usable range.
            if (minStr == null) {
                throw new RuntimeException("Property '" + MT_VERSION_MIN + "' is missing from " + DEFAULTS_RESOURCE_PATH);
            }
            String maxStr = properties.getProperty(MT_VERSION_MAX);
            if (maxStr == null) {
                throw new RuntimeException("Property '" + MT_VERSION_MAX + "' is missing from " + DEFAULTS_RESOURCE_PATH);
            }

            //Transform string to versions
            int[] minVersion, maxVersion;
            try { minVersion = toVersionArr(minStr); } catch (Exception ex) {
                throw new RuntimeException("Failed to parse property " + MT_VERSION_MIN + ": '" + minStr + "'");
            }
            try { maxVersion = toVersionArr(maxStr); } catch (Exception ex) {
                throw new RuntimeException("Failed to parse property " + MT_VERSION_MAX + ": '" + maxStr + "'");
            }

            //Return the result
            return new VersionRange(minVersion, maxVersion);
        }

        /**
         * Transform a string representation of a version to an array
         * of the versions parts.
         * @param str like {@code "8.4.1"}
         * @return array like {@code [8, 4, 1]}
         */
        private static int[] toVersionArr(String str) {
            // For example, "8.4.1" gives [8, 4, 1]. A non-numeric or empty part makes parseInt
            // throw, which the callers turn into a parse error or pass on.
            return Arrays.stream(str.split("\\."))
                    .mapToInt(Integer::parseInt)
                    .toArray();
        }

        public static VersionRange fromVersions(String min, String max) {
            return new VersionRange(toVersionArr(min), toVersionArr(max));
        }

        private VersionRange(int[] minVersion, int[] maxVersion) {
            this.minVersion = minVersion;
            this.maxVersion = maxVersion;
        }

        /**
         * Test if the given version is compatible with this range.
         *
         * @param major version part
         * @param minor version part
         * @param update version part
         * @return <code>true</code> if the given version is encompassed by this range,
         *          <code>false</code> otherwise
         */
        public boolean isCompatible(int major, int minor, int update) {
            // The server version always has three parts, so the bounds decide how many parts take
            // part in each comparison.
            int [] version = new int[]{major, minor, update};
            return isEqualOrAboveMin(version) && isEqualOrBelowMax(version);
        }

        /**
         * Test if the given version is inclusively above the minimum version.
         * @param version of the MTServer
         * @return <code>true</code> if the given version is above or equal to the
         *           minimum version of this range.
         */
        private boolean isEqualOrAboveMin(int [] version) {
            // Only the common prefix is compared. With min [8, 4], version 8.4.0 and 8.4.7 both
            // compare equal and pass, and 8.3.9 fails at the second part.
            final int len = Math.min(version.length, minVersion.length);
            for (int i = 0; i < len; i++) {
                if (version[i] > minVersion[i]) { return true; }
                if (version[i] < minVersion[i]) { return false; }
            }
            return true;
        }

        /**
         * Test if the given version is inclusively below the maximum version.
         * @param version of the MTServer
         * @return <code>true</code> if the given version is below or equal to the
         *           maximum version of this range.
         */
        private boolean isEqualOrBelowMax(int [] version) {
            // Same prefix rule as the minimum. With max [9], any 9.x.y passes, while 10.0.0 fails
            // at the first part.
            final int len = Math.min(version.length, maxVersion.length);
            for (int i = 0; i < len; i++) {
                if (version[i] < maxVersion[i]) { return true; }
                if (version[i] > maxVersion[i]) { return false; }
            }
            return true;
        }

        public String getCompatibleRangeDescription() {
            // For example, min [8, 4] and max [9] give "[8.4-9]".
            return "[" +
                    Arrays.stream(minVersion).mapToObj(Integer::toString)
                            .collect(Collectors.joining(".")) +
                    "-" +
                    Arrays.stream(maxVersion).mapToObj(Integer::toString)
                            .collect(Collectors.joining(".")) +
                    "]";
        }
    }
}
