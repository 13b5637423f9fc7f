package ph.cylavel.rxbox.fhir;

import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;
import ca.uhn.fhir.model.dstu2.composite.CodingDt;
import ca.uhn.fhir.model.dstu2.composite.QuantityDt;
import ca.uhn.fhir.model.dstu2.resource.Observation;
import ca.uhn.fhir.model.primitive.DateTimeDt;
import ca.uhn.fhir.model.primitive.StringDt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static helpers for reading Observation components. Each extract method casts getValue() to one
 * fixed type, so a component holding another value type throws ClassCastException.
 */
public class ObservationUtils {
  /** Returns the index of the first component having a coding that matches theCoding, or -1 if none does. */
  public static int findComponent(List<Observation.Component> components, CodingDt theCoding) {
    for (int i=0; i< components.size(); i++) {
      for (CodingDt coding : components.get(i).getCode().getCoding()) {
        // Only system and code are compared. Display text and other coding fields do not affect a
        // match.
        if (coding.matchesSystemAndCode(theCoding)) {
          // Returns at the first hit, so later components with the same coding are never reported
          // here.
          return i;
        }
      }
    }
    // Also returned for an empty list.
    return -1;
  }

  /** Returns the index of each matching coding's component; a component is listed once per matching coding. */
  public static Integer[] findComponents(List<Observation.Component> components, CodingDt theCoding) {
    List<Integer> retVals = new ArrayList<>();
    for (int i=0; i< components.size(); i++) {
      for (CodingDt coding : components.get(i).getCode().getCoding()) {
        if (coding.matchesSystemAndCode(theCoding)) {
          // There is no break after a hit, so a component with two matching codings is listed
          // twice.
          retVals.add(i);
        }
      }
    }
    // Returns an empty array, never null, when nothing matches.
    return retVals.toArray(new Integer[retVals.size()]);
  }


  /**
   * <div>
   *   Extracts a date value from the valueDateTime element of
   *   an Observation Component.
   * </div>
   *
   * @param component
   *    the Observation Component containin the value
   * @return
   *    a Date value or null
   */
  public static Date extractValueDateTime(Observation.Component component) {
    // A component with no value makes the cast yield null, and the next call then throws
    // NullPointerException.
    DateTimeDt dateTimeDt = (DateTimeDt) component.getValue();
    return dateTimeDt.getValue();
  }

  /**
   * <div>
   *   Extracts an integer value from the valueQuantity element of
   *   an http://hl7.org/fhir/StructureDefinition/vitalsigns VitalSigns
   *   Observation.
   * </div>
   *
   * @param component
   *    the Observation Component containin the value
   * @return
   *    an integer Value
   */
  public static Integer extractValueInteger(Observation.Component component) {
    QuantityDt quantityDt = (QuantityDt) component.getValue();
    // BigDecimal.intValue drops the fraction, so 37.8 becomes 37.
    return quantityDt.getValue().intValue();
  }

  /**
   * <div>
   *   Extracts a double value from the valueQuantity element of
   *   an http://hl7.org/fhir/StructureDefinition/vitalsigns VitalSigns
   *   Observation.
   * </div>
   *
   * @param component
   *    the Observation Component containin the value
   * @return
   *    a double Value
   */
  public static Double extractValueDouble(Observation.Component component) {
    QuantityDt quantityDt = (QuantityDt) component.getValue();
    return quantityDt.getValue().doubleValue();
  }

  /**
   * <div>
   *   Extract the code of the first coding from a CodeableConcept value
   *   of an Observation Component
   * </div>
   *
   * @param component
   *    the Observation Component containin the value
   * @return
   *    a String value of the CodeableConcept or null
   */
  public static String extractValueCode(Observation.Component component) {
    CodeableConceptDt codeableConceptDt = (CodeableConceptDt) component.getValue();
    // Only the first coding is read. Any further codings are ignored.
    return codeableConceptDt.getCodingFirstRep().getCode();
  }

  /**
   * <div>
   *   Extract a valueString element from an Observation Component
   * </div>
   *
   * @param component
   *    the Observation Component containin the value
   * @return
   *    a String value or null
   */
  public static String extractValueString(Observation.Component component) {
    StringDt stringDt = (StringDt) component.getValue();
    return stringDt.getValue();
  }
}
