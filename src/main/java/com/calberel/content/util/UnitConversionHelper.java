/*
 * Converts BigDecimal kilogram and centimetre values into stones, pounds, grams, metres and feet
 * with the JSR-275 measure API. It formats them as text with at most two fraction digits, followed
 * by the unit's label. The stone units are defined here, and a static block registers their "st"
 * label at class load. Every conversion wraps its input through getMassMeasure or
 * getLengthMeasure, then converts with to(...) for a BigDecimal or doubleValue(...) for a double.
 */
package com.calberel.content.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import javax.measure.DecimalMeasure;
import javax.measure.quantity.Length;
import javax.measure.quantity.Mass;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

public final class UnitConversionHelper {

    /**
     * Stone measure for UK, defined as a <strong>decimal</strong> stone = 6.35kg
     */
    private static final Unit<Mass> STONE_UK = SI.KILOGRAM.divide(0.157473044);

    /**
     * Stone measure for USA, 14 pounds = 6.35kg as well
     */
    private static final Unit<Mass> STONE_US = SI.KILOGRAM.divide(0.157473044);

    static {
        // Unit.toString formats through this default UnitFormat, so the label makes the format
        // methods print "st" instead of a composite expression of kilograms.
        UnitFormat.getInstance().label(STONE_UK, "st");
        UnitFormat.getInstance().label(STONE_US, "st");
    }

    public static BigDecimal convertKGToStones(BigDecimal kg, Locale locale) {
        DecimalMeasure<Mass> dm = getMassMeasure(kg, SI.KILOGRAM);
        // Only an exact match with Locale.US (language en, country US) selects STONE_US; any other
        // locale, for example Locale.UK or Locale.ENGLISH, falls through to STONE_UK, and a null
        // locale throws NullPointerException.
        if (locale.equals(Locale.US)) {
            return dm.to(STONE_US).getValue();
        } else {
            return dm.to(STONE_UK).getValue();
        }
    }

    /**
     * Uses UK "decimal" Stone
     */
    public static BigDecimal convertKGToStones(BigDecimal kg) {
        return getMassMeasure(kg, SI.KILOGRAM).to(STONE_UK).getValue();
    }

    /**
     * Convert to pounds, returned as a double.
     */
    public static double convertKGToPounds(BigDecimal kg) {
        return getMassMeasure(kg, SI.KILOGRAM).doubleValue(NonSI.POUND);
    }

    public static BigDecimal convertKGToGrams(BigDecimal kg) {
        return getMassMeasure(kg, SI.KILOGRAM).to(SI.GRAM).getValue();
    }

    public static String convertAndFormatKGToStones(BigDecimal kg) {
        // For example, 10 kg becomes 1.57473044 and is printed as "1.57 st" in an English default
        // locale.
        return getNumberFormater().format(convertKGToStones(kg)) + " " + STONE_UK.toString();
    }

    public static String convertAndFormatKGToStones(BigDecimal kg, Locale locale) {
        return getNumberFormater().format(convertKGToStones(kg, locale)) + " " + STONE_UK.toString();
    }

    public static String convertAndFormatKGToPounds(BigDecimal kg) {
        return getNumberFormater().format(convertKGToPounds(kg)) + " " + NonSI.POUND.toString();
    }

    public static String convertAndFormatKGToGrams(BigDecimal kg) {
        return getNumberFormater().format(convertKGToGrams(kg)) + " " + SI.GRAM.toString();
    }

    public static String formatInKG(BigDecimal kg) {
        return getNumberFormater().format(kg) + " " + SI.KILOGRAM.toString();
    }

    public static BigDecimal convertCMToMeters(BigDecimal cm) {
        // For example, 180 cm converts to 1.8 m.
        return getLengthMeasure(cm, SI.CENTIMETER).to(SI.METER).getValue();
    }

    public static double convertCMToFeet(BigDecimal cm) {
        return getLengthMeasure(cm, SI.CENTIMETER).doubleValue(NonSI.FOOT);
    }

    public static String convertAndFormatCMToMeters(BigDecimal cm) {
        return getNumberFormater().format(convertCMToMeters(cm)) + " " + SI.METER.toString();
    }

    public static String convertAndFormatCMToFeet(BigDecimal cm) {
        return getNumberFormater().format(convertCMToFeet(cm)) + " " + NonSI.FOOT.toString();
    }

    public static String formatInCM(BigDecimal cm) {
        return getNumberFormater().format(cm) + " " + SI.CENTIMETER.toString();
    }

    /**
     * Restrictions:
     * - fraction digits are set to 2
     */
    private static NumberFormat getNumberFormater() {
        // A new formatter is made per call, so none is shared between threads; it uses the JVM's
        // default locale, so grouping and decimal separators follow that locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);

        return nf;
    }

    private static DecimalMeasure<Mass> getMassMeasure(BigDecimal value, Unit<Mass> unit) {
        return DecimalMeasure.valueOf(value, unit);
    }

    private static DecimalMeasure<Length> getLengthMeasure(BigDecimal value, Unit<Length> unit) {
        return DecimalMeasure.valueOf(value, unit);
    }
}
