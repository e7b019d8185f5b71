/*
 * Registers the JAX-RS application, serving its resources under /api/.
 */
package se.pelrabex.approve;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/api/")
public class ApproveApplication extends Application {
}
