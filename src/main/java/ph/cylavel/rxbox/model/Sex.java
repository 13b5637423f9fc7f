/*
 * Plain enum of sex values, including UNKNOWN, with no labels.
 */
package ph.cylavel.rxbox.model;

public enum Sex {
    MALE, FEMALE, UNKNOWN
}
