package se.pelrabex.approve.filters;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.UnsupportedJwtException;

import javax.annotation.PostConstruct;
import javax.annotation.Priority;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Logger;

@Provider
@Priority(1)
public class AuthorizationTokenCheckFilter implements ContainerRequestFilter {

    private static final Logger LOG = Logger.getLogger(AuthorizationTokenCheckFilter.class.getName());
    private static final String BEARER = "Bearer ";
    /** The hosts of the MT Servers that a token's url claim may name: JNDI property mtServerHosts, comma separated. */
    private List<String> mtServerHosts = List.of("127.0.0.1");

    @Context
    private ResourceInfo resourceInfo;

    @PostConstruct
    public void init() {
        try {
            InitialContext ictx = new InitialContext();
            try {
                Object property = ictx.lookup("mtServerHosts");
                if (property instanceof String) {
                    mtServerHosts = List.of(((String) property).split(","));
                }
            } finally {
                ictx.close();
            }
        } catch (NamingException e) {
            /* ignored */
        }
    }

    /**
     * Check the {@code Authorization} header of the request for a bearer token
     * and store it, together with some of its claims, in the request context.
     * The token signature is not verified here.
     *
     * @param containerRequestContext HTTP request context to filter
     */
    @Override
    public void filter(ContainerRequestContext containerRequestContext) {
        if (resourceRequiresAuthorization(containerRequestContext)) {
            String authHeader = containerRequestContext.getHeaderString(HttpHeaders.AUTHORIZATION);

            if (authHeader != null && !authHeader.isBlank() && authHeader.startsWith(BEARER)) {
                String token = authHeader.substring(BEARER.length());
                String serverUrl = null;
                String userUUID = null;
                Boolean userIsAdmin = null;
                try {
                    serverUrl = getClaim(token, "url");
                    userUUID = getClaim(token, "sub");
                    userIsAdmin = "true".equals(getClaim(token, "content-admin"));
                } catch (ExpiredJwtException | MalformedJwtException | UnsupportedJwtException e) {
                    // JWT token is expired or invalid
                    containerRequestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                }
                containerRequestContext.setProperty("authHeader", authHeader);
                containerRequestContext.setProperty("authToken", token);
                if (serverUrl != null && !isMtServerHost(serverUrl)) {
                    // The claim is not verified, so only MT Servers on the configured hosts are called
                    containerRequestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                } else if (serverUrl != null) {
                    containerRequestContext.setProperty("serverUrl", serverUrl);
                }
                if (userUUID != null) {
                    containerRequestContext.setProperty("userUUID", userUUID);
                }
                if (userIsAdmin != null) {
                    containerRequestContext.setProperty("userIsAdmin", userIsAdmin);
                }
            } else {
                // JWT token is not present in request
                containerRequestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            }
        }
    }

    private boolean resourceRequiresAuthorization(ContainerRequestContext containerRequestContext) {
        if ("OPTIONS".equals(containerRequestContext.getMethod())) {
            return false;
        }

        List<PathSegment> pathSegments = containerRequestContext.getUriInfo().getPathSegments();
        PathSegment lastPathSegment = pathSegments.isEmpty() ? null : pathSegments.get(pathSegments.size() - 1);

        if (lastPathSegment != null) {
            if (lastPathSegment.getPath().matches("openapi.json")) {
                // No need for authorization to retrieve API definition
                return false;
            }
            if (lastPathSegment.getPath().matches("version")) {
                // No need for authorization to retrieve Approve version
                return false;
            }
            if (pathSegments.size() > 1 && pathSegments.get(0).getPath().matches("test")) {
                // No need for authorization to run API tests
                return false;
            }
        }
        return true;
    }

    private boolean isMtServerHost(String serverUrl) {
        try {
            return mtServerHosts.contains(new URI(serverUrl).getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private String getClaim(String token, String claim) {
        int dotIndex = token.lastIndexOf('.');
        String withoutSignature = token.substring(0, dotIndex + 1);

        Jwt<Header, Claims> claimsJws = Jwts.parser().parseClaimsJwt(withoutSignature);

        return (String) claimsJws.getBody().get(claim);
    }

}
