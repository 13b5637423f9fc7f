/*
 * Plain enum of record kinds, with no labels or parsing.
 */
package ph.cylavel.rxbox.model;

public enum RecordType {VITAL_SIGNS, ECG, PRENATAL, EFM, PARTOGRAPH, OTHER}
