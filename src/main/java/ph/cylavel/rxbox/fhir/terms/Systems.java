/*
 * Coding system URIs that the term classes pair with each code.
 */
package ph.cylavel.rxbox.fhir.terms;

public class Systems {
  public static final String LOINC_ORG = "http://loinc.org";
  public static final String TELEHEALTH_PH = "http://telehealth.ph";
}
