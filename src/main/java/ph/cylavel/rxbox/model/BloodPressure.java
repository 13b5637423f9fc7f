/*
 * Keeps a pair of optional blood pressure readings and renders them as one slash-separated string.
 */
package ph.cylavel.rxbox.model;

/**
 * Systolic and diastolic pressure in mmHg. Either value may be null until it is entered.
 */
public class BloodPressure {

	private Integer systolic;

	private Integer diastolic;

	public Integer getSystolic() {
		return systolic;
	}

	public void setSystolic(Integer systolic) {
		this.systolic = systolic;
	}

	public Integer getDiastolic() {
		return diastolic;
	}

	public void setDiastolic(Integer diastolic) {
		this.diastolic = diastolic;
	}

	/**
	 * True only when both values are set.
	 */
	public boolean isFilled() {
		return systolic != null && diastolic != null;
	}

	/**
	 * "systolic/diastolic", for example "120/80". The text is shown, posted to the EMR and split
	 * on '/'.
	 */
	@Override
	public String toString() {
		// Nulls are not filtered out: an unset value prints as "null", giving "120/null". Check
		// isFilled first where a complete reading is needed.
		return systolic + "/" + diastolic;
	}

}
