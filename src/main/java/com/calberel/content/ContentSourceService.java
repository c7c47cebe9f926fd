/*
 * Reads and stores content sources that belong to one environment through the injected JPA entity
 * manager. The paged listing first counts the matching rows, gives that total to the pager, and
 * then fetches only the page the pager selects. The lookups by uid, name and group names each
 * filter by environment id and return null when nothing fits. Saving and removing pass the entity
 * straight to the entity manager.
 */
package com.calberel.content;

import com.calberel.kiwi.Environment;
import com.calberel.utils.Pager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("contentSourceService")
@Scope(ScopeType.EVENT)
public class ContentSourceService {

	@In(create = true)
	private EntityManager entityManager;

	public List<ContentSource> getContentSources(Environment environment, Pager pager) {
		String fullSelect = "SELECT cs ";
		String countSelect = "SELECT count(cs) ";
		// Both the count and the page query use this same FROM and WHERE clause, so they cover the
		// same rows.
		String query = "FROM ContentSource cs " +
				"WHERE cs.environment.id = :environmentId ";
		// The parameters are kept in one map and bound to both queries below.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("environmentId", environment.getId());
		Query fullQuery = entityManager.createQuery(fullSelect + query + " ORDER BY cs.name")
				.setHint("org.hibernate.cacheable", true)
				.setHint("org.hibernate.cacheRegion", "query.contentSourceService");
		for (Map.Entry<String, Object> param : parameters.entrySet()) {
			fullQuery.setParameter(param.getKey(), param.getValue());
		}
		Query countQuery = entityManager.createQuery(countSelect + query)
				.setHint("org.hibernate.cacheable", true)
				.setHint("org.hibernate.cacheRegion", "query.contentSourceService");
		for (Map.Entry<String, Object> param : parameters.entrySet()) {
			countQuery.setParameter(param.getKey(), param.getValue());
		}
		// The total must reach the pager before goRequestedPage, since the pager needs it to work
		// out the start of the requested page.
		Long count = (Long) countQuery.getSingleResult();
		pager.setItems(count.intValue());
		pager.goRequestedPage();
		// For example, 10 items per page and a start of 20 return rows 21 to 30 in name order,
		// because setFirstResult counts from zero.
		List<ContentSource> contentSourceList = fullQuery.setMaxResults(pager.getItemsPerPage())
				.setFirstResult((int) pager.getStart()).getResultList();
		// On the last page this can be less than the page size, for example 3 of 23 items.
		pager.setItemsFound(contentSourceList.size());
		return contentSourceList;
	}

	public List<ContentSource> getContentSources(Environment environment) {
		String hql = "SELECT cs FROM ContentSource cs WHERE cs.environment.id = :environmentId";
		// Query caching is off here, unlike the paged listing and the uid lookup.
		Query query = entityManager.createQuery(hql)
				.setHint("org.hibernate.cacheable", false)
				.setHint("org.hibernate.cacheRegion", "query.contentService");
		query.setParameter("environmentId", environment.getId());
		return query.getResultList();
	}

	public ContentSource getContentSourceByUid(Environment environment, String uid) {
		// A null uid returns null without running a query.
		if (uid != null) {
			// The uid is upper-cased and trimmed before binding, so " abc " is searched as "ABC".
			List<ContentSource> contentSourceList = entityManager.createQuery("FROM ContentSource cs " +
					"WHERE cs.uid = :uid " +
					"AND cs.environment.id = :environmentId")
					.setParameter("uid", uid.toUpperCase().trim())
					.setParameter("environmentId", environment.getId())
					.setHint("org.hibernate.cacheable", true)
					.setHint("org.hibernate.cacheRegion", "query.contentSourceService")
					.getResultList();
			// Both no match and more than one match return null.
			if (contentSourceList.size() == 1) {
				return contentSourceList.get(0);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public ContentSource getContentSourceByName(Environment environment, String name) {
		String hql = "SELECT cs FROM ContentSource cs WHERE cs.name = :name AND cs.environment.id = :environmentId";
		Query query = entityManager.createQuery(hql)
				.setHint("org.hibernate.cacheable", false)
				.setHint("org.hibernate.cacheRegion", "query.contentService");
		query.setParameter("name", name);
		query.setParameter("environmentId", environment.getId());
		List<ContentSource> results = query.getResultList();
		// With no ORDER BY, which row comes first is not fixed when two sources share a name.
		if (!results.isEmpty()) {
			return results.get(0);
		} else {
			return null;
		}
	}

	public ContentSource getContentSourceByGroupNames(Environment environment, List<String> names) {
		HashMap<String,ContentSource> contentSourceMap = new HashMap<String,ContentSource>();
		List<ContentSource> contentSourceList = getContentSources(environment);

		//Map each group name to its content source
		for(ContentSource contentSource : contentSourceList) {
			// A group listed by two sources maps to the later one in the list, since put
			// overwrites the earlier entry.
			for (String name : contentSource.getGroupsAsSet()){
				contentSourceMap.put(name,contentSource);
			}
		}

		//Look for a matching group
		for(String name: names) {
			// Names are tried in the caller's order and the first one mapped wins; with names [a,
			// b] and only b mapped, b's source is returned.
			if(contentSourceMap.containsKey(name)) {
				return contentSourceMap.get(name);
			}
		}

		//Not found.
		return null;
	}
	/**
	 * persist adds the new entity to the persistence context; the row is written when the context
	 * flushes.
	 */
	public void save(ContentSource cs) {
		entityManager.persist(cs);
	}

	public void remove(ContentSource cs) {
		// JPA throws IllegalArgumentException when the entity passed in is detached rather than
		// managed.
		entityManager.remove(cs);
	}
}
