/*
 * Holds the data of one prenatal checkup as a plain bean with nullable fields. The fields cover
 * visit details, obstetric exam findings, Leopold's maneuver grips, danger signs, new medical
 * conditions, and two nested supplement records. isObstetricExamDone and isLeopoldsManeuverDone
 * report whether any field in their group was filled. Most fields have package access, so code in
 * the same package can bypass the accessors.
 */
package ph.cylavel.rxbox.model;

import java.util.Date;
import java.util.List;

public class PrenatalCheckupObservation {

	String patientId;

	Date visitDate;

	PrenatalVisitType visitType;

	Boolean nutritionallyAtRisk;

	Boolean patientNeedsToSeePhysician;

	Integer fundicHeight;

	Integer fetalHeartRate;

	FhrLocation fhrLocation;

	FhrPresentation fhrPresentation;

	String fundalGrip;

	String umbilicalGrip;

	String pawlicksGrip;

	String pelvicGrip;

	String otherFindingsAndRemarks;

	/**
	 * The setters store the caller's list reference and the getters return it unchanged, so later
	 * edits through either side show up here.
	 */
	List<PrenatalDangerSign> dangerSigns;

	List<PrenatalNewMedicalCondition> newMedicalConditions;

	String otherNewMedicalCondition;

	/**
	 * This and vitaminASupplement are private, unlike the other fields, and stay null until set.
	 */
	private IronSupplement ironSupplement;

	private VitaminASupplement vitaminASupplement;

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public Date getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(Date date) {
		this.visitDate = date;
	}

	public PrenatalVisitType getVisitType() {
		return visitType;
	}

	public void setVisitType(PrenatalVisitType visitType) {
		this.visitType = visitType;
	}

	/**
	 * Returns a Boolean object, where null means not recorded. Unboxing a null result into a
	 * boolean throws NullPointerException.
	 */
	public Boolean isNutritionallyAtRisk() {
		return nutritionallyAtRisk;
	}

	public void setNutritionallyAtRisk(Boolean nutritionallyAtRisk) {
		this.nutritionallyAtRisk = nutritionallyAtRisk;
	}

	public Boolean isPatientNeedsToSeePhysician() {
		return patientNeedsToSeePhysician;
	}

	public void setPatientNeedsToSeePhysician(Boolean patientNeedsToSeePhysician) {
		this.patientNeedsToSeePhysician = patientNeedsToSeePhysician;
	}

	public Integer getFundicHeight() {
		return fundicHeight;
	}

	public void setFundicHeight(Integer fundicHeight) {
		this.fundicHeight = fundicHeight;
	}

	public Integer getFetalHeartRate() {
		return fetalHeartRate;
	}

	public void setFetalHeartRate(Integer fetalHeartRate) {
		this.fetalHeartRate = fetalHeartRate;
	}

	public FhrLocation getFhrLocation() {
		return fhrLocation;
	}

	public void setFhrLocation(FhrLocation fhrLocation) {
		this.fhrLocation = fhrLocation;
	}

	public FhrPresentation getFhrPresentation() {
		return fhrPresentation;
	}

	public void setFhrPresentation(FhrPresentation fhrPresentation) {
		this.fhrPresentation = fhrPresentation;
	}

	/**
	 * Returns true when any one of the four exam fields is non-null. For example, setting only
	 * fhrLocation to NOT_APPLICABLE still counts as done.
	 */
	public boolean isObstetricExamDone() {
		return (fundicHeight != null || fetalHeartRate != null || fhrLocation != null || fhrPresentation != null);
	}

	public String getFundalGrip() {
		return fundalGrip;
	}

	public void setFundalGrip(String fundalGrip) {
		this.fundalGrip = fundalGrip;
	}

	public String getUmbilicalGrip() {
		return umbilicalGrip;
	}

	public void setUmbilicalGrip(String umbilicalGrip) {
		this.umbilicalGrip = umbilicalGrip;
	}

	public String getPawlicksGrip() {
		return pawlicksGrip;
	}

	public void setPawlicksGrip(String pawlicksGrip) {
		this.pawlicksGrip = pawlicksGrip;
	}

	public String getPelvicGrip() {
		return pelvicGrip;
	}

	public void setPelvicGrip(String pelvicGrip) {
		this.pelvicGrip = pelvicGrip;
	}

	/**
	 * Stricter than isObstetricExamDone: a grip counts only if it is non-null and non-empty. Four
	 * empty strings give false, but a single space in pelvicGrip gives true.
	 */
	public boolean isLeopoldsManeuverDone() {
		return ((fundalGrip != null && !fundalGrip.isEmpty()) || (umbilicalGrip != null && !umbilicalGrip.isEmpty())
				|| (pawlicksGrip != null && !pawlicksGrip.isEmpty()) || (pelvicGrip != null && !pelvicGrip.isEmpty()));
	}

	public String getOtherFindingsAndRemarks() {
		return otherFindingsAndRemarks;
	}

	public void setOtherFindingsAndRemarks(String otherFindingsAndRemarks) {
		this.otherFindingsAndRemarks = otherFindingsAndRemarks;
	}

	public List<PrenatalDangerSign> getDangerSigns() {
		return dangerSigns;
	}

	public void setDangerSigns(List<PrenatalDangerSign> dangerSigns) {
		this.dangerSigns = dangerSigns;
	}

	public List<PrenatalNewMedicalCondition> getNewMedicalConditions() {
		return newMedicalConditions;
	}

	public void setNewMedicalConditions(List<PrenatalNewMedicalCondition> newMedicalConditions) {
		this.newMedicalConditions = newMedicalConditions;
	}

	public String getOtherNewMedicalCondition() {
		return otherNewMedicalCondition;
	}

	public void setOtherNewMedicalCondition(String otherNewMedicalCondition) {
		this.otherNewMedicalCondition = otherNewMedicalCondition;
	}

	public IronSupplement getIronSupplement() {
		return ironSupplement;
	}

	public void setIronSupplement(IronSupplement ironSupplement) {
		this.ironSupplement = ironSupplement;
	}

	public VitaminASupplement getVitaminASupplement() {
		return vitaminASupplement;
	}

	public void setVitaminASupplement(VitaminASupplement vitaminASupplement) {
		this.vitaminASupplement = vitaminASupplement;
	}

	/**
	 * Static nested record, so it can be built without an enclosing observation and then attached
	 * through setIronSupplement.
	 */
	public static class IronSupplement {

		DrugServiceSource serviceSource;

		IronDrugFormulary formulary;

		/**
		 * Integer, so null means no quantity was given, as distinct from zero.
		 */
		Integer quantity;

		String remarks;

		public DrugServiceSource getServiceSource() {
			return serviceSource;
		}

		public void setServiceSource(DrugServiceSource serviceSource) {
			this.serviceSource = serviceSource;
		}

		public IronDrugFormulary getFormulary() {
			return formulary;
		}

		public void setFormulary(IronDrugFormulary formulary) {
			this.formulary = formulary;
		}

		public Integer getQuantity() {
			return quantity;
		}

		public void setQuantity(Integer quantity) {
			this.quantity = quantity;
		}

		public String getRemarks() {
			return remarks;
		}

		public void setRemarks(String remarks) {
			this.remarks = remarks;
		}

	}

	/**
	 * Same shape as IronSupplement but with no formulary or quantity, only the source and remarks.
	 */
	public static class VitaminASupplement {

		DrugServiceSource serviceSource;

		String remarks;

		public DrugServiceSource getServiceSource() {
			return serviceSource;
		}

		public void setServiceSource(DrugServiceSource serviceSource) {
			this.serviceSource = serviceSource;
		}

		public String getRemarks() {
			return remarks;
		}

		public void setRemarks(String remarks) {
			this.remarks = remarks;
		}

	}

}
