/*
 * Lists LOINC code strings alone, without their system. To build or match a coding, pair them with
 * Systems.LOINC_ORG.
 */
package ph.cylavel.rxbox.fhir.terms.codes;

/**
 * Commonly Used LOINC Terms
 *
 * @link https://loinc.org/
 */
public class Loinc {
    public static final String DIASTOLIC_BLOOD_PRESSURE = "8462-4";
    public static final String EXPECTED_DATE_OF_DELIVERY = "11779-6";
    public static final String FETAL_HEART_RATE = "11948-7";
    public static final String GRAVIDA = "11996-6";
    public static final String HEART_RATE = "8867-4";
    /**
     * This and RESPIRATION_RATE have no CodeableConceptDt counterpart in LaborMonitoring or
     * ObstetricHistory. Every other entry here reuses the same string there.
     */
    public static final String OXYGEN_SATURATION = "59408-5";
    public static final String PARA = "11977-6";
    public static final String RESPIRATION_RATE = "18686-6";
    public static final String SYSTOLIC_BLOOD_PRESSURE = "8480-6";
    public static final String TEMPERATURE = "8310-5";
    public static final String URINE_VOIDED = "9187-6";
}
