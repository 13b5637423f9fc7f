/*
 * Defines the obstetric history concepts. Unlike those in LaborMonitoring, most of them carry a
 * short display text set with setText, such as LMP or EDC. That text does not affect matching by
 * system and code.
 */
package ph.cylavel.rxbox.fhir.terms;

import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;

public class ObstetricHistory {

  public static final String CODE = "cylavel-obstetric-history";

  public static final CodeableConceptDt LAST_MENSTRUAL_CYCLE = new CodeableConceptDt(Systems.TELEHEALTH_PH, "cylavel-last-menstrual-cycle").setText("LMP");
  /**
   * This, GRAVIDA and PARA reuse the code strings held in Loinc.
   */
  public static final CodeableConceptDt EXPECTED_DATE_OF_DELIVERY = new CodeableConceptDt(Systems.LOINC_ORG, "11779-6").setText("EDC");
  public static final CodeableConceptDt GRAVIDA = new CodeableConceptDt(Systems.LOINC_ORG, "11996-6").setText("G");
  public static final CodeableConceptDt PARA = new CodeableConceptDt(Systems.LOINC_ORG, "11977-6").setText("P");
  /**
   * The only concept here with no display text.
   */
  public static final CodeableConceptDt FUNDIC_HEIGHT = new CodeableConceptDt(Systems.TELEHEALTH_PH, "fundic-height");
}
