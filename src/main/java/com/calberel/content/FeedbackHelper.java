package com.calberel.content;

import com.calberel.utils.cache.CacheHelper;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * Hands feedback from the request that writes it (usually a POST) to the render that reads it:
 * the render of the same request (API clients get the body of their POST) or, after a redirect,
 * of the next request. Between requests the feedback waits in the cache region "Feedback" under a
 * random id that the cookie "feedback" carries. It is read once: reading it with clear removes it
 * from the cache and expires the cookie.
 */
@Name("feedbackHelper")
@Scope(ScopeType.EVENT)
public class FeedbackHelper {

    private static final Logger log = Logger.getLogger(FeedbackHelper.class);

    public static final String CACHE_REGION = "Feedback";

    public static final String COOKIE_NAME = "feedback";

    /** The feedback of this request, once written or read. */
    private Feedback feedback;

    /** Its id in the cache and the cookie. */
    private String feedbackId;

    /**
     * Starts a new, empty feedback for this request, replacing any other.
     */
    public Feedback getNewFeedback(Request request, Response response) {
        return getFeedback(request, response, true);
    }

    /**
     * With renew, a new, empty feedback replacing any other, as getNewFeedback. Otherwise the
     * current one (written earlier in this request, or left by the previous request), or a new one
     * when there is none. Either way it is kept for the next render.
     */
    public Feedback getFeedback(Request request, Response response, boolean renew) {
        Feedback current = find(request);
        if ((current != null) && !renew) {
            return current;
        }
        remove(request, response);
        feedback = new Feedback();
        feedbackId = UUID.randomUUID().toString();
        CacheHelper.getInstance().add(CACHE_REGION, feedbackId, feedback);
        setCookie(response, new CookieSetting(0, COOKIE_NAME, feedbackId, "/", null));
        return feedback;
    }

    /**
     * The current feedback, or null when there is none; it is removed, so later calls (in this
     * request or the next) get null.
     */
    public Feedback getFeedbackAndClear(Request request, Response response) {
        Feedback current = find(request);
        if (current != null) {
            remove(request, response);
        }
        return current;
    }

    /**
     * This request's feedback, else the one named by the request's cookie. Null when neither.
     */
    private Feedback find(Request request) {
        if (feedback == null) {
            String id = getCookieId(request);
            if (id != null) {
                feedback = (Feedback) CacheHelper.getInstance().get(CACHE_REGION, id);
                if (feedback != null) {
                    feedbackId = id;
                }
            }
        }
        return feedback;
    }

    /**
     * Forgets the current feedback: out of the cache, and the cookie expired (or, when it was set
     * by this response, not sent at all).
     */
    private void remove(Request request, Response response) {
        if (feedbackId != null) {
            CacheHelper.getInstance().add(CACHE_REGION, feedbackId, null);
            log.debug("Feedback " + feedbackId + " removed");
        }
        feedback = null;
        feedbackId = null;
        CookieSetting expired = null;
        if (getCookieId(request) != null) {
            expired = new CookieSetting(0, COOKIE_NAME, "", "/", null);
            expired.setMaxAge(0);
        }
        setCookie(response, expired);
    }

    private String getCookieId(Request request) {
        Cookie cookie = request.getCookies().getFirst(COOKIE_NAME);
        if ((cookie == null) || (cookie.getValue() == null) || cookie.getValue().isEmpty()) {
            return null;
        }
        return cookie.getValue();
    }

    /**
     * Replaces the response's feedback cookie with the given one (none when null).
     */
    private void setCookie(Response response, CookieSetting cookieSetting) {
        CookieSetting old = response.getCookieSettings().getFirst(COOKIE_NAME);
        if (old != null) {
            response.getCookieSettings().remove(old);
        }
        if (cookieSetting != null) {
            response.getCookieSettings().add(cookieSetting);
        }
    }
}
