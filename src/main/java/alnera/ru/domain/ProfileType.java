/*
 * The two profile kinds a caller can choose: DEFAULT and KIDS.
 */
package alnera.ru.domain;

public enum ProfileType {
    DEFAULT,
    KIDS
}
