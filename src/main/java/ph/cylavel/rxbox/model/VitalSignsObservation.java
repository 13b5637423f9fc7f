/*
 * Carries one set of vital sign readings for a patient id and a time. Each reading is boxed, so an
 * unmeasured sign stays null instead of reading as zero.
 */
package ph.cylavel.rxbox.model;

import java.util.Date;

/**
 * A plain holder for one set of vital signs. Every field is optional and none is validated.
 */
public class VitalSignsObservation {

	private String patientId;

	private Date date;

	/**
	 * Kept by reference, so later changes to the BloodPressure object show up through this
	 * observation too.
	 */
	private BloodPressure bloodPressure;

	private Integer pulseRate;

	private Integer respirationRate;

	private Integer oxygenSaturation;

	/**
	 * A Double so that readings with a decimal, such as 37.2, are kept; the other readings are
	 * whole numbers.
	 */
	private Double temperature;

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public BloodPressure getBloodPressure() {
		return bloodPressure;
	}

	public void setBloodPressure(BloodPressure bloodPressure) {
		this.bloodPressure = bloodPressure;
	}

	public Integer getPulseRate() {
		return pulseRate;
	}

	public void setPulseRate(Integer pulseRate) {
		this.pulseRate = pulseRate;
	}

	public Integer getRespirationRate() {
		return respirationRate;
	}

	public void setRespirationRate(Integer respirationRate) {
		this.respirationRate = respirationRate;
	}

	public Integer getOxygenSaturation() {
		return oxygenSaturation;
	}

	public void setOxygenSaturation(Integer oxygenSaturation) {
		this.oxygenSaturation = oxygenSaturation;
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
	}

}
