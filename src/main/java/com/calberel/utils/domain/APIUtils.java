package com.calberel.utils.domain;

import org.hibernate.proxy.HibernateProxy;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Shared pieces of the JSON and XML forms of API objects.
 */
public class APIUtils {

    private APIUtils() {
    }

    /**
     * Creates &lt;name&gt;value&lt;/name&gt;. A null value gives an empty element.
     */
    public static Element getElement(Document document, String name, String value) {
        Element element = document.createElement(name);
        element.appendChild(document.createTextNode(value == null ? "" : value));
        return element;
    }

    /**
     * The identity of a stored object: its uid and, once it is saved, its id.
     */
    public static JSONObject getIdentityJSONObject(PersistentObject object) throws JSONException {
        JSONObject obj = new JSONObject();
        if (object.getId() != null) {
            obj.put("id", object.getId());
        }
        obj.put("uid", object.getUid());
        return obj;
    }

    /**
     * Creates &lt;name uid="..."/&gt;, the form the importers read back with attributeValue("uid").
     */
    public static Element getIdentityElement(Document document, String name, PersistentObject object) {
        Element element = document.createElement(name);
        element.setAttribute("uid", object.getUid());
        return element;
    }

    /**
     * As getIdentityElement(Document, String, PersistentObject), named after the simple name of
     * the object's class. For a Hibernate proxy this is the entity class, not the proxy class, and
     * the proxy is not initialised.
     */
    public static Element getIdentityElement(Document document, PersistentObject object) {
        return getIdentityElement(document, getEntityName(object), object);
    }

    private static String getEntityName(Object object) {
        Class<?> clazz;
        if (object instanceof HibernateProxy) {
            clazz = ((HibernateProxy) object).getHibernateLazyInitializer().getPersistentClass();
        } else {
            clazz = object.getClass();
        }
        String name = clazz.getSimpleName();
        // Other proxies (e.g. javassist subclasses outside Hibernate) carry a "_$$_" suffix.
        int proxyMark = name.indexOf("_$$_");
        if (proxyMark > 0) {
            name = name.substring(0, proxyMark);
        }
        return name;
    }
}
