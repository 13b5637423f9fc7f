/*
 * Holds one labor monitoring record, filled through setters with every measurement optional, and
 * converts it into a HAPI FHIR DSTU2 Observation. toFhir builds a final, procedure-category
 * Observation with one fixed code and dateTime as its effective time. It then appends components,
 * with codes and coded values taken from LaborMonitoring, only for fields that are non-null. The
 * number and mix of components therefore depend on what was recorded.
 */
package ph.cylavel.rxbox.model;

import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;
import ca.uhn.fhir.model.dstu2.composite.CodingDt;
import ca.uhn.fhir.model.dstu2.composite.QuantityDt;
import ca.uhn.fhir.model.dstu2.resource.Observation;
import ca.uhn.fhir.model.dstu2.valueset.ObservationCategoryCodesEnum;
import ca.uhn.fhir.model.dstu2.valueset.ObservationStatusEnum;
import ca.uhn.fhir.model.primitive.DateTimeDt;
import ca.uhn.fhir.model.primitive.StringDt;

import java.util.Date;
import java.util.List;

import ph.cylavel.rxbox.fhir.terms.LaborMonitoring;

public class LaborMonitoringObservation {

	private String patientId;

	/**
	 * toFhir writes this as the Observation's effective time and does not null-check it, unlike
	 * the measurement fields.
	 */
	private Date dateTime;

	/**
	 * This and oxytocinGiven are time stamps, written as DateTimeDt component values rather than
	 * quantities.
	 */
	private Date deliveryOfPlacenta;

	private Date oxytocinGiven;

	private Integer hoursInActiveLabor;

	private Integer hoursSinceRupturedMembranes;

	private Integer contractionsInTenMinutes;

	private Integer fetalHeartRate;

	/**
	 * This is the only measurement written with a unit (cc). The other integer measurements are
	 * sent as bare quantities.
	 */
	private Integer urineVoided;

	private Integer pulseRate;

	private Integer cervicalDilation;

	/**
	 * Each list entry becomes its own component, so two entries give two RAPID_ASSESSMENT
	 * components.
	 */
	private List<RapidAssessment> rapidAssessments;

	private VaginalBleeding vaginalBleeding;

	private AmnioticFluid amnioticFluid;

	/**
	 * One BloodPressure expands into two separate components in toFhir.
	 */
	private BloodPressure bloodPressure;

	/**
	 * This is the only decimal measurement. The others are whole numbers.
	 */
	private Double temperature;

	private String problemNote;

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public Date getDeliveryOfPlacenta() {
		return deliveryOfPlacenta;
	}

	public void setDeliveryOfPlacenta(Date deliveryOfPlacenta) {
		this.deliveryOfPlacenta = deliveryOfPlacenta;
	}

	public Date getOxytocinGiven() {
		return oxytocinGiven;
	}

	public void setOxytocinGiven(Date oxytocinGiven) {
		this.oxytocinGiven = oxytocinGiven;
	}

	public Integer getHoursInActiveLabor() {
		return hoursInActiveLabor;
	}

	public void setHoursInActiveLabor(Integer hoursInActiveLabor) {
		this.hoursInActiveLabor = hoursInActiveLabor;
	}

	public Integer getHoursSinceRupturedMembranes() {
		return hoursSinceRupturedMembranes;
	}

	public void setHoursSinceRupturedMembranes(
			Integer hoursSinceRupturedMembranes) {
		this.hoursSinceRupturedMembranes = hoursSinceRupturedMembranes;
	}

	public Integer getContractionsInTenMinutes() {
		return contractionsInTenMinutes;
	}

	public void setContractionsInTenMinutes(Integer contractionsInTenMinutes) {
		this.contractionsInTenMinutes = contractionsInTenMinutes;
	}

	public Integer getFetalHeartRate() {
		return fetalHeartRate;
	}

	public void setFetalHeartRate(Integer fetalHeartRate) {
		this.fetalHeartRate = fetalHeartRate;
	}

	public Integer getUrineVoided() {
		return urineVoided;
	}

	public void setUrineVoided(Integer urineVoided) {
		this.urineVoided = urineVoided;
	}

	public Integer getPulseRate() {
		return pulseRate;
	}

	public void setPulseRate(Integer pulseRate) {
		this.pulseRate = pulseRate;
	}

	public Integer getCervicalDilation() {
		return cervicalDilation;
	}

	public void setCervicalDilation(Integer cervicalDilation) {
		this.cervicalDilation = cervicalDilation;
	}

	public List<RapidAssessment> getRapidAssessments() {
		return rapidAssessments;
	}

	public void setRapidAssessments(List<RapidAssessment> rapidAssessments) {
		this.rapidAssessments = rapidAssessments;
	}

	public VaginalBleeding getVaginalBleeding() {
		return vaginalBleeding;
	}

	public void setVaginalBleeding(VaginalBleeding vaginalBleeding) {
		this.vaginalBleeding = vaginalBleeding;
	}

	public AmnioticFluid getAmnioticFluid() {
		return amnioticFluid;
	}

	public void setAmnioticFluid(AmnioticFluid amnioticFluid) {
		this.amnioticFluid = amnioticFluid;
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
	}

	public BloodPressure getBloodPressure() {
		return bloodPressure;
	}

	public void setBloodPressure(BloodPressure bloodPressure) {
		this.bloodPressure = bloodPressure;
	}

	public String getProblemNote() {
		return problemNote;
	}

	public void setProblemNote(String problemNote) {
		this.problemNote = problemNote;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	/**
	 * Component order comes from the order of the checks below, not from when setters were called.
	 * For example, with only fetalHeartRate 140 and pulseRate 88 set, the result has exactly two
	 * components: fetal heart rate first, then heart rate.
	 */
	public Observation toFhir() {
		Observation observation = new Observation();
		observation.setStatus(ObservationStatusEnum.FINAL);
		observation.setCategory(ObservationCategoryCodesEnum.PROCEDURE);
		{
			// This single code marks the whole Observation as a labor monitoring entry. Individual
			// measurements are told apart by their component codes.
			CodeableConceptDt codeableConceptDt = new CodeableConceptDt();
			{
				CodingDt codingDt = codeableConceptDt.addCoding();
				codingDt.setSystem("http://telehealth.ph");
				codingDt.setCode("cylavel-labor-monitoring");
			}
			observation.setCode(codeableConceptDt);
		}
		// This step has no null guard, while every component below is added only when its field is
		// non-null.
		observation.setEffective(new DateTimeDt(dateTime));

		if (hoursInActiveLabor != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.HOURS_IN_ACTIVE_LABOR);
			component.setValue(new QuantityDt(hoursInActiveLabor));
		}

		if (hoursSinceRupturedMembranes != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.HOURS_SINCE_RUPTURED_MEMBRANES);
			component.setValue(new QuantityDt(hoursSinceRupturedMembranes));
		}
		

		
		// A null list adds nothing. Inside the loop, addComponent and setCode run before the value
		// is chosen, so an entry that matches none of B3 to B7 (including a null entry) still
		// yields a component carrying only its code.
		if (rapidAssessments != null) {
			for (RapidAssessment rapidAssessment : rapidAssessments) {
				Observation.Component component = observation.addComponent();
				component.setCode(LaborMonitoring.RAPID_ASSESSMENT);
				if (rapidAssessment == RapidAssessment.B3) {
					component.setValue(LaborMonitoring.RAPID_ASSESSMENT_B3);
				} else if (rapidAssessment == RapidAssessment.B4) {
					component.setValue(LaborMonitoring.RAPID_ASSESSMENT_B4);
				} else if (rapidAssessment == RapidAssessment.B5) {
					component.setValue(LaborMonitoring.RAPID_ASSESSMENT_B5);
				} else if (rapidAssessment == RapidAssessment.B6) {
					component.setValue(LaborMonitoring.RAPID_ASSESSMENT_B6);
				} else if (rapidAssessment == RapidAssessment.B7) {
					component.setValue(LaborMonitoring.RAPID_ASSESSMENT_B7);
				}
			}
		}

		// Follows the same pattern: the component exists whenever vaginalBleeding is non-null, and
		// the branches only choose its coded value.
		if (vaginalBleeding != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.VAGINAL_BLEEDING);
			if (vaginalBleeding == VaginalBleeding.ZERO) {
				component.setValue(LaborMonitoring.VAGINAL_BLEEDING_ZERO);
			} else if (vaginalBleeding == VaginalBleeding.ONE_PLUS) {
				component.setValue(LaborMonitoring.VAGINAL_BLEEDING_ONE_PLUS);
			} else if (vaginalBleeding == VaginalBleeding.TWO_PLUS) {
				component.setValue(LaborMonitoring.VAGINAL_BLEEDING_TWO_PLUS);
			}
		}

		// All four AmnioticFluid constants have a branch here, so any non-null value gets a coded
		// value.
		if (amnioticFluid != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.AMNIOTIC_FLUID);
			if (amnioticFluid == AmnioticFluid.INTACT) {
				component.setValue(LaborMonitoring.AMNIOTIC_FLUID_INTACT);
			} else if (amnioticFluid == AmnioticFluid.CLEAR) {
				component.setValue(LaborMonitoring.AMNIOTIC_FLUID_CLEAR);
			} else if (amnioticFluid == AmnioticFluid.MECONIUM_STAINED) {
				component.setValue(LaborMonitoring.AMNIOTIC_FLUID_MECONIUM_STAINED);
			} else if (amnioticFluid == AmnioticFluid.BLOOD_STAINED) {
				component.setValue(LaborMonitoring.AMNIOTIC_FLUID_BLOOD_STAINED);
			}
		}

		// Contractions, fetal heart rate, pulse and cervical dilation are sent as plain numbers
		// without a unit.
		if (contractionsInTenMinutes != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.CONTRACTIONS_IN_TEN_MINUTES);
			component.setValue(new QuantityDt(contractionsInTenMinutes));
		}

		if (fetalHeartRate != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.FETAL_HEART_RATE);
			component.setValue(new QuantityDt(fetalHeartRate));
		}

		// For example, urineVoided 150 becomes a quantity of 150 with unit cc.
		if (urineVoided != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.URINE_VOIDED);
			component.setValue(new QuantityDt(urineVoided).setUnit("cc"));
		}

		// The Double goes into QuantityDt as is, so 37.5 stays 37.5.
		if (temperature != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.TEMPERATURE);
			component.setValue(new QuantityDt(temperature));
		}

		// The pulse rate is reported under the HEART_RATE code.
		if (pulseRate != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.HEART_RATE);
			component.setValue(new QuantityDt(pulseRate));
		}

		// Both components are always added together, systolic first. For example, 120/80 gives a
		// 120 component followed by an 80 component.
		if (bloodPressure != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.SYSTOLIC_BLOOD_PRESSURE);
			component.setValue(new QuantityDt(bloodPressure.getSystolic()));
			component = observation.addComponent();
			component.setCode(LaborMonitoring.DIASTOLIC_BLOOD_PRESSURE);
			component.setValue(new QuantityDt(bloodPressure.getDiastolic()));
		}
		
		if (cervicalDilation != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.CERVICAL_DILATION);
			component.setValue(new QuantityDt(cervicalDilation));
		}
		
		if (deliveryOfPlacenta != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.DELIVERY_OF_PLACENTA);
			component.setValue(new DateTimeDt(deliveryOfPlacenta));
		}
		
		if (oxytocinGiven != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.OXYTOCIN_TIME);
			component.setValue(new DateTimeDt(oxytocinGiven));
		}

		// Only null is skipped; an empty string is non-null and still produces a PROBLEM_NOTE
		// component.
		if (problemNote != null) {
			Observation.Component component = observation.addComponent();
			component.setCode(LaborMonitoring.PROBLEM_NOTE);
			component.setValue(new StringDt(problemNote));
		}

		return observation;
	}
}
