/*
 * Tests the message handling of BaseServiceBusConsumer without a Service Bus connection. A
 * Consumer subclass records the key names it is asked to rotate, and mocks of the receiver client
 * and a CachedKeyVault are written into the base class's private fields by reflection. Each test
 * feeds a mocked message body through the private processMessage method, then checks whether the
 * receiver completed or abandoned the message and which cache invalidations reached the vault. The
 * last test instead calls initialize() under different naming bindings and counts
 * ServiceBusClientBuilder constructions to see when the bus is skipped.
 */
package se.pelrabex.security.server.servicebusconsumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.azure.core.util.BinaryData;
import com.azure.messaging.servicebus.ServiceBusClientBuilder;
import com.azure.messaging.servicebus.ServiceBusReceivedMessage;
import com.azure.messaging.servicebus.ServiceBusReceiverClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

import se.pelrabex.security.api.keys.KeyNames;
import se.pelrabex.security.api.keys.KeyVault;
import se.pelrabex.security.server.keyvault.CachedKeyVault;
import se.pelrabex.stubs.server.InMemoryNamingContextFactory;

class BaseServiceBusConsumerTest {

    /**
     * Records each key name handed to handleKeyRotation and then asks the base class to invalidate
     * it; setting fail makes the handler throw before recording anything, which drives the failure
     * path.
     */
    static class Consumer extends BaseServiceBusConsumer {
        final List<KeyNames> rotated = new ArrayList<>();
        boolean fail;

        @Override
        protected void handleKeyRotation(KeyNames keyName) {
            if (fail) {
                throw new IllegalStateException("handler failed");
            }
            rotated.add(keyName);
            invalidateCacheIfEnabled(keyName);
        }
    }

    private Consumer consumer;
    private ServiceBusReceiverClient receiver;
    private CachedKeyVault vault;

    /**
     * A fresh Consumer and fresh mocks for each test keep verify counts from carrying over; the
     * fields are written after construction, replacing what the constructor left in them.
     */
    @BeforeEach
    void setUp() throws Exception {
        consumer = new Consumer();
        receiver = mock(ServiceBusReceiverClient.class);
        vault = mock(CachedKeyVault.class);
        set("receiverClient", receiver);
        set("keyVault", vault);
    }

    /**
     * Removes every naming binding the initialize test may set, so later tests start without them.
     */
    @AfterEach
    void unbind() {
        for (String name : List.of("devMode", "jndi/KeyVault/path", "fullyQualifiedNamespace", "topicName", "subscriptionName")) {
            InMemoryNamingContextFactory.unbind(name);
        }
    }

    /**
     * getDeclaredField finds only fields declared on BaseServiceBusConsumer itself, not ones it
     * inherits.
     */
    private void set(String field, Object value) throws Exception {
        Field f = BaseServiceBusConsumer.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(consumer, value);
    }

    /**
     * Runs one message with the given text as its body through the private processMessage, and
     * returns the mock so the caller can verify complete or abandon on it.
     */
    private ServiceBusReceivedMessage process(String body) throws Exception {
        ServiceBusReceivedMessage message = mock(ServiceBusReceivedMessage.class);
        when(message.getBody()).thenReturn(BinaryData.fromString(body));
        Method m = BaseServiceBusConsumer.class.getDeclaredMethod("processMessage", ServiceBusReceivedMessage.class);
        m.setAccessible(true);
        m.invoke(consumer, message);
        return message;
    }

    /**
     * Builds one event in the shape the consumer reads: eventType at the top, and data.ObjectName
     * naming the key.
     */
    private static String event(String type, String objectName) {
        return "{\"eventType\":\"" + type + "\",\"data\":{\"ObjectName\":\"" + objectName + "\"}}";
    }

    @Test
    void rotationEventDropsTheKeyFromTheCache() throws Exception {
        // The object name is sent upper-cased inside a one-element JSON array, yet the vault must
        // be invalidated under the name as KeyNames gives it. The lookup therefore accepts the
        // upper-cased form, and an array body is read for its element.
        String id = KeyNames.IDP_ASYMMETRIC_SIGN_KEY.keyName().toUpperCase();
        ServiceBusReceivedMessage message = process("[" + event("Microsoft.KeyVault.SecretNewVersionCreated", id) + "]");
        verify(receiver).complete(message);
        verify(vault).invalidateAsymmetricKey(KeyNames.IDP_ASYMMETRIC_SIGN_KEY.keyName());
        // An asymmetric key's event must not also reach the symmetric cache.
        verify(vault, never()).invalidateSymmetricKey(org.mockito.ArgumentMatchers.anyString());

        // Both KeyNewVersionCreated and SecretNewVersionCreated count as rotations. The invalidate
        // method follows the kind of the named key, not the event type: a secret event for an
        // asymmetric key reached invalidateAsymmetricKey above.
        process(event("Microsoft.KeyVault.KeyNewVersionCreated", KeyNames.CO_SYMMETRIC_KEY.keyName()));
        verify(vault).invalidateSymmetricKey(KeyNames.CO_SYMMETRIC_KEY.keyName());
        process(event("Microsoft.KeyVault.SecretNewVersionCreated", KeyNames.FORTNOX_REFRESH_TOKEN.keyName()));
        verify(vault).invalidateSecret(KeyNames.FORTNOX_REFRESH_TOKEN.keyName());
        // The handler is called once per rotation, in message order.
        assertEquals(List.of(KeyNames.IDP_ASYMMETRIC_SIGN_KEY, KeyNames.CO_SYMMETRIC_KEY, KeyNames.FORTNOX_REFRESH_TOKEN), consumer.rotated);
    }

    @Test
    void otherMessagesAreCompletedAndIgnored() throws Exception {
        // Each of these bodies must still be completed: a non-vault event type, a missing
        // eventType, missing data, null data, a name not in KeyNames, an empty array, a bare
        // number and text that is not JSON.
        for (String body : List.of(
                event("Microsoft.Storage.BlobCreated", KeyNames.CO_SYMMETRIC_KEY.keyName()),
                "{\"data\":{\"ObjectName\":\"" + KeyNames.CO_SYMMETRIC_KEY.keyName() + "\"}}",
                "{\"eventType\":\"Microsoft.KeyVault.SecretNewVersionCreated\"}",
                "{\"eventType\":\"Microsoft.KeyVault.SecretNewVersionCreated\",\"data\":null}",
                event("Microsoft.KeyVault.SecretNewVersionCreated", "unknown-key"),
                "[]", "42", "not json")) {
            ServiceBusReceivedMessage message = process(body);
            verify(receiver).complete(message);
        }
        assertEquals(List.of(), consumer.rotated);
        verifyNoInteractions(vault);
    }

    @Test
    void failuresAbandonTheMessage() throws Exception {
        // data holding a string instead of an object is a failure and the message is abandoned,
        // unlike null data, which is completed and ignored.
        ServiceBusReceivedMessage notAnObject = process("{\"eventType\":\"Microsoft.KeyVault.SecretNewVersionCreated\",\"data\":\"text\"}");
        verify(receiver).abandon(notAnObject);
        // A throwing handler also leads to abandon, and nothing is recorded because the handler
        // throws before adding.
        consumer.fail = true;
        ServiceBusReceivedMessage handlerFailed = process(event("Microsoft.KeyVault.SecretNewVersionCreated", KeyNames.CO_SYMMETRIC_KEY.keyName()));
        verify(receiver).abandon(handlerFailed);
        consumer.fail = false;
        set("isRunning", false);
        // With isRunning cleared, an otherwise valid event is abandoned without the handler being
        // called.
        ServiceBusReceivedMessage stopping = process(event("Microsoft.KeyVault.SecretNewVersionCreated", KeyNames.CO_SYMMETRIC_KEY.keyName()));
        verify(receiver).abandon(stopping);
        assertEquals(List.of(), consumer.rotated);
    }

    @Test
    void plainVaultIsNotInvalidated() throws Exception {
        // invalidateCacheIfEnabled leaves a KeyVault that is not a CachedKeyVault untouched.
        KeyVault plain = mock(KeyVault.class);
        set("keyVault", plain);
        process(event("Microsoft.KeyVault.SecretNewVersionCreated", KeyNames.CO_SYMMETRIC_KEY.keyName()));
        verifyNoInteractions(plain);
    }

    @Test
    void devModeAndLocalVaultSkipServiceBus() {
        // Every ServiceBusClientBuilder created inside the block is replaced by a mock and
        // recorded, so constructed().size() counts the attempts to reach the bus.
        try (MockedConstruction<ServiceBusClientBuilder> builders = mockConstruction(ServiceBusClientBuilder.class)) {
            InMemoryNamingContextFactory.bind("fullyQualifiedNamespace", "ns.example");
            InMemoryNamingContextFactory.bind("topicName", "topic");
            InMemoryNamingContextFactory.bind("subscriptionName", "sub");
            // devMode is matched without regard to case: TRUE alone is enough to skip the builder.
            InMemoryNamingContextFactory.bind("devMode", "TRUE");
            new Consumer().initialize();
            InMemoryNamingContextFactory.bind("devMode", "false");
            // With devMode off, a bound jndi/KeyVault/path alone also skips the bus.
            InMemoryNamingContextFactory.bind("jndi/KeyVault/path", "/vault");
            new Consumer().initialize();
            assertEquals(0, builders.constructed().size());

            // Only with devMode false and no vault path is a builder created, and only once.
            InMemoryNamingContextFactory.unbind("jndi/KeyVault/path");
            new Consumer().initialize();
            assertEquals(1, builders.constructed().size());
        }
    }
}
