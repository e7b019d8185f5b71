package se.pelrabex.stubs.server;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * STAND-IN for the application server's naming: an InitialContextFactory, chosen with
 * -Djava.naming.factory.initial=se.pelrabex.stubs.server.InMemoryNamingContextFactory, whose
 * contexts look names up in one map that the run fills through {@link #bind}. An unbound name
 * throws NameNotFoundException; a context supports lookup by String and close only.
 */
public class InMemoryNamingContextFactory implements InitialContextFactory {

    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<>();

    public static void bind(String name, Object value) {
        BINDINGS.put(name, value);
    }

    public static void unbind(String name) {
        BINDINGS.remove(name);
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "lookup":
                    String name = String.valueOf(args[0]);
                    if (!BINDINGS.containsKey(name)) {
                        throw new NameNotFoundException(name);
                    }
                    return BINDINGS.get(name);
                case "close":
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
