/*
 * Turns every exception thrown by a resource into an HTTP response. Web exceptions keep their own
 * response, and all others become a generic 500 error.
 */
package se.pelrabex.approve.filters;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import java.util.logging.Level;
import java.util.logging.Logger;

@Provider
public class GenericExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger LOG = Logger.getLogger(GenericExceptionMapper.class.getName());

    @Override
    public Response toResponse(Throwable ex) {
        if (ex instanceof WebApplicationException) {
            WebApplicationException webException = (WebApplicationException) ex;
            // Keeps the exception's status and entity, but forces the content type to
            // application/json.
            return Response.fromResponse(webException.getResponse()).type("application/json").build();
        }
        // Details are only logged, and the client receives a fixed plain-text message.
        LOG.log(Level.WARNING, "Request caused exception", ex);
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
        return Response.status(status).entity("An internal server error occurred").type("text/plain").build();
    }

}
