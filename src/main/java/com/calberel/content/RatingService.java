/*
 * Recomputes the ratingA value of Relationship rows from opinion scores, recent hits and age. It
 * runs either on demand through calculate or on a Quartz schedule through calculateRatings.
 * calculate runs four MySQL-dialect native queries, each picking relationships by a different
 * combination of RATING_TYPE_A and OPINION_TYPE_A on their definition, so no relationship appears
 * in two lists. Three lists are scaled so their highest score becomes 100, and the fourth is
 * written as computed. Every list is written back with one bulk update per relationship through
 * the shared entity manager, and the inner Tuple class carries each score and id from query to
 * update.
 */
package com.calberel.content;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.Query;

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

@Name("ratingService")
@Scope(ScopeType.EVENT)
public class RatingService {

    private static final Logger log = Logger.getLogger(RatingService.class);

    /**
     * Seam creates the entity manager if none exists; every query and update in this instance goes
     * through it.
     */
    @In(create = true)
    private EntityManager entityManager;
    
    /**
     * Injection is optional, so this is null when no handle is in context; calculateRatings
     * returns it as it stands.
     */
    @In(required = false)
    QuartzTriggerHandle timer;

    @Asynchronous
    @Transactional(TransactionPropagationType.REQUIRED)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(3600000)
    public QuartzTriggerHandle calculateRatings(
            @Expiration
            Date date,
            @IntervalCron
            String cron,
            Long duration,
            String environmentUid) {

        calculate();

        return timer;
    }


    /**
     * All four queries run before any write; the logged total is the sum of the four list sizes,
     * and an empty list only logs that there is nothing to calculate.
     */
    public void calculate() {
        log.info("Maintenance: Calculating Ratings...");

        ArrayList<Tuple> opinionsAndHitsAvg = getOpinionsAndHitsRawScoresAverage();
        ArrayList<Tuple> opinionsAndAgeAvg = getOpinionsAndAgeRawScoresAverage();
        ArrayList<Tuple> opinionsAndHitsCum = getOpinionsAndHitsRawScoresCumulative();
        ArrayList<Tuple> opinionsAndAgeCum = getOpinionsRawScoresCumulative();

        log.info("Maintenance: Calculating Opinions and Hits Average Ratings");
        calculateNormalisedRatings(opinionsAndHitsAvg);
        log.info("Maintenance: Calculating Opinions and Hits Cumulative Ratings");
        calculateNormalisedRatings(opinionsAndHitsCum);
        log.info("Maintenance: Calculating Opinions and Age Average Ratings");
        calculateNormalisedRatings(opinionsAndAgeAvg);
        log.info("Maintenance: Calculating Opinions Cumulative Ratings");
        // This list skips the scaling to 100 applied to the other three; its query already caps
        // the opinion count at 50.
        storeRawRatings(opinionsAndAgeCum);

        log.info("Maintenance: Calculating Ratings DONE... (updated a total of " + (
                opinionsAndHitsAvg.size() +
                opinionsAndAgeAvg.size() +
                opinionsAndHitsCum.size() +
                opinionsAndAgeCum.size()) +
                " relationships.)");
    }


    /**
     * Writes each tuple's score into ratingA unchanged, one JPQL bulk update per tuple.
     */
    public void storeRawRatings(ArrayList<Tuple> rawScores) {

        if (rawScores.isEmpty()) {
            log.info("Maintenance: Nothing to calculate...");
            return;
        }

        // store the rating values
        for (Tuple t : rawScores) {
            // A bulk update bypasses the persistence context, so Relationship entities already
            // loaded in this entity manager keep their old ratingA.
            entityManager.createQuery(
                    "update Relationship r " +
                            "set r.ratingA = :rating " +
                            "where r.id = :id")
                    .setParameter("rating", t.getScore())
                    .setParameter("id", t.getId())
                    .executeUpdate();
        }
        log.info("Maintenance: Calculating Ratings... (updated " + rawScores.size() +  " relationships.)");
    }

    /**
     * Sorts the caller's list in place, takes the first score as the maximum, divides 100 by it to
     * 5 decimal places, and stores each score multiplied by that factor, capped at 100.
     */
    public void calculateNormalisedRatings(ArrayList<Tuple> rawScores) {
        // convert rawScores tuple into normalised Ratings and store

        if (rawScores.isEmpty()) {
            log.info("Maintenance: Nothing to calculate...");
            return;
        }

        // sort descending so the largest score is first
        Collections.sort(rawScores, Collections.reverseOrder());
        // get top component, as its sorted properly, its the top.
        BigDecimal largest = rawScores.get(0).getScore();

        // Example: largest 250 gives factor 0.40000, so 125 is stored as 50.00000 and 250 as
        // 100.00000.
        BigDecimal normalisationFactor = new BigDecimal(100.0d).divide(largest, 5, Relationship.ROUNDING_MODE);
        // store the rating values, capped at 100
        for (Tuple t : rawScores) {
            entityManager.createQuery(
                    "update Relationship r " +
                            "set r.ratingA = :rating " +
                            "where r.id = :id")
                    .setParameter("rating", new BigDecimal(100.0d).min(t.getScore().multiply(normalisationFactor)))
                    .setParameter("id", t.getId())
                    .executeUpdate();
        }
        log.info("Maintenance: Calculating Ratings... (updated " + rawScores.size() + " relationships.)");
    }


    /**
     * Hits since getThirtyDaysAgo divided by 10, times the average opinion. Example: 50 hits with
     * OPINION_SCORE_A 18 over 4 opinions gives 5 × 4.5 = 22.5; with no hits the left join sums to
     * null, counted as 1, giving 0.1 × average; a count of 0 gives 0.
     */
    private ArrayList<Tuple> getOpinionsAndHitsRawScoresCumulative() {

        ArrayList<Tuple> ret = new ArrayList<Tuple>();

        Query query = entityManager.createNativeQuery("" +
                "select " +
                "(ifnull(sum(h.HITS),1) / :scalingFactor) * " + // Hits
        		"if(r.OPINION_SCORE_COUNT_A=0,0,if(r.OPINION_SCORE_A=0,0,r.OPINION_SCORE_A) / r.OPINION_SCORE_COUNT_A) " + // average Opinion
        		"as rawScore, " +
                "r.ID as id " +
                "from RELATIONSHIP r left join HIT h on r.ID = h.OBJECT_ID and h.OBJECT_CLASS = 'com.calberel.content.Relationship' and h.CREATED > :thirtyDaysAgo join RELATIONSHIP_DEFINITION rd on rd.ID = r.DEFINITION_ID " +
                "where rd.RATING_TYPE_A = 1 and rd.OPINION_TYPE_A = 2 " +
                "group by r.ID")
                .setParameter("scalingFactor", 10)
                .setParameter("thirtyDaysAgo", getThirtyDaysAgo());

        // The casts expect the driver to return the score expression as BigDecimal and ID as
        // BigInteger; any other type throws ClassCastException.
        List<Object[]> results = query.getResultList();
        for (Object[] o : results) {
            ret.add(new Tuple((BigDecimal) o[0], ((BigInteger) o[1]).longValue()));
        }
        return ret;
    }


    /**
     * Average opinion times 2 times the opinion count capped at 50. Example: score 40 over 10
     * gives 4 × 2 × 10 = 80; score 320 over 80 gives 4 × 2 × 50 = 400; count 0 divides by 1 but
     * multiplies by 0, giving 0.
     */
    private ArrayList<Tuple> getOpinionsRawScoresCumulative() {

        ArrayList<Tuple> ret = new ArrayList<Tuple>();

        Query query = entityManager.createNativeQuery( "" +
        		"select " +
        		"(r.OPINION_SCORE_A/if(r.OPINION_SCORE_COUNT_A=0,1,r.OPINION_SCORE_COUNT_A))*(100/50)*if(r.OPINION_SCORE_COUNT_A<50,r.OPINION_SCORE_COUNT_A,50) " + // Opinions
        		",r.ID as id " +
                "from RELATIONSHIP r left join HIT h on r.ID = h.OBJECT_ID and h.OBJECT_CLASS = 'com.calberel.content.Relationship' join RELATIONSHIP_DEFINITION rd on rd.ID = r.DEFINITION_ID " +
                "where rd.RATING_TYPE_A = 2 and rd.OPINION_TYPE_A = 2 " +
                "group by r.ID");

        List<Object[]> results = query.getResultList();
        for (Object[] o : results) {
            ret.add(new Tuple((BigDecimal) o[0], ((BigInteger) o[1]).longValue()));
        }
        return ret;
    }


    /**
     * Age weight is (30 − days since r.created) / 3, floored to 1 once negative, times total
     * OPINION_SCORE_A. Example: 12 days old with score 5 gives 18 / 3 × 5 = 30; exactly 30 days
     * gives 0; 40 days gives 1/3 × score.
     */
    private ArrayList<Tuple> getOpinionsAndAgeRawScoresAverage() {

        ArrayList<Tuple> ret = new ArrayList<Tuple>();

        Query query = entityManager.createNativeQuery( "" +
                "select " +
                "(if(30-datediff(CURDATE(),r.created)<0,1,30-datediff(CURDATE(),r.created))/3) * (r.OPINION_SCORE_A) as rawScore,  " + // Age * Opinions
        		"r.ID as id " +
                "from RELATIONSHIP r left join HIT h on r.ID = h.OBJECT_ID and h.OBJECT_CLASS = 'com.calberel.content.Relationship' and h.CREATED > :thirtyDaysAgo join RELATIONSHIP_DEFINITION rd on rd.ID = r.DEFINITION_ID " +
                "where rd.RATING_TYPE_A = 2 and rd.OPINION_TYPE_A <> 2 " +
                "group by r.ID")
                .setParameter("thirtyDaysAgo", getThirtyDaysAgo());

        List<Object[]> results = query.getResultList();
        for (Object[] o : results) {
            ret.add(new Tuple((BigDecimal) o[0], ((BigInteger) o[1]).longValue()));
        }
        return ret;
    }

    /**
     * Hits since getThirtyDaysAgo divided by 10, times the total OPINION_SCORE_A rather than its
     * average; example: 250 hits and score 4 give 25 × 4 = 100.
     */
    private ArrayList<Tuple> getOpinionsAndHitsRawScoresAverage() {

        ArrayList<Tuple> ret = new ArrayList<Tuple>();

        Query query = entityManager.createNativeQuery( "" +
                "select " +
                "(ifnull(sum(h.HITS),1) / :scalingFactor) * r.OPINION_SCORE_A as rawScore,  " + // Hits * Opinions
        		"r.ID as id " +
                "from RELATIONSHIP r left join HIT h on r.ID = h.OBJECT_ID and h.OBJECT_CLASS = 'com.calberel.content.Relationship' and h.CREATED > :thirtyDaysAgo join RELATIONSHIP_DEFINITION rd on rd.ID = r.DEFINITION_ID " +
                "where rd.RATING_TYPE_A = 1 and rd.OPINION_TYPE_A <> 2 " +
                "group by r.ID")
                .setParameter("scalingFactor", 10)
                .setParameter("thirtyDaysAgo", getThirtyDaysAgo());

        List<Object[]> results = query.getResultList();
        for (Object[] o : results) {
            ret.add(new Tuple((BigDecimal) o[0], ((BigInteger) o[1]).longValue()));
        }
        return ret;
    }



    private static Date getThirtyDaysAgo() { // midnight at the start of the day 29 days before today
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // The +1 and −30 net to −29 days after the time of day is zeroed; the queries keep only
        // hits created strictly after this instant.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.add(Calendar.DAY_OF_YEAR, -30);

        return calendar.getTime();
    }


    private class Tuple implements Comparable { // ordered by score
        private Long id;
        private BigDecimal score;

        public Tuple(){

        }
        public Tuple(BigDecimal score, Long id){
            this.id = id;
            this.score = score;
        }
        @Override
        public int compareTo(Object o) throws ClassCastException {
            Tuple t = (Tuple)o;
            // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 tie; passing anything other than
            // a Tuple throws ClassCastException.
            return this.getScore().compareTo(t.getScore());
        }
        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public BigDecimal getScore() {
            return score;
        }

        public void setScore(BigDecimal score) {
            this.score = score;
        }
    }
}
