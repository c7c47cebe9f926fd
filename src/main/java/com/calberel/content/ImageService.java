/*
 * Looks up image types and images for an environment and persists or removes them. Queries compare
 * the environment entity itself rather than its id, and all of them set the cacheable hint to
 * false, so each call reads from the database. Each single lookup returns the first row found or
 * null. The three-argument getImageType chains the key lookup with getDefaultImageType so callers
 * can ask for a fallback.
 */
package com.calberel.content;

import com.calberel.kiwi.Environment;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Event-scoped Seam component: a new instance with its own injected entity manager for each
 * request.
 */
@Name("imageService")
@Scope(ScopeType.EVENT)
public class ImageService {

    @In(create = true)
    private EntityManager entityManager;

    /**
     * Returns the type flagged bDefault in the environment. With no ORDER BY, if several are
     * flagged, which one comes first depends on the database; if none are, the result is null.
     */
    public ImageType getDefaultImageType(Environment environment) {
        String hql = "SELECT it FROM ImageType it WHERE it.environment = :environment AND it.bDefault = :bDefault";
        Query query = entityManager
                .createQuery(hql)
                .setHint("org.hibernate.cacheable", false)
                .setHint("org.hibernate.cacheRegion", "query.imageService");
        query.setParameter("environment", environment);
        query.setParameter("bDefault", true);
        List<ImageType> results = query.getResultList();
        if (!results.isEmpty()) {
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * Same pattern as the default lookup but on the original flag, giving the type that marks the
     * unmodified source image.
     */
    public ImageType getOriginalImageType(Environment environment) {
        String hql = "SELECT it FROM ImageType it WHERE it.environment = :environment AND it.original = :original";
        Query query = entityManager
                .createQuery(hql)
                .setHint("org.hibernate.cacheable", false)
                .setHint("org.hibernate.cacheRegion", "query.imageService");
        query.setParameter("environment", environment);
        query.setParameter("original", true);
        List<ImageType> results = query.getResultList();
        if (!results.isEmpty()) {
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * The key is bound as given, not trimmed or upper-cased, so the match is exact.
     */
    public ImageType getImageType(Environment environment, String key) {
        String hql = "SELECT it FROM ImageType it WHERE it.environment = :environment AND it.key = :key";
        Query query = entityManager
                .createQuery(hql)
                .setHint("org.hibernate.cacheable", false)
                .setHint("org.hibernate.cacheRegion", "query.imageService");
        query.setParameter("environment", environment);
        query.setParameter("key", key);
        List<ImageType> results = query.getResultList();
        if (!results.isEmpty()) {
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * Unlike the uid lookup in ImageTypeService, the uid is bound unchanged, so "abc" does not
     * match a stored "ABC".
     */
    public ImageType getImageTypeByUid(Environment environment, String uid) {
        String hql = "SELECT it FROM ImageType it WHERE it.environment = :environment AND it.uid = :uid";
        Query query = entityManager
                .createQuery(hql)
                .setHint("org.hibernate.cacheable", false)
                .setHint("org.hibernate.cacheRegion", "query.imageService");
        query.setParameter("environment", environment);
        query.setParameter("uid", uid);
        List<ImageType> results = query.getResultList();
        if (!results.isEmpty()) {
            return results.get(0);
        } else {
            return null;
        }
    }

    // fall back to default if all else fails
    public ImageType getImageType(Environment environment, String key, boolean bDefault) {
        ImageType imageType;
        // Worked cases: a blank key with bDefault true goes straight to the default type. Key
        // "thumb" with no such type and bDefault true also ends at the default. With bDefault
        // false, the key lookup result is returned as is, possibly null, and even a blank key is
        // queried literally.
        if (StringUtils.isBlank(key) && bDefault) {
            imageType = getDefaultImageType(environment);
        } else {
            imageType = getImageType(environment, key);
            if (imageType == null && bDefault) {
                imageType = getDefaultImageType(environment);
            }
        }
        return imageType;
    }

    /**
     * Returns the environment's first image of the given type, or null if there is none.
     */
    public Image getImageByType(Environment env, ImageType imageType) {
        String hql = "SELECT im FROM Image im WHERE im.environment = :env AND im.imageType = :type";
        Query query = entityManager
                .createQuery(hql)
                .setHint("org.hibernate.cacheable", false)
                .setHint("org.hibernate.cacheRegion", "query.imageService");
        query.setParameter("env", env);
        query.setParameter("type", imageType);
        List<Image> results = query.getResultList();
        if (!results.isEmpty()) {
            return results.get(0);
        } else {
            return null;
        }
    }

    public Image getImageByUid(Environment env, String uid) {
        String hql = "SELECT im FROM Image im WHERE im.environment = :env AND im.uid = :uid";
        Query query = entityManager
                .createQuery(hql)
                .setHint("org.hibernate.cacheable", false)
                .setHint("org.hibernate.cacheRegion", "query.imageService");
        query.setParameter("env", env);
        query.setParameter("uid", uid);
        List<Image> results = query.getResultList();
        if (!results.isEmpty()) {
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * Persists the image content only; the Image and ImageType entities are saved through their
     * own paths.
     */
    public void save(ImageContent imageContent) {
        entityManager.persist(imageContent);
    }

    public void save(ImageType imageType) {
        entityManager.persist(imageType);
    }

    /**
     * merge returns a managed copy, so even a detached image passed in can be removed; JPA remove
     * would reject the detached instance itself.
     */
    public void remove(Image image) {
        image = entityManager.merge(image);
        entityManager.remove(image);
    }

}
