/*
 * Five constants naming magazine kinds, with no fields or methods.
 */
package ch.privinor.magazinemanager.model;

public enum MagazineType {

	WATCHTOWER,

	AWAKE,

	STUDY,

	LARGE,

	KM;

}
