/*
 * Builds a display name from the first name entry of a Patient, with family parts before a comma
 * and given parts after it.
 */
package ph.cylavel.rxbox.fhir;

import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.primitive.StringDt;

public class Util {

  public static String formatName(Patient patient) {
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (StringDt family : patient.getNameFirstRep().getFamily()) {
      if (!first) {
        builder.append(" ");
      }
      builder.append(family);
      first=false;
    }
    // With family parts A and B and given part C, the result is "A B, C ", because a space follows
    // every given part.
    builder.append(", ");
    for (StringDt given : patient.getNameFirstRep().getGiven()) {
      builder.append(given);
      builder.append(" ");
    }
    return builder.toString();
  }

}
