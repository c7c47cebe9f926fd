/*
 * Gathers user opinions on relationships in the "Opinions" cache, moves them into the database,
 * and folds stored opinions into each relationship's aggregate score. score() only touches the
 * cache. persist() drains the cache, resolves environment, user and relationship by uid, and saves
 * new entities flagged unprocessed. calculate() loads every unprocessed opinion, flags it
 * processed, groups it by relationship and updates the relationship's score, count and per-key
 * tallies. Since calculate() reads only from the database, an opinion counts only after a
 * persist() run has stored it. The two asynchronous methods run these steps on a Quartz schedule,
 * each in a new transaction.
 */
package com.calberel.content;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.kiwi.environment.EnvironmentService;
import com.calberel.kiwi.environment.SiteService;
import com.calberel.utils.cache.CacheHelper;
import com.calberel.utils.domain.UidGen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jboss.annotation.ejb.TransactionTimeout;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.TransactionPropagationType;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalCron;
import org.jboss.seam.async.QuartzTriggerHandle;

@Name("opinionService")
@Scope(ScopeType.EVENT)
public class OpinionService {

    private static final Logger log = Logger.getLogger(OpinionService.class);
    @In(create = true)
    private EntityManager entityManager;
    @In(create = true)
    private EnvironmentService environmentService;
    @In(create = true)
    private SiteService siteService;
    @In(create = true)
    private ContentService contentService;
    /**
     * Optional injection, so it is null when the context holds no handle. The scheduled methods
     * return it as their Quartz handle.
     */
    @In(required = false)
    QuartzTriggerHandle timer;
    @In(create = true)
    Environment environment;

    // Methods

    @Asynchronous
    @Transactional(TransactionPropagationType.REQUIRED)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(60 * 60 * 1000)
    public QuartzTriggerHandle calculateOpinions(@Expiration Date when, @IntervalCron String interval,
                                                 Long duration, String environmentUid) {
        // Seam starts this call at the @Expiration date and repeats it on the @IntervalCron
        // expression. Each run recomputes scores in its own new transaction with a timeout of 60 *
        // 60 * 1000.
        calculate();
        return timer;
    }

    /**
     * Scheduled counterpart of calculateOpinions that drains the opinion cache into the database.
     * Opinions it stores are picked up by the next calculateOpinions run.
     */
    @Asynchronous
    @Transactional(TransactionPropagationType.REQUIRED)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(60 * 60 * 1000)
    public QuartzTriggerHandle persistOpinions(@Expiration Date when, @IntervalCron String interval,
                                               Long duration, String environmentUid) {
        persist();
        return timer;
    }

    /**
     * Only queues the entity in the current persistence context. The row is written on flush or
     * commit, which is why persist() flushes at its end.
     */
    public void save(Opinion opinion) {
        entityManager.persist(opinion);
    }

    public void save(Collection<Opinion> opinions) {
        for (Opinion opinion : opinions) {
            entityManager.persist(opinion);
        }
    }

    /**
     * Caches a new opinion unless the cache already holds one under the computed key. Nothing
     * reaches the database here; persist() does that later.
     */
    public void score(Relationship relationship, User user, Integer score, String remoteAddress) {
        String opinionKey = getOpinionKey(relationship, user);
        Opinion opinion = (Opinion) CacheHelper.getInstance().getAndBlock("Opinions", opinionKey);
        if (opinion == null) {
            opinion = getOpinion(relationship, user, score, remoteAddress);
            CacheHelper.getInstance().add("Opinions", opinionKey, opinion);
        }
    }

    /**
     * Adds the given opinion to the cache directly, without the lookup the other overload does
     * first.
     */
    public void score(Opinion opinion) {
        String opinionKey = getOpinionKey(opinion.getRelationship(), opinion.getUser());
        CacheHelper.getInstance().add("Opinions", opinionKey, opinion);
    }

    /**
     * Builds an unpersisted Opinion holding both the object references and their uids. persist()
     * later resolves the entities again from these uids alone.
     */
    public Opinion getOpinion(Relationship rel, User user, Integer score, String remoteAddress) {
        Opinion opinion = new Opinion();
        opinion.setEnvironmentUid(rel.getEnvironment().getUid());
        opinion.setEnvironment(rel.getEnvironment());
        opinion.setUserUid(user.getUid());
        opinion.setUser(user);
        opinion.setRelationshipUid(rel.getUid());
        opinion.setRelationship(rel);
        opinion.setScore(score);
        opinion.setRemoteAddress(remoteAddress);
        return opinion;
    }

    /**
     * Key format is environmentUid_relationshipUid_userUid_ followed by a value from
     * UidGen.getUid(). The relationship must have an environment, or the first append throws.
     */
    private String getOpinionKey(Relationship r, User u) {
        StringBuffer s = new StringBuffer();
        s.append(r.getEnvironment().getUid());
        s.append("_").append(r.getUid());
        s.append("_").append(u.getUid());
        s.append("_").append(UidGen.getUid());
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    public void calculate() {
        log.info("Maintenance: Calculating Opinions...");

        // Only rows with processed = false are loaded. Grouping flags each one processed, and
        // because these are managed entities the flag is written at commit, so a later run does
        // not count them again.
        List<Opinion> allOpinions = getFreshOpinions();

        //Split Opinions by relationship in a Map
        Map<Relationship, List<Opinion>> relOpinionMap = getRelationshipOpinionMap(allOpinions);

        calculate(relOpinionMap);

        log.info("Maintenance: Calculating Opinions... DONE!");
    }

    public void persist() {

        // for each opinion in cache we request
        log.info("Maintenance: Persisting Opinions...");

        // Keys are read once, up front. Opinions added to the cache after this call wait for the
        // next run.
        List<String> keys = CacheHelper.getInstance().getKeys("Opinions");

        // Per-run lookup maps, so a repeated uid calls the service once. A lookup that returns
        // null is stored as null, so it is fetched again for the next opinion with that uid.
        Map<String, Environment> environments = new HashMap<String, Environment>();
        Map<String, User> users = new HashMap<String, User>();
        Map<String, Relationship> relationships = new HashMap<String, Relationship>();


        for (String key : keys) {
            if (key != null) {

                // The entry is removed before any lookup. An opinion whose environment, user or
                // relationship cannot be found is therefore dropped, not kept for retry.
                Opinion opinion = (Opinion) CacheHelper.getInstance().getAndRemove("Opinions", key);
                if (opinion != null) {

                    Environment env = environments.get(opinion.getEnvironmentUid());
                    if (env == null) {
                        env = environmentService.getEnvironmentByUid(opinion.getEnvironmentUid());
                        environments.put(opinion.getEnvironmentUid(), env);
                    }

                    if (env != null) {

                        User user = users.get(opinion.getUserUid());
                        if (user == null) {
                            user = siteService.getUserByUid(env, opinion.getUserUid());
                            users.put(opinion.getUserUid(), user);
                        }

                        Relationship rel = relationships.get(opinion.getRelationshipUid());
                        if (rel == null) {
                            rel = contentService.getRelationshipByUid(env, opinion.getRelationshipUid());
                            relationships.put(opinion.getRelationshipUid(), rel);
                        }

                        if (user != null && rel != null) {

                            log.debug("getFreshOpinions() save opinion for: " + rel.getUid());

                            // A new entity is built from the resolved relationship instead of
                            // saving the cached object. Beyond what the Opinion(rel) constructor
                            // sets, it carries the user, the score and processed = false, which
                            // makes calculate() pick it up.
                            Opinion o = new Opinion(rel);
                            o.setUser(user);
                            o.setScore(opinion.getScore());
                            o.setProcessed(false);

                            save(o);
                        }
                    }
                }
            }
        }
        // Writes all queued inserts before the transaction commits.
        entityManager.flush();
        log.info("Maintenance: Persisting Opinions... DONE!");
    }


    @SuppressWarnings("unchecked")
    public List<Opinion> getFreshOpinions() {
        log.debug("getFreshOpinions()");

        return entityManager.createQuery("from Opinion o where o.processed = false").getResultList();
    }


    protected void calculate(Map<Relationship, List<Opinion>> relOpinionMap) {
        log.debug("calculate()");
        // Relationships come from a HashMap, so their order is undefined; each group is updated
        // independently of the others.
        for (Relationship r : relOpinionMap.keySet()) {
            // YES_NO keeps a running sum, and the rating types keep a running mean. A type not
            // listed leaves the relationship untouched, even though its opinions were already
            // flagged processed during grouping.
            switch (r.getDefinition().getOpinionType()) {
                case YES_NO:
                    calculateTotal(r, relOpinionMap.get(r));
                    break;
                case SELECTION:
                    calculateAverage(r, relOpinionMap.get(r));
                    break;
                case OUT_OF_FIVE:
                    calculateAverage(r, relOpinionMap.get(r));
                    break;
                case OUT_OF_TEN:
                    calculateAverage(r, relOpinionMap.get(r));
                    break;
                case OUT_OF_FIVE_STARS:
                    calculateAverage(r, relOpinionMap.get(r));
                    break;
                case OUT_OF_TEN_STARS:
                    calculateAverage(r, relOpinionMap.get(r));
                    break;
            }
        }
    }

    /**
     * Merges the batch into the running mean. For example, score 4 over 10 opinions plus new
     * scores 5 and 3 gives (40 + 8) / 12 = 4. Marker scores -101 and -100 add nothing to the total
     * or to the opinion count, but still go into the per-key counts.
     */
    protected void calculateAverage(Relationship r, List<Opinion> relOpinions) {

        log.debug("calculateAverage() before: relationship=" + r.getUid() +
                " opinionScore=" + r.getOpinionScore() +
                " opinionCount=" + r.getOpinionCount());

        // total and scored cover only this batch; the stored mean is folded in after the loop.
        BigDecimal total = BigDecimal.ZERO;
        int scored = 0;
        OpinionCounts opinionCounts = r.getOpinionCountsA();
        Map<String, Integer> counts = opinionCounts.getCounts();

        for (Opinion opinion : relOpinions) {
            // Zero counts as a real score here, unlike in calculateTotal. Negative values other
            // than the two markers are skipped entirely, with no per-key count.
            if (opinion.getScore() >= 0) {
                total = total.add(new BigDecimal(opinion.getScore()));
                scored++;
                String key = opinionCounts.getKey(opinion.getScore());
                counts.put(key, 1 + (counts.containsKey(key) ? counts.get(key) : 0));
            } else if (opinion.getScore().equals(-101)) {
                String key = opinionCounts.getKey(opinion.getScore());
                counts.put(key, 1 + (counts.containsKey(key) ? counts.get(key) : 0));
                r.setInaccurateCountA(r.getInaccurateCountA() + 1);
            } else if (opinion.getScore().equals(-100)) {
                String key = opinionCounts.getKey(opinion.getScore());
                counts.put(key, 1 + (counts.containsKey(key) ? counts.get(key) : 0));
                r.setOutOfDateCountA(r.getOutOfDateCountA() + 1);
            }
        }

        // Recovers the old sum as mean times count before adding the batch sum, e.g. 4 * 10 = 40,
        // then 40 + 8 = 48.
        BigDecimal newTotal = total.add(r.getOpinionScore().multiply(new BigDecimal(r.getOpinionCount())));
        BigDecimal newScoreCount = new BigDecimal(r.getOpinionCount() + scored);
        // The result keeps the dividend's scale, rounded half-even: 48.00 / 12 gives 4.00. With
        // no scored opinion at all (only markers) the score stays as it is.
        BigDecimal newScore = (newScoreCount.signum() == 0) ? r.getOpinionScore() : newTotal.divide(newScoreCount, RoundingMode.HALF_EVEN);

        r.setOpinionScore(newScore);
        r.setOpinionCount(newScoreCount.intValue());

        // The counts map was updated in place; it is wrapped in a new OpinionCounts and set back
        // on the relationship.
        OpinionCounts oc = new OpinionCounts(counts, r.getUid());
        r.setOpinionCountsA(oc);

        log.debug("calculateAverage() after: relationship=" + r.getUid() +
                " opinionScore=" + r.getOpinionScore() +
                " opinionCount=" + r.getOpinionCount());

    }

    /**
     * Adds the batch's positive scores to the relationship's running sum. For example, score 7
     * with count 10 and a batch of 1, 1 and -101 gives score 9, count 13 and one more inaccurate
     * mark.
     */
    protected void calculateTotal(Relationship r, List<Opinion> relOpinions) {

        log.debug("calculateTotal() before: relationship=" + r.getUid() +
                " opinionScore=" + r.getOpinionScore() +
                " opinionCount=" + r.getOpinionCount());

        Integer total = 0;

        OpinionCounts opinionCounts = r.getOpinionCountsA();
        Map<String, Integer> counts = opinionCounts.getCounts();

        for (Opinion opinion : relOpinions) {
            // Only positive scores go into the sum and the per-key counts. Zero and negatives
            // other than the markers add nothing there, but are still counted below.
            if (opinion.getScore() > 0) {
                total += opinion.getScore();
                String key = opinionCounts.getKey(opinion.getScore());
                counts.put(key, 1 + (counts.containsKey(key) ? counts.get(key) : 0));
            } else if (opinion.getScore().equals(-101)) {
                String key = opinionCounts.getKey(opinion.getScore());
                counts.put(key, 1 + (counts.containsKey(key) ? counts.get(key) : 0));
                r.setInaccurateCountA(r.getInaccurateCountA() + 1);
            } else if (opinion.getScore().equals(-100)) {
                String key = opinionCounts.getKey(opinion.getScore());
                counts.put(key, 1 + (counts.containsKey(key) ? counts.get(key) : 0));
                r.setOutOfDateCountA(r.getOutOfDateCountA() + 1);
            }
        }
        r.setOpinionScore(r.getOpinionScore().add(new BigDecimal(total)));
        // The count grows by the whole batch size, markers and zeros included, unlike
        // calculateAverage, which counts only scored opinions.
        r.setOpinionCount(r.getOpinionCount() + relOpinions.size());

        OpinionCounts oc = new OpinionCounts(counts, r.getUid());
        r.setOpinionCountsA(oc);

        log.debug("calculateTotal() after: relationship=" + r.getUid() +
                " opinionScore=" + r.getOpinionScore() +
                " opinionCount=" + r.getOpinionCount());
    }


    /**
     * Groups opinions by their relationship as the HashMap key. Each opinion is flagged processed
     * here, before any score is computed, and calculate() relies on that to avoid counting it
     * twice.
     */
    protected Map<Relationship, List<Opinion>> getRelationshipOpinionMap(List<Opinion> allOpinions) {
        Map<Relationship, List<Opinion>> relOpinionMap = new HashMap<Relationship, List<Opinion>>();
        for (Opinion o : allOpinions) {
            o.setProcessed(true);
            List<Opinion> relOpinions = relOpinionMap.get(o.getRelationship());
            if (relOpinions == null) {
                relOpinions = new ArrayList<Opinion>();
                relOpinionMap.put(o.getRelationship(), relOpinions);
            }
            relOpinions.add(o);
        }
        return relOpinionMap;
    }

}
