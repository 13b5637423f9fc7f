/*
 * Holds a single type string for the lying-in program, with no coding system.
 */
package ph.cylavel.rxbox.fhir.terms;

public class LyingInProgram {

  public static final String TYPE = "cylavel-lying-in";

}
