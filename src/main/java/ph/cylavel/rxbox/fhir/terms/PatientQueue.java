package ph.cylavel.rxbox.fhir.terms;

import ca.uhn.fhir.model.dstu2.composite.IdentifierDt;
import ca.uhn.fhir.model.dstu2.valueset.ResourceTypeEnum;
import ca.uhn.fhir.model.primitive.IdDt;

public final class PatientQueue {

  /**
   * Resolves to Group/cylavel-patient-queue. The business identifier reuses the same value under
   * TELEHEALTH_PH.
   */
  public static final IdDt LOGICAL_ID =
      new IdDt(ResourceTypeEnum.GROUP.getCode(), "cylavel-patient-queue");

  public static final IdentifierDt BUSINESS_ID =
      new IdentifierDt(Systems.TELEHEALTH_PH, "cylavel-patient-queue");

}
