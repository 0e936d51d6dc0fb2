/*
 * String keys for an XML form of the data, grouped as publishers, languages, shipments, orders,
 * order changes and shipment units. As interface fields they are implicitly public static final,
 * so an implementing class can use them unqualified.
 */
package ch.privinor.magazinemanager.model;

public interface XmlConstants 
{
	// Magazinmanager
	String MAGAZIN_MANAGER = "MagazinManager";
	
	// Publisher
	String PUBLISHERS = "Publishers";
	String PUBLISHER = "Publisher";
	String NAME = "Name";
	String FIRST_NAME = "FirstName";
	/**
	 * The value is "PublisherID", not a form of the constant's name, so searching the text needs
	 * the value.
	 */
	String PROCLAIMER_ID = "PublisherID";
	/**
	 * Separate from PROCLAIMER_ID; "Id" and "PublisherID" are distinct keys.
	 */
	String ID = "Id";
	String CONGREGATION = "Congregation";
	String MAGAZINE_TYPE = "MagType";
	String COUNT = "Count";
	String IS_PAIR = "IsPair";
	String DELETED = "Deleted";
	String HAS_AWAKE = "HasAwake";
	
	// Language
	String LANGUAGES = "Languages";
	String LANGUAGE = "Language";
	
	// Shipments
	String SHIPMENTS = "Shipments";
	String SHIPMENT = "Shipment";
	String SHORT_NAME = "ShortName";
	String SHIPMENT_UNITS = "ShipmentUnits";
	String SHIPMENT_UNIT = "ShipmentUnit";
	String ISSUE = "Issue";
	String DATE = "Date";
	String LANGUAGE_ID = "LanguageId";
	String NO_WT = "NoWt";
	/**
	 * Each count key has a twin with an "Old" suffix, such as NoWt and NoWtOld.
	 */
	String NO_WT_OLD = "NoWtOld";
	String NO_AWAKE = "NoAwake";
	String NO_AWAKE_OLD = "NoAwakeOld";
	String NO_STUDY = "NoStudy";
	String NO_STUDY_OLD = "NoStudyOld";
	String NO_LARGE = "NoLarge";
	String NO_LARGE_OLD = "NoLargeOld";
	String NO_KM = "NoKm";
	String NO_KM_OLD = "NoKmOld";
	String IS_FINISHED = "IsFinished";
	String IS_DIFF_CHECKED = "IsDiffChecked";
	String HAS_DIFF = "HasDiff";
	
	// Orders
	String ORDERS = "Orders";
	String ORDER = "Order";
	String ORDERED_DATE = "OrderedDate";
	
	// Order changes
	String ORDER_CHANGES = "OrderChanges";
	String ORDER_CHANGE = "OrderChange";
	String REQUEST_DATE = "RequestDate";
	/**
	 * Order-change keys end in "Diff", so they don't clash with the shipment count keys above.
	 */
	String NO_WT_DIFF = "NoWtDiff";
	String NO_AWAKE_DIFF = "NoAwakeDiff";
	String NO_STUDY_DIFF = "NoStudyDiff";
	String NO_LARGE_DIFF = "NoLargeDiff";
	String NO_KM_DIFF = "NoKmDiff";
	String SHIPPED_DATE = "ShippedDate";
	String CHANGE_DATE = "ChangeDate";
	
	// Shipment Units
	String DIFFERENCE = "Difference";
}
