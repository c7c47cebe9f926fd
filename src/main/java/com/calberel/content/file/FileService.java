package com.calberel.content.file;

import com.calberel.content.Image;

import java.util.HashMap;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Sends retrieve, persist and delete to a strategy chosen by the exact runtime class name of the
 * argument.
 */
@Name("fileService")
@Scope(ScopeType.EVENT)
public class FileService {

    /** Map stores all registered FileServiceStrategy objects, where key = class name. */
    private Map<String, FileServiceStrategy> strategies = new HashMap<String, FileServiceStrategy>();

    /**
     * Every instance registers the Image strategy, because the component is rebuilt for each
     * event.
     */
    public FileService() {
        registerStrategy(Image.class, new ImageFileSystemStrategy());
    }

    /**
     * Register strategy for specified class.
     * Do nothing if either class or strategy is null
     */
    public final void registerStrategy(
            final Class clazz,
            final FileServiceStrategy strategy) {
        // A null class or strategy is ignored. Registering a class again replaces its earlier
        // strategy.
        if ((clazz != null) && (strategy != null)) {
            strategies.put(clazz.getName(), strategy);
        }
    }

    /**
     * Get Object (i.e. image) for specified Object.
     *
     * @param obj -- Object for which to retrieve the Object
     * @return -- Object (i.e. image)
     */
    public final Object retrieve(final Object obj) {
        return retrieve(obj, this.getStrategy(obj));
    }

    /**
     * Get Object (i.e. image) for specified Object.
     *
     * @param obj -- Object for which to retrieve the Object
     * @param strategy -- how to retrieve (i.e. from file system)
     * @return -- Object (i.e. image)
     */
    private final Object retrieve(
            final Object obj,
            final FileServiceStrategy strategy) {
        return strategy.retrieve(obj);
    }

    public final boolean persist(final Object obj) {
        return persist(obj, this.getStrategy(obj));
    }

    private final boolean persist(
            final Object obj,
            final FileServiceStrategy strategy) {
        return strategy.persist(obj);
    }

    public final boolean delete(final Object obj) {
        return delete(obj, this.getStrategy(obj));
    }

    private final boolean delete(
            final Object obj,
            final FileServiceStrategy strategy) {
        return strategy.delete(obj);
    }

    /**
     * Get strategy registered for the class of the specified Object.
     *
     * @param obj -- Object for which to get the persistence strategy
     * @return strategy (i.e. file system)
     */
    private final FileServiceStrategy getStrategy(final Object obj) {
        // The lookup uses the exact class name, so a subclass or proxy of Image finds no strategy
        // and throws. A null obj throws NullPointerException.
        FileServiceStrategy strategy = strategies.get(obj.getClass().getName());
        if (strategy == null) {
            throw new FileServiceException("Cannot find a strategy registered for " + obj.getClass().getName(), obj);
        }
        return strategy;
    }
}
