/*
 * Holds the coded concepts for labor monitoring observations. Each is a CodeableConceptDt with one
 * coding, whose system is either TELEHEALTH_PH or LOINC_ORG from Systems. Other code finds
 * observation components by these codings; ObservationUtils.findComponent, for example, uses
 * matchesSystemAndCode. So both the system and the code string must agree for a component to be
 * found.
 */
package ph.cylavel.rxbox.fhir.terms;

import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;

public class LaborMonitoring {

    /**
     * A bare code string rather than a coding, so it carries no system of its own.
     */
    public static final String CODE = "cylavel-labor-monitoring";

    /**
     * Each constant is one shared static instance. Setting text on it or adding codings to it
     * changes it for every user of this class.
     */
    public static final CodeableConceptDt HOURS_IN_ACTIVE_LABOR =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "hours-in-active-labor");

    public static final CodeableConceptDt HOURS_SINCE_RUPTURED_MEMBRANES =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "hours-since-ruptured-membranes");

    public static final CodeableConceptDt RAPID_ASSESSMENT =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "rapid-assessment");

    public static final CodeableConceptDt RAPID_ASSESSMENT_B3 =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "rapid-assessment-b3");

    public static final CodeableConceptDt RAPID_ASSESSMENT_B4 =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "rapid-assessment-b4");

    public static final CodeableConceptDt RAPID_ASSESSMENT_B5 =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "rapid-assessment-b5");

    public static final CodeableConceptDt RAPID_ASSESSMENT_B6 =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "rapid-assessment-b6");

    public static final CodeableConceptDt RAPID_ASSESSMENT_B7 =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "rapid-assessment-b7");

    /**
     * These three share the vaginal-bleeding prefix with the concept above, but they are separate
     * codes. Matching is by exact code, so a search for VAGINAL_BLEEDING's coding does not find
     * them.
     */
    public static final CodeableConceptDt VAGINAL_BLEEDING =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "vaginal-bleeding");

    public static final CodeableConceptDt VAGINAL_BLEEDING_ZERO =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "vaginal-bleeding-zero");

    public static final CodeableConceptDt VAGINAL_BLEEDING_ONE_PLUS =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "vaginal-bleeding-one-plus");

    public static final CodeableConceptDt VAGINAL_BLEEDING_TWO_PLUS =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "vaginal-bleeding-two-plus");

    /**
     * In the same way, the five amniotic-fluid codes below are distinct from this one and from
     * each other; matching never works by prefix.
     */
    public static final CodeableConceptDt AMNIOTIC_FLUID =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "amniotic-fluid");

    public static final CodeableConceptDt AMNIOTIC_FLUID_INTACT =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "amniotic-fluid-intact");

    public static final CodeableConceptDt AMNIOTIC_FLUID_RUPTURED =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "amniotic-fluid-ruptured");

    public static final CodeableConceptDt AMNIOTIC_FLUID_CLEAR =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "amniotic-fluid-clear");

    public static final CodeableConceptDt AMNIOTIC_FLUID_MECONIUM_STAINED =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "amniotic-fluid-meconium-stained");

    public static final CodeableConceptDt AMNIOTIC_FLUID_BLOOD_STAINED =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "amniotic-fluid-blood-stained");

    public static final CodeableConceptDt CONTRACTIONS_IN_TEN_MINUTES =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "contractions-in-ten-minutes");

    /**
     * The LOINC codes from here to DIASTOLIC_BLOOD_PRESSURE repeat the strings in Loinc under the
     * same names. If one of them is changed without the other, the two disagree.
     */
    public static final CodeableConceptDt FETAL_HEART_RATE =
            new CodeableConceptDt(Systems.LOINC_ORG, "11948-7");

    public static final CodeableConceptDt URINE_VOIDED =
            new CodeableConceptDt(Systems.LOINC_ORG, "9187-6");

    public static final CodeableConceptDt TEMPERATURE =
            new CodeableConceptDt(Systems.LOINC_ORG, "8310-5");

    public static final CodeableConceptDt HEART_RATE =
            new CodeableConceptDt(Systems.LOINC_ORG, "8867-4");

    public static final CodeableConceptDt SYSTOLIC_BLOOD_PRESSURE =
            new CodeableConceptDt(Systems.LOINC_ORG, "8480-6");

    public static final CodeableConceptDt DIASTOLIC_BLOOD_PRESSURE =
            new CodeableConceptDt(Systems.LOINC_ORG, "8462-4");

    public static final CodeableConceptDt CERVICAL_DILATION =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "cervical-dilation");

    /**
     * The code string is delivery-time-of-placenta, not the constant's name, and matching compares
     * the code string.
     */
    public static final CodeableConceptDt DELIVERY_OF_PLACENTA =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "delivery-time-of-placenta");

    public static final CodeableConceptDt OXYTOCIN_TIME =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "oxytocin-time");

    /**
     * Like most entries here it uses the TELEHEALTH_PH system, so only a coding under that same
     * system URI matches it.
     */
    public static final CodeableConceptDt PROBLEM_NOTE =
            new CodeableConceptDt(Systems.TELEHEALTH_PH, "problem-note");

}
