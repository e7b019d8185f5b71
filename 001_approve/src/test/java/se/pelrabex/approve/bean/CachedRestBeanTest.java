/*
 * Tests CachedRestBean against one stub shared by the class. A context is cached per token,
 * repository and model; it is reused while fresh and reloaded after removeContext, after it grows
 * stale, or after cleanCache drops it. Instead of waiting, the tests move the timestamps in the
 * private loadedAt map back through reflection.
 */
package se.pelrabex.approve.bean;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.approve.MTServer;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.stubs.mt.MTServerStub;

class CachedRestBeanTest {

    private static MTServerStub server;

    @BeforeAll
    static void start() throws Exception {
        server = MTServer.start("8.4.1");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static void age(CachedRestBean bean, int seconds) throws Exception {
        Field loadedAt = CachedRestBean.class.getDeclaredField("loadedAt");
        loadedAt.setAccessible(true);
        ((Map<String, LocalDateTime>) loadedAt.get(bean)).replaceAll((key, time) -> time.minusSeconds(seconds));
    }

    @Test
    void contextsAreCachedPerTokenUntilStaleOrRemoved() throws Exception {
        CachedRestBean bean = new CachedRestBean();
        ContainerRequestContext request = MTServer.request(server, MTServer.BO);
        RestContext first = bean.getContext(request, 3, 10);
        assertSame(first, bean.getContext(request, 3, 10));
        // A different user's token and a different model id each get their own context, not the
        // cached one.
        assertNotSame(first, bean.getContext(MTServer.request(server, MTServer.CECILIA), 3, 10));
        assertNotSame(first, bean.getContext(request, 3, 11));

        bean.removeContext(request, 3, 10);
        RestContext second = bean.getContext(request, 3, 10);
        assertNotSame(first, second);

        // An entry aged 5 seconds is still reused. After 11 more seconds it is 16 seconds old and
        // gets reloaded, so the freshness limit lies above 5 and at most at 16 seconds.
        age(bean, 5);
        assertSame(second, bean.getContext(request, 3, 10));
        age(bean, 11);
        assertNotSame(second, bean.getContext(request, 3, 10));
    }

    @Test
    void hourlyCleaningDropsStaleEntries() throws Exception {
        CachedRestBean bean = new CachedRestBean();
        ContainerRequestContext request = MTServer.request(server, MTServer.BO);
        RestContext first = bean.getContext(request, 3, 10);
        // cleanCache is private and is called by reflection. A fresh entry survives it.
        Method clean = CachedRestBean.class.getDeclaredMethod("cleanCache");
        clean.setAccessible(true);
        clean.invoke(bean);
        assertSame(first, bean.getContext(request, 3, 10));
        age(bean, 11);
        clean.invoke(bean);
        // Moving the times forward again would make a surviving entry look fresh, so the new
        // context here can only come from the entry that cleanCache removed.
        age(bean, -11);
        assertNotSame(first, bean.getContext(request, 3, 10));
    }
}
