/*
 * Exposes GET endpoints under /test that only throw exceptions, so the JAX-RS runtime's error
 * handling can be triggered on demand.
 */
package se.pelrabex.approve.api;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/test")
public class TestApi {

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("500")
    public Response getInternalServerError() {
        // No Response is ever returned; the unchecked exception leaves the method for the runtime
        // to handle.
        throw new RuntimeException("test exception");
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("400")
    public Response getNotFound() {
        throw new NotFoundException();
    }
}
