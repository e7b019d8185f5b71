/*
 * Keeps loaded REST contexts in memory, keyed by auth token, repository id and model id, so
 * repeated requests within TTL seconds reuse one load. getContext builds the key, calls loadData
 * when the entry is absent or stale, and then records the load time. An hourly timer drops every
 * entry whose load time is older than TTL. cachedContexts holds the contexts and loadedAt holds
 * their load times, both under the same key.
 */
package se.pelrabex.approve.bean;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ws.rs.container.ContainerRequestContext;

import se.pelrabex.approve.helper.RestServiceHelper;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.mt.rest.RestDocument;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestObject;
import se.pelrabex.mt.rest.RestService;

@Singleton
public class CachedRestBean {

  private static final Logger LOG = Logger.getLogger(CachedRestBean.class.getName());

  /**
   * Lifetime of an entry in seconds. An entry loaded at 12:00:00 is stale at 12:00:11 (11 > 10)
   * but not at 12:00:10.
   */
  private static final int TTL = 10;

  private final ConcurrentHashMap<String, RestContext> cachedContexts;
  private final ConcurrentHashMap<String, LocalDateTime> loadedAt;

  public CachedRestBean() {
    cachedContexts = new ConcurrentHashMap<>();
    loadedAt = new ConcurrentHashMap<>();
  }

  /**
   * Loads first when the key is missing or stale, then returns the cached context. isStale is only
   * reached when the key is present. The time is stored after loadData, so a load that throws
   * records no new time.
   */
  public RestContext getContext(final ContainerRequestContext context, final long repoID, final long modelID) {
    String token = (String) context.getProperty("authToken");
    String cacheID = getCacheID(token, repoID, modelID);

    if (!cachedContexts.containsKey(cacheID) || isStale(cacheID)) {
      loadData(context, repoID, modelID, cacheID);
      loadedAt.put(cacheID, LocalDateTime.now());
    }

    return cachedContexts.get(cacheID);
  }

  public void removeContext(final ContainerRequestContext context, final long repoID, final long modelID) {
    String token = (String) context.getProperty("authToken");
    String cacheID = getCacheID(token, repoID, modelID);
    cachedContexts.remove(cacheID);
  }


  /**
   * Creates a context for this one model with all data types and all model, document and object
   * expansions, loads it, and stores it under cacheID. If load throws, nothing is stored.
   */
  private void loadData(final ContainerRequestContext context,
                        final long repoID,
                        final long modelID, final String cacheID) {
    RestService restService = RestServiceHelper.createRest(context);
    RestContext ctx = restService.createContext(repoID,
      Set.of(modelID),
      Set.of(RestContext.DataType.ALL),
      Set.of(RestModel.ModelExpansions.values()),
      Set.of(RestDocument.DocumentExpansions.values()),
      Set.of(RestObject.ObjectExpansions.values()));
    try {
      ctx.load(null);
      cachedContexts.put(cacheID, ctx);
    }
    finally {
      if (ctx.isLoaded()) {
        ctx.dispose();
      }
    }
  }

  /**
   * Runs at the start of every hour as a non-persistent timer, so the schedule is not kept across
   * a server restart.
   */
  @Schedule(hour = "*/1", persistent = false)
  private void cleanCache() {
    try {
      if (!cachedContexts.isEmpty()) {
        LOG.log(Level.INFO, "Cache Cleaning.");
        List<String> toBeRemoved = new ArrayList<>();
        loadedAt.forEach((key, time) -> {
          if (Duration.between(time, LocalDateTime.now()).toSeconds() > TTL) {
            toBeRemoved.add(key);
          }
        });
        // Keys are gathered first so that the removed count is known for the log line.
        toBeRemoved.forEach(key -> {
          cachedContexts.remove(key);
          loadedAt.remove(key);
        });

        LOG.log(Level.INFO, String.format("Removed %d entries from cache. %d entries remaining in cache.",
          toBeRemoved.size(), cachedContexts.size()));
      }
    }
    catch (Throwable throwable) {
      // Any error is logged here rather than thrown out of the timer callback.
      LOG.log(Level.SEVERE, "Error occurred when cleaning cache.", throwable);
    }
  }

  /**
   * Joins the parts with dashes: token abc, repository 3 and model 42 give abc-3-42. A missing
   * token property gives null-3-42.
   */
  private String getCacheID(final String token, final long repoID, final long modelID) {
    return token + "-" + repoID + "-" + modelID;
  }

  private boolean isStale(final String cacheID) {
    return Duration.between(loadedAt.get(cacheID), LocalDateTime.now()).toSeconds() > TTL;
  }
}
