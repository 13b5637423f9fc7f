/*
 * Plain holder for a locally stored patient's name, sex and birth date, with no checks. The Date
 * is kept by reference, so changing the passed object later also changes this patient's birth
 * date.
 */
package ph.cylavel.rxbox.model;

import java.util.Date;

/**
 * A patient kept only in the local database. Every field is optional.
 */
public class StandalonePatient {

	private String name;

	private Sex sex;

	private Date birthdate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Sex getSex() {
		return sex;
	}

	public void setSex(Sex sex) {
		this.sex = sex;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

}
