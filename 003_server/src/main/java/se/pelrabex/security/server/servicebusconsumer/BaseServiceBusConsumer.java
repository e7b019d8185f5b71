/*
 * Listens on a Service Bus topic subscription for Key Vault change events and passes each matching
 * key to the subclass hook handleKeyRotation. initialize runs once after injection. It reads JNDI
 * settings, stops early in dev mode or when a local key vault path is bound, and otherwise builds
 * a peek-lock receiver and starts a polling loop on the managed executor. processMessage parses
 * each message, filters it and settles it by completing or abandoning it. The volatile isRunning
 * flag is shared between that loop and cleanup, which stops the loop before closing the receiver.
 */
package se.pelrabex.security.server.servicebusconsumer;

import com.azure.core.amqp.AmqpRetryMode;
import com.azure.core.amqp.AmqpRetryOptions;
import com.azure.core.credential.TokenCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.DefaultAzureCredentialBuilder;
import com.azure.messaging.servicebus.ServiceBusClientBuilder;
import com.azure.messaging.servicebus.ServiceBusException;
import com.azure.messaging.servicebus.ServiceBusReceivedMessage;
import com.azure.messaging.servicebus.ServiceBusReceiverClient;
import com.azure.messaging.servicebus.models.ServiceBusReceiveMode;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import se.pelrabex.security.api.keys.KeyNames;
import se.pelrabex.security.api.keys.KeyVault;
import se.pelrabex.security.server.keyvault.CachedKeyVault;

/**
 * Subclasses supply handleKeyRotation and can call invalidateCacheIfEnabled to drop cached copies
 * of the rotated key.
 */
public abstract class BaseServiceBusConsumer {

    private static final Logger LOGGER = Logger.getLogger(BaseServiceBusConsumer.class.getName());

    /**
     * Stays null when initialize returns early or fails, so the listener is never started and
     * cleanup skips closing it.
     */
    private ServiceBusReceiverClient receiverClient;
    /**
     * Starts true and is set false only by cleanup, while the listener thread reads it; volatile
     * makes that write visible to the loop.
     */
    private volatile boolean isRunning = true;

    @Resource
    private ManagedExecutorService executorService;

    /**
     * Consulted only for its runtime type: when it is a CachedKeyVault, invalidateCacheIfEnabled
     * removes entries from it.
     */
    @Inject
    private KeyVault keyVault;

    @PostConstruct
    public void initialize() {
        try {
            var ctx = new InitialContext();

            try {
                // Only the string "true", in any letter case, disables the consumer; an unbound
                // name throws NamingException, which is swallowed so startup continues.
                String devMode = (String) ctx.lookup("devMode");
                if ("true".equalsIgnoreCase(devMode)) {
                    LOGGER.log(Level.INFO, "devMode is 'true'. Skipping Azure Service Bus consumer initialization.");
                    return;
                }

            } catch (NamingException e) {
                // devMode not configured, continue
            }

            try {
                // We just need to check for existence, not use the value here.
                ctx.lookup("jndi/KeyVault/path");
                // Reaching this line means the lookup succeeded, whatever value is bound, so no
                // receiver is built.
                LOGGER.log(Level.INFO, "Local Key Vault is configured (jndi/KeyVault/path is set). Skipping Azure Service Bus consumer initialization.");
                return;

            } catch (NamingException e) {
                // jndi/KeyVault/path is not set, so it's safe to proceed.
            }

            // Unlike the optional lookups above, these three are not caught one by one: an unbound
            // name throws NamingException to the outer handler, leaving receiverClient null.
            String fullyQualifiedNamespace = (String) ctx.lookup("fullyQualifiedNamespace");
            String topicName = (String) ctx.lookup("topicName");
            String subscriptionName = (String) ctx.lookup("subscriptionName");

            // Covers names that are bound to null or to blank text; in either case nothing is
            // built.
            if (fullyQualifiedNamespace == null || fullyQualifiedNamespace.isBlank()
                    || topicName == null || topicName.isBlank()
                    || subscriptionName == null || subscriptionName.isBlank()) {
                LOGGER.log(Level.SEVERE, "Missing required JNDI properties for Service Bus (fullyQualifiedNamespace/topicName/subscriptionName). Skipping initialization.");
                return;
            }

            LOGGER.log(Level.INFO, "Successfully looked up Service Bus JNDI resources.");
            LOGGER.log(Level.INFO, "Building Service Bus receiver client for namespace: {0}", fullyQualifiedNamespace);

            TokenCredential credential = getCredential(ctx);

            // Retry delays grow exponentially from the 8-second base, with at most 5 retries and a
            // one-minute timeout for each try.
            AmqpRetryOptions retryOptions = new AmqpRetryOptions()
                    .setDelay(Duration.ofSeconds(8))
                    .setMaxRetries(5)
                    .setTryTimeout(Duration.ofMinutes(1))
                    .setMode(AmqpRetryMode.EXPONENTIAL);

            // PEEK_LOCK locks each received message instead of removing it, so processMessage must
            // settle every message with complete or abandon.
            receiverClient = new ServiceBusClientBuilder()
                    .fullyQualifiedNamespace(fullyQualifiedNamespace)
                    .credential(credential)
                    .retryOptions(retryOptions)
                    .receiver()
                    .topicName(topicName)
                    .subscriptionName(subscriptionName)
                    .receiveMode(ServiceBusReceiveMode.PEEK_LOCK)
                    .buildClient();

            LOGGER.log(Level.INFO, "Service Bus receiver client created successfully.");

            // Called only after receiverClient is assigned, which the listener task relies on.
            startListening();

        } catch (NamingException ex) {
            LOGGER.log(Level.SEVERE, "Could not look up core JNDI resources. Service Bus client cannot be created.", ex);
        } catch (Exception ex) {
            // Credential and builder failures end up here; initialize still returns normally, and
            // the bean is left without a receiver.
            LOGGER.log(Level.SEVERE, "Failed to build Service Bus client. Authentication or connection failed.", ex);
        }
    }

    /**
     * Called on the listener thread for each Key Vault event whose ObjectName matches a KeyNames
     * entry; if it throws, the message is abandoned instead of completed.
     */
    protected abstract void handleKeyRotation(KeyNames keyName);

    /**
     * The cache bucket is chosen from the enum constant name, not the key id. ASYMMETRIC must be
     * tested before SYMMETRIC because any name that contains ASYMMETRIC also contains SYMMETRIC
     * and would otherwise go to the symmetric cache.
     */
    protected void invalidateCacheIfEnabled(KeyNames keyName) {
        if (!(keyVault instanceof CachedKeyVault)) {
            return;
        }

        LOGGER.log(Level.INFO, "Base consumer invalidating cache for key: {0}", keyName.keyName());
        var cachedKeyVault = (CachedKeyVault) keyVault;
        var enumConstantName = keyName.name();
        var keyId = keyName.keyName();

        if (enumConstantName.contains("ASYMMETRIC")) {
            cachedKeyVault.invalidateAsymmetricKey(keyId);
        } else if (enumConstantName.contains("SYMMETRIC")) {
            cachedKeyVault.invalidateSymmetricKey(keyId);
        } else if (enumConstantName.contains("TOKEN")) {
            cachedKeyVault.invalidateSecret(keyId);
        } else {
            // A constant name with none of the three markers leaves any cached value in place.
            LOGGER.log(Level.WARNING, "Could not determine key type for cache invalidation for enum ''{0}''. No cache entry was removed.", enumConstantName);
        }
    }

    /**
     * Gets the appropriate TokenCredential for Azure authentication. It first attempts to use a ClientSecretCredential by looking
     * up clientID, clientSecret, and tenantID JNDI properties. If these are not found, it falls back to the DefaultAzureCredential.
     *
     * @param ctx The InitialContext for JNDI lookups.
     * @return A configured TokenCredential instance.
     */
    private TokenCredential getCredential(InitialContext ctx) {
        try {
            LOGGER.log(Level.INFO, "Attempting to use ClientSecretCredential...");
            // All three lookups must succeed. If any one is unbound, the NamingException skips the
            // rest and the default credential chain is used, so a partial set of values is
            // discarded.
            String clientID = (String) ctx.lookup("jndi/KeyVault/clientID");
            String clientSecret = (String) ctx.lookup("jndi/KeyVault/clientSecret");
            String tenantID = (String) ctx.lookup("jndi/KeyVault/tenantID");
            LOGGER.log(Level.INFO, "Found ClientSecretCredentials development JNDI properties. Building ClientSecretCredential.");
            return new ClientSecretCredentialBuilder()
                    .clientId(clientID)
                    .tenantId(tenantID)
                    .clientSecret(clientSecret)
                    .build();
        } catch (NamingException e) {
            LOGGER.log(Level.INFO, "ClientSecretCredentials JNDI properties not found. Falling back to DefaultAzureCredential");
            return new DefaultAzureCredentialBuilder().build();
        }
    }

    private void startListening() {
        // Each pass waits up to 30 seconds for at most 10 messages and handles them one by one on
        // this thread, so a slow handleKeyRotation delays the next receive. After a failure the
        // task pauses 5 seconds; if that pause is interrupted, the restored flag ends the loop at
        // the next check.
        executorService.submit(() -> {
            LOGGER.log(Level.INFO, "Message listener task started.");
            while (isRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    receiverClient.receiveMessages(10, Duration.ofSeconds(30)).forEach(this::processMessage);
                } catch (ServiceBusException ex) {
                    LOGGER.log(Level.WARNING, "A ServiceBusException occurred. Retrying connection. Error: " + ex.getReason(), ex);
                    sleep(5000);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "An unexpected error occurred in the message receiving loop. Will continue.", e);
                    sleep(5000);
                }
            }
            LOGGER.log(Level.INFO, "Message listener task has stopped.");
        });
    }

    private void processMessage(ServiceBusReceivedMessage message) {
        // If shutdown was requested while waiting, abandon the message and exit.
        if (!isRunning) {
            receiverClient.abandon(message);
            return;
        }

        // Parse failures, unrelated events and events without data are completed so they are not
        // redelivered. An exception anywhere in this block, including one from handleKeyRotation,
        // abandons the message so it can be delivered again.
        try {
            var bodyBytes = message.getBody().toBytes();
            var messageBody = new String(bodyBytes, StandardCharsets.UTF_8);

            LOGGER.log(Level.INFO, "Received message ID: {0}, Body: {1}", new Object[]{message.getMessageId(), messageBody});

            var event = parseEvent(messageBody);

            if (event == null) {
                LOGGER.log(Level.WARNING, "Could not parse event from message. Completing");
                receiverClient.complete(message);
                return;
            }

            // A missing eventType becomes "Unknown", which fails the prefix test, so the message
            // is completed as a non-KeyVault event.
            var eventType = event.getString("eventType", "Unknown");

            if (!eventType.startsWith("Microsoft.KeyVault")) {
                LOGGER.log(Level.INFO, "Received non-KeyVault event. Ignoring");
                receiverClient.complete(message);
                return;
            }

            // Presence and JSON null are checked first because getJsonObject throws
            // ClassCastException on a JSON null.
            if (!event.containsKey("data") || event.isNull("data")) {
                LOGGER.log(Level.WARNING, "Event did not contain a 'data' object. Completing. Message ID: " + message.getMessageId());
                receiverClient.complete(message);
                return;
            }

            // A data value that is present but is not an object, such as a string, throws
            // ClassCastException, and the catch below abandons the message.
            var dataObject = event.getJsonObject("data");

            if (dataObject == null) {
                LOGGER.log(Level.WARNING, "Event did not contain a 'data' object. Completing.");
                receiverClient.complete(message);
                return;
            }

            // A missing ObjectName gives null, which lookupKeyName turns into empty, so the
            // warning is logged and the message is still completed.
            String objectName = dataObject.getString("ObjectName", null);

            lookupKeyName(objectName).ifPresentOrElse(
                    this::handleKeyRotation,
                    () -> LOGGER.log(Level.WARNING, "No key rotation logic defined for key: {0}", objectName)
            );

            // Completion happens whether or not a KeyNames match was found, so events for unknown
            // object names are not retried.
            receiverClient.complete(message);
            LOGGER.log(Level.INFO, "Successfully processed and completed message ID: {0}", message.getMessageId());

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error processing message ID: " + message.getMessageId() + ". Abandoning.", e);
            receiverClient.abandon(message);
        }
    }

    /**
     * Null or whitespace-only names return empty without scanning. Otherwise every constant is
     * compared case-insensitively, and the first match in declaration order wins.
     */
    private Optional<KeyNames> lookupKeyName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return Optional.empty();
        }
        // This logic assumes KeyNames.keyName() does not contain conflicting names via different casing (e.g., "key1" and "KEY1").
        for (var key : KeyNames.values()) {
            if (key.keyName().equalsIgnoreCase(name)) {
                return Optional.of(key);
            }
        }
        return Optional.empty();
    }

    private JsonObject parseEvent(String messageBody) {
        // Use a try-with-resources block to ensure the JsonReader is closed.
        try (var jsonReader = Json.createReader(new StringReader(messageBody))) {
            var jsonValue = jsonReader.read();

            // An array body is treated as a batch of events, and only its first element is used.
            // An empty array gives null, and a first element that is not an object throws, so the
            // catch also returns null.
            if (jsonValue.getValueType() == JsonValue.ValueType.ARRAY) {
                var eventGridArray = (JsonArray) jsonValue;
                return eventGridArray.isEmpty() ? null : eventGridArray.getJsonObject(0);
            }

            if (jsonValue.getValueType() == JsonValue.ValueType.OBJECT) {
                return (JsonObject) jsonValue;
            }

            // Scalar bodies, such as a bare string or number, end up here.
            LOGGER.log(Level.WARNING, "Unexpected JSON type in message body: " + jsonValue.getValueType());
            return null;

        } catch (Exception e) {
            // Returning null instead of rethrowing means malformed JSON gets completed by
            // processMessage, not abandoned.
            LOGGER.log(Level.SEVERE, "Error parsing event message as JSON: " + messageBody, e);
            return null;
        }
    }

    @PreDestroy
    public void cleanup() {
        // The order of steps matters. isRunning is cleared first so the loop and any in-flight
        // processMessage stop taking work. The executor then gets up to 30 seconds before it is
        // forced. The receiver is closed only after that, once the task has finished or been
        // interrupted.
        LOGGER.log(Level.INFO, "Initiating shutdown of Service Bus consumer...");

        // Signal the listener loop to stop.
        isRunning = false;

        if (executorService != null) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                    LOGGER.log(Level.WARNING, "Executor did not terminate in 30 seconds. Forcing shutdown.");
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                LOGGER.log(Level.WARNING, "Shutdown was interrupted. Forcing executor shutdown.");
                executorService.shutdownNow();
                // Restores the interrupt flag after forcing the shutdown so the caller can still
                // see the interruption.
                Thread.currentThread().interrupt();
            }
        }

        // Close the Service Bus client connection.
        if (receiverClient != null) {
            LOGGER.log(Level.INFO, "Closing Service Bus receiver client.");
            try {
                // A failure while closing is only logged, so the final shutdown message is still
                // written.
                receiverClient.close();
                LOGGER.log(Level.INFO, "Service Bus receiver client closed successfully.");
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while closing the Service Bus client.", e);
            }
        }

        LOGGER.log(Level.INFO, "Service Bus consumer has been shut down.");
    }

    /**
     * A helper to sleep and re-interrupt the thread if necessary.
     *
     * @param millis The number of milliseconds to sleep.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag instead of throwing lets the listener loop see the interrupt in
            // its while condition and exit.
            Thread.currentThread().interrupt();
        }
    }
}
