/*
 * Adds the same three CORS headers to every response, allowing one origin, a fixed set of request
 * headers and the common HTTP methods. The allowed origin is read from the JNDI property
 * approveHost when the filter is initialized, and the built-in default stays when the lookup
 * fails.
 */
package se.pelrabex.approve.filters;

import javax.annotation.PostConstruct;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

@Provider
@PreMatching
public class CorsFilter implements ContainerResponseFilter {

    private static final Logger LOG = Logger.getLogger(CorsFilter.class.getName());
    /**
     * Static, so an init in any instance changes the origin for all instances.
     */
    private static String approveHost = "https://app.example";

    @PostConstruct
    public void init() {
        try {
            InitialContext ictx = new InitialContext();
            Object property = ictx.lookup("approveHost");
            // A missing or non-String value leaves the current origin unchanged.
            if (property instanceof String) {
                approveHost = (String) property;
            }
        } catch (NamingException e) {
            /* ignored */
        }
        LOG.info("Will use CORS headers for '" + approveHost + "'. Set JNDI property approveHost to change it.");
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // add appends, so a header already set elsewhere would end up with two values.
        responseContext.getHeaders().add("Access-Control-Allow-Origin", approveHost);
        responseContext.getHeaders().add("Access-Control-Allow-Headers", "origin, content-type, accept, authorization");
        responseContext.getHeaders().add("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
    }

}
