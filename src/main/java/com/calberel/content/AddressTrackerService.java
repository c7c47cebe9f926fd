package com.calberel.content;

import com.calberel.content.util.AddressTracker;
import com.calberel.kiwi.Environment;
import com.calberel.utils.cache.CacheHelper;

import javax.persistence.Transient;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Event-scoped component with no fields of its own. Trackers live in the cache under the
 * "AddressTracker" region, keyed by environment uid and then remote address.
 */
@Name("addressTrackerService")
@Scope(ScopeType.EVENT)
public class AddressTrackerService {

    private static final Logger log = Logger.getLogger(AddressTrackerService.class);

    /// BEGIN STATELESS METHODS

    /**
     * Add one activity for the address and content of an Opinion
     *
     * @param opinion
     */
    public void addActivity(Opinion opinion) {
        addActivity(opinion.getRemoteAddress(), getKey(opinion), opinion.getEnvironment());
    }

    /**
     * Get the activity count for the address and content of an Opinion
     *
     * @param opinion
     */
    public Integer getActivityCount(Opinion opinion) {
        return getActivityCount(opinion.getRemoteAddress(), getKey(opinion), opinion.getEnvironment());
    }

    private static String getKey(Opinion opinion) {
        // Counts are kept per opinion class and per content item, as "<opinion class
        // name>_<content B uid>".
        return opinion.getClass().getName() + "_" + opinion.getRelationship().getContentB().getUid();
    }

    //Get an Address Tracker
    @Transient
    public AddressTracker getAddressTracker(String remoteAddress, Environment environment) {
        AddressTracker ret = (AddressTracker) CacheHelper.getInstance().get("AddressTracker", environment.getUid(), remoteAddress);
        // A tracker missing from the cache is created here but never stored. Only addActivity
        // writes trackers back.
        if (ret == null) {
            ret = new AddressTracker(remoteAddress);
        }
        return ret;
    }

    /**
     * Add one activity for an address and key
     *
     * @param remoteAddress
     * @param key
     * @param environment
     */
    public void addActivity(String remoteAddress, String key, Environment environment) {
        AddressTracker tracker = (AddressTracker) CacheHelper.getInstance().get("AddressTracker", environment.getUid(), remoteAddress);
        if (null == tracker) {
            // The constructor that takes a key records this first activity itself.
            tracker = new AddressTracker(remoteAddress, key);
        } else {
            tracker.addActivity(key);
        }
        // Written back in both branches, so a newly created tracker is stored too.
        CacheHelper.getInstance().add("AddressTracker", environment.getUid(), remoteAddress, tracker);
    }

    /**
     * Get the activity count for an address and key
     *
     * @param remoteAddress
     * @param key
     * @param environment
     */
    public Integer getActivityCount(String remoteAddress, String key, Environment environment) {
        // Zero when the address has no cached tracker.
        Integer ret = 0;
        AddressTracker tracker = (AddressTracker) CacheHelper.getInstance().get("AddressTracker", environment.getUid(), remoteAddress);
        if (tracker != null) {
            ret = tracker.getCount(key);
        }
        return ret;
    }
}
