package com.calberel.utils.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Process-wide in-memory cache, shared by all requests and background jobs. Entries live in named
 * regions, under one key or a pair of keys, until they are replaced or removed. Values are kept as
 * they are, not copied or serialised.
 */
public class CacheHelper {

    private static final Logger log = Logger.getLogger(CacheHelper.class);

    /** How long getAndBlock waits for another thread's add before giving up on it. */
    private static final long BLOCK_TIMEOUT_MILLIS = 10000L;

    /** Joins the two keys of a two-key entry into one key of its region. */
    private static final char KEY_SEPARATOR = '\u001F';

    private static final CacheHelper instance = new CacheHelper();

    private final Map<String, Map<String, Object>> regions = new ConcurrentHashMap<String, Map<String, Object>>();

    /** Keys (region + separator + key) missed by getAndBlock and not added since, and so locked. */
    private final Set<String> blocked = new HashSet<String>();

    private CacheHelper() {
    }

    public static CacheHelper getInstance() {
        return instance;
    }

    /**
     * Caches the value, replacing any earlier one, and releases a getAndBlock lock on the key. A
     * null value removes the entry.
     */
    public void add(String region, String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            getRegion(region).remove(key);
        } else {
            getRegion(region).put(key, value);
        }
        unblock(region, key);
    }

    public void add(String region, String key1, String key2, Object value) {
        add(region, getKey(key1, key2), value);
    }

    /**
     * Null when nothing is cached under the key.
     */
    public Object get(String region, String key) {
        if (key == null) {
            return null;
        }
        return getRegion(region).get(key);
    }

    public Object get(String region, String key1, String key2) {
        return get(region, getKey(key1, key2));
    }

    /**
     * Like get, but a miss locks the key for the caller, who is expected to add a value under it:
     * another getAndBlock on the same key waits until that add (or at most BLOCK_TIMEOUT_MILLIS,
     * after which it takes the lock over), so only one thread creates the value.
     */
    public Object getAndBlock(String region, String key) {
        if (key == null) {
            return null;
        }
        String lock = region + KEY_SEPARATOR + key;
        synchronized (blocked) {
            long until = System.currentTimeMillis() + BLOCK_TIMEOUT_MILLIS;
            while (blocked.contains(lock)) {
                long wait = until - System.currentTimeMillis();
                if (wait <= 0) {
                    log.warn("No value added to cache region " + region + " for key " + key + " in time; taking over its lock");
                    break;
                }
                try {
                    blocked.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return get(region, key);
                }
            }
            Object value = get(region, key);
            if (value == null) {
                blocked.add(lock);
            }
            return value;
        }
    }

    /**
     * Removes the entry and returns its value, or null when nothing was cached.
     */
    public Object getAndRemove(String region, String key) {
        if (key == null) {
            return null;
        }
        return getRegion(region).remove(key);
    }

    /**
     * A snapshot of the keys of the region, in no particular order. Two-key entries appear under
     * their joined key.
     */
    public List<String> getKeys(String region) {
        return new ArrayList<String>(getRegion(region).keySet());
    }

    private Map<String, Object> getRegion(String region) {
        Map<String, Object> map = regions.get(region);
        if (map == null) {
            synchronized (regions) {
                map = regions.get(region);
                if (map == null) {
                    map = new ConcurrentHashMap<String, Object>();
                    regions.put(region, map);
                }
            }
        }
        return map;
    }

    private void unblock(String region, String key) {
        synchronized (blocked) {
            if (blocked.remove(region + KEY_SEPARATOR + key)) {
                blocked.notifyAll();
            }
        }
    }

    private static String getKey(String key1, String key2) {
        return key1 + KEY_SEPARATOR + key2;
    }
}
