/*
 * Keeps one working shipment and one issue number per selected language, and turns order data from
 * DBHelper into per-publisher shipment rows. A caller picks a language with setLanguage, which
 * fixes _issue. getOrderForActualIssue then proposes counts, getArrangedOrders splits the counts
 * confirmed in the ShipmentDialog over publishers and a remnants row, and finishShipment closes
 * the shipment and marks settled order changes as shipped. The single instance holds
 * _actualShipment, _actualLanguageId, _issue and the arrange-problem flag across these calls, and
 * _showKm decides whether KM counts take part in setLanguage, getOrderForActualIssue and
 * finishShipment.
 */
package ch.privinor.magazinemanager.model;

import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.MagazineOrderDBO;
import ch.privinor.magazinemanager.db.MagazineShipmentDBO;
import ch.privinor.magazinemanager.db.ShipmentDBO;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderChangeCursor;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderCursor;
import ch.privinor.magazinemanager.gui.dialogs.ShipmentDialog;

import java.util.ArrayList;

public class ShipmentModel implements Constants
{
	/**
	 * Set only by setLanguage; every later order and arrange query reads this language.
	 */
	private int					_actualLanguageId;
	private static ShipmentModel		_instance;
	private ShipmentDBO				_actualShipment;
	private DBHelper					_dbHelper			= DBHelper.getInstance(null);
	/**
	 * Stays null until setLanguage runs, and getOrderForActualIssue reads its issue number, so
	 * setLanguage has to be called first.
	 */
	private Issue							_issue;
	/**
	 * Reset at the start of each getArrangedOrders run and set by handleDifference when a
	 * difference could not be spread over order changes.
	 */
	private boolean						_hasArrangeProblem;
	/**
	 * False by default, so KM counts are ignored in setLanguage, getOrderForActualIssue and
	 * finishShipment until setShowKm(true) is called.
	 */
	private boolean						_showKm				= false;

	/**
	 * Loads or opens the working shipment right away, so _actualShipment is set once construction
	 * ends.
	 */
	private ShipmentModel()
	{
		getShipment();
	}
	
	/**
	 * Created lazily on the first call; every later call returns the same object with its state.
	 */
	public static ShipmentModel getInstance()
	{
		if (_instance == null)
		{
			_instance = new ShipmentModel();
		}
				
		return _instance;
	}
	
	public void setShowKm(boolean showKm)
	{
		_showKm = showKm;
	}
	
	/**
	 * Needs _actualShipment set, as getShipment ensures. An empty shipment is only deleted, while
	 * a non-empty one is saved as finished and then its pending order changes are settled.
	 */
	public void finishShipment()
	{
		if (!clearShipmentIfEmpty())
		{
			_actualShipment.setFinished(true);
			_dbHelper.updateShipment(_actualShipment);
			_dbHelper.deleteOldShipments();
			
			// Each unshipped change is checked type by type; a type is checked only when its diff
			// is non-zero and every earlier check passed, so the first failing type skips the
			// rest.
			MagazineOrderChangeCursor unshippedOrderChanges = _dbHelper.readUnshippedOrderChanges();
			
			if (unshippedOrderChanges.moveToFirst())
			{
				do 
				{
					MagazineOrderDBO lastManualOrder = _dbHelper.readOrder(unshippedOrderChanges.getLanguageId(), unshippedOrderChanges.getPublisherId());
					_dbHelper.getLanguage(unshippedOrderChanges.getLanguageId());
					boolean isShipped = true;
					
					if (unshippedOrderChanges.getNoWtDiff() != 0)
					{
						isShipped &= checkShipment(unshippedOrderChanges, lastManualOrder, MagazineType.WATCHTOWER);
					}
					
					if (isShipped && unshippedOrderChanges.getNoAwakeDiff() != 0)
					{
						isShipped &= checkShipment(unshippedOrderChanges, lastManualOrder, MagazineType.AWAKE);
					}
					
					if (isShipped && unshippedOrderChanges.getNoStudyDiff() != 0)
					{
						isShipped &= checkShipment(unshippedOrderChanges, lastManualOrder, MagazineType.STUDY);
					}
					
					if (isShipped && unshippedOrderChanges.getNoLargeDiff() != 0)
					{
						isShipped &= checkShipment(unshippedOrderChanges, lastManualOrder, MagazineType.LARGE);
					}
					
					// KM changes are checked only with _showKm on; otherwise a KM diff never
					// blocks marking the change shipped.
					if (_showKm && isShipped && unshippedOrderChanges.getNoKmDiff() != 0)
					{
						isShipped &= checkShipment(unshippedOrderChanges, lastManualOrder, MagazineType.KM);
					}
					
					// A change that fails any check stays unshipped and comes up again on the next
					// finishShipment.
					if (isShipped)
					{
						_dbHelper.setOrderChangeShipped(unshippedOrderChanges);
					}
				}
				while (unshippedOrderChanges.moveToNext());
			}
			unshippedOrderChanges.close();
			
			_dbHelper.cleanDeletedPublisher();
			_dbHelper.cleanOldOrderChanges();
			// Dropping the reference makes the next getShipment load today's shipment or an open
			// or new one.
			_actualShipment = null;
		}
	}
	
	public boolean clearShipmentIfEmpty()
	{
		if (_actualShipment != null)
		{
			boolean deleted = _dbHelper.clearShipmentIfEmpty(_actualShipment.getId());
			// A deleted shipment is forgotten, so the next getShipment opens a fresh one.
			if (deleted)
				_actualShipment = null;
			return deleted;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Finds the lowest last-shipped issue among the magazine types this language has orders for,
	 * and sets _issue from it.
	 */
	public void setLanguage(int languageId)
	{
		MagazineOrderDBO magOrderSum = _dbHelper.readMagOrderSum(languageId);
		_dbHelper.getLanguage(languageId);
		_actualLanguageId = languageId;
		
		//setting watchtower
		int minWt = 9900;
		// 9900 is the starting value to beat; a type with no orders or no shipped issue (-1)
		// leaves the running minimum unchanged.
		if (magOrderSum.getNoWt() > 0)
		{
			int lastShippedWtIssue = _dbHelper.getLastShipedIssue(languageId, MagazineType.WATCHTOWER);
			
			if (lastShippedWtIssue != -1 && lastShippedWtIssue < minWt)
			{
				minWt = lastShippedWtIssue;
			}
		}
		
		//setting awake
		int minAwake = minWt;
		// Each minimum starts from the previous one, so minKm ends as the lowest across all types;
		// last shipped issues 12 for watchtowers and 10 for awakes give minKm 10.
		if (magOrderSum.getNoAwake() > 0)
		{
			int lastShippedAwakeIssue = _dbHelper.getLastShipedIssue(languageId, MagazineType.AWAKE);
			
			if (lastShippedAwakeIssue != -1 && lastShippedAwakeIssue < minAwake)
			{
				minAwake = lastShippedAwakeIssue;
			}
		}
		
		//setting study
		int minStudy = minAwake;
		if (magOrderSum.getNoStudy() > 0)
		{
			int lastShippedStudyIssue = _dbHelper.getLastShipedIssue(languageId, MagazineType.STUDY);
			
			if (lastShippedStudyIssue != -1 && lastShippedStudyIssue < minStudy)
			{
				minStudy = lastShippedStudyIssue;
			}
		}
		
		//setting large
		int minLarge = minStudy;
		if (magOrderSum.getNoLarge() > 0)
		{
			int lastShippedLargeIssue = _dbHelper.getLastShipedIssue(languageId, MagazineType.LARGE);
			
			if (lastShippedLargeIssue != -1 && lastShippedLargeIssue < minLarge)
			{
				minLarge = lastShippedLargeIssue;
			}
		}
		
		//setting km
		int minKm = minLarge;
		if (_showKm && magOrderSum.getNoKm() > 0)
		{
			int lastShippedKmIssue = _dbHelper.getLastShipedIssue(languageId, MagazineType.KM);
			
			if (lastShippedKmIssue != -1 && lastShippedKmIssue < minKm)
			{
				minKm = lastShippedKmIssue;
			}
		}
		
		// If no type lowered the value, an existing _issue is kept and only a missing one is
		// created with the default constructor.
		if (minKm == 9900)
		{
			if (_issue == null)
			{
				_issue = new Issue();
			}
		}
		else
		{
			// Otherwise the issue restarts from the lowest last-shipped one and is moved on once
			// with inc(), so with minKm 10 it starts from 10.
			_issue = new Issue(minKm);
			_issue.inc();
		}
	}
	
	/**
	 * Returns the cached shipment, or loads one when none is held: today's shipment first,
	 * reopened in memory with setFinished(false), otherwise an open or new one.
	 */
	public ShipmentDBO getShipment()
	{
		if (_actualShipment == null)
		{
			_actualShipment = _dbHelper.getShipmentFromToday();
			if (_actualShipment != null)
			{
				_actualShipment.setFinished(false);
			}
			else
			{
				_actualShipment = _dbHelper.getOpenOrNewShipment();
			}
		}
		
		return _actualShipment;
	}
	
	public Issue getIssue()
	{
		return _issue;
	}
	
	/**
	 * Builds a request per magazine type from the language's order sum, only for types with orders
	 * and no shipment yet for the current issue; types left out keep the request's initial values.
	 */
	public MagazineOrderDBO getOrderForActualIssue()
	{
		MagazineOrderDBO orderRequest = new MagazineOrderDBO(_actualLanguageId);
		MagazineOrderDBO magOrderSum = _dbHelper.readMagOrderSum(_actualLanguageId);
		_dbHelper.getLanguage(_actualLanguageId);
		// If we are again in the same language and
		// the order has been made already
		// and there are some changes for the next week
		// we need to consider these changes
		MagazineOrderChangeCursor orderChangeCursor = _dbHelper.readUnOrderdChangesSum(_actualLanguageId);
		
		// Check if we need watchtowers
		if (magOrderSum.getNoWt() > 0)
		{
			int shipmentCount = _dbHelper.getShipmentCount(_actualLanguageId, _issue.getIssue(), MagazineType.WATCHTOWER);
			
			// We have some watchtowers so check if we already created a shipment
			if (shipmentCount == 0)
			{
				int noOfWt;
				
				// Only the first row of the summed changes is read, and moveToFirst is called
				// again for each type to return to it. The pending diff is taken off the sum: 20
				// ordered with a diff of 5 asks for 15.
				if (orderChangeCursor.moveToFirst())
				{
					noOfWt = magOrderSum.getNoWt() - orderChangeCursor.getNoWtDiff();
				}
				else
				{
					noOfWt = magOrderSum.getNoWt();
				}
				
				// Floors at zero, so 3 ordered with a diff of 5 asks for 0 instead of -2.
				orderRequest.setNoWtConsiderStep(Math.max(noOfWt, 0));
			}
		}
		
		// Check if we need awakes
		if (magOrderSum.getNoAwake() > 0)
		{
			int shipmentCount = _dbHelper.getShipmentCount(_actualLanguageId, _issue.getIssue(), MagazineType.AWAKE);
			
			// We have some awakes so check if we already created a shipment
			if (shipmentCount == 0)
			{
				int noOfAwake;
				
				if(orderChangeCursor.moveToFirst())
				{
					noOfAwake = magOrderSum.getNoAwake() - orderChangeCursor.getNoAwakeDiff();
				}
				else
				{
					noOfAwake = magOrderSum.getNoAwake();
				}
				orderRequest.setNoAwakeConsiderStep(Math.max(noOfAwake, 0));
			}
		}
		
		// Check if we need studies
		if (magOrderSum.getNoStudy() > 0)
		{
			int shipmentCount = _dbHelper.getShipmentCount(_actualLanguageId, _issue.getIssue(), MagazineType.STUDY);
			
			// We have some studies so check if we already created a shipment
			if (shipmentCount == 0)
			{
				int noOfStudy;
				
				if(orderChangeCursor.moveToFirst())
				{
					noOfStudy = magOrderSum.getNoStudy() - orderChangeCursor.getNoStudyDiff();
				}
				else
				{
					noOfStudy = magOrderSum.getNoStudy();
				}
				
				orderRequest.setNoStudyConsiderStep(Math.max(noOfStudy, 0));
			}
		}
		
		// Check if we need large
		if (magOrderSum.getNoLarge() > 0)
		{
			int shipmentCount = _dbHelper.getShipmentCount(_actualLanguageId, _issue.getIssue(), MagazineType.LARGE);
			
			// We have some large so check if we already created a shipment
			if (shipmentCount == 0)
			{
				int noOfLarge;
				
				if(orderChangeCursor.moveToFirst())
				{
					noOfLarge = magOrderSum.getNoLarge() - orderChangeCursor.getNoLargeDiff();
				}
				else
				{
					noOfLarge = magOrderSum.getNoLarge();
				}
				
				orderRequest.setNoLargeConsiderStep(Math.max(noOfLarge, 0));
			}
		}

		// Check if we need Km
		if (_showKm && magOrderSum.getNoKm() > 0)
		{
			int shipmentCount = _dbHelper.getShipmentCount(_actualLanguageId, _issue.getIssue(), MagazineType.KM);
			
			// We have some km so check if we already created a shipment
			if (shipmentCount == 0)
			{
				int noOfKm;
				
				if(orderChangeCursor.moveToFirst())
				{
					noOfKm = magOrderSum.getNoKm() - orderChangeCursor.getNoKmDiff();
				}
				else
				{
					noOfKm = magOrderSum.getNoKm();
				}
				orderRequest.setNoKmConsiderStep(Math.max(noOfKm, 0));
			}
		}
		orderChangeCursor.close();
		
		return orderRequest;
	}
	
	/**
	 * Builds one row per publisher order of the current language, then reconciles each type whose
	 * dialog total differs from the order sum, either by a remnants row or through
	 * handleDifference.
	 */
	public ArrayList<MagazineShipmentDBO> getArrangedOrders(ShipmentDialog shipmentDialog)
	{
		ArrayList<MagazineShipmentDBO> magazineShipments = new ArrayList<MagazineShipmentDBO>();
		
		MagazineOrderDBO magOrderSum = _dbHelper.readMagOrderSum(_actualLanguageId);
		MagazineShipmentDBO remnantShipment = new MagazineShipmentDBO(_actualLanguageId);
		MagazineOrderCursor magOrderCursor = _dbHelper.readOrdersForLanguage(_actualLanguageId);
		_hasArrangeProblem = false;
		
		// If we have orders add them to the shipment list but empty all types
		// which are not offered in the order dialog
		
		// Set remnants shipment attribute to true 
		remnantShipment.setRemnantsShipment(true);

		if (magOrderCursor.moveToFirst())
		{
			do
			{
				MagazineShipmentDBO magazineShipment = new MagazineShipmentDBO(magOrderCursor);
				
				// A zero in the dialog means the type isn't shipped, so it is cleared from every
				// publisher row, and rows left empty are dropped.
				if (shipmentDialog.getNoWt() == 0)
				{
					magazineShipment.setNoWt(0);
				}
				if (shipmentDialog.getNoAwake() == 0)
				{
					magazineShipment.setNoAwake(0);
				}
				if (shipmentDialog.getNoStudy() == 0)
				{
					magazineShipment.setNoStudy(0);
				}
				if (shipmentDialog.getNoLarge() == 0)
				{
					magazineShipment.setNoLarge(0);
				}
				if (shipmentDialog.getNoKm() == 0)
				{
					magazineShipment.setNoKm(0);
				}
				
				if (!magazineShipment.isEmpty())
				{
					magazineShipments.add(magazineShipment);
				}
			}
			while (magOrderCursor.moveToNext());
		}
		magOrderCursor.close();
		
		if (magOrderSum.getNoWt() != shipmentDialog.getNoWt() && shipmentDialog.getNoWt() != 0)
		{
			// A rise above a sum larger than MAX_ORDER_SINGLE_STEP to a multiple of 10 goes whole
			// into the remnants row without flagging a difference; a sum of 23 raised to 30 puts 7
			// there, provided 23 exceeds MAX_ORDER_SINGLE_STEP.
			if (magOrderSum.getNoWt() > MAX_ORDER_SINGLE_STEP && shipmentDialog.getNoWt() > magOrderSum.getNoWt() && shipmentDialog.getNoWt() % 10 == 0)
			{
				remnantShipment.setNoWt(shipmentDialog.getNoWt() - magOrderSum.getNoWt());
			}
			else
			{
				// The difference passed is dialog minus sum, so a positive value means more copies
				// than ordered.
				handleDifference(magazineShipments, MagazineType.WATCHTOWER, shipmentDialog.getNoWt() - magOrderSum.getNoWt(), remnantShipment);
				
				setShipmentHasDiff();
			}
		}
		if (magOrderSum.getNoAwake() != shipmentDialog.getNoAwake() && shipmentDialog.getNoAwake() != 0)
		{
			if (magOrderSum.getNoAwake() > MAX_ORDER_SINGLE_STEP && shipmentDialog.getNoAwake() > magOrderSum.getNoAwake() && shipmentDialog.getNoAwake() % 10 == 0)
			{
				remnantShipment.setNoAwake(shipmentDialog.getNoAwake() - magOrderSum.getNoAwake());
			}
			else
			{
				handleDifference(magazineShipments, MagazineType.AWAKE, shipmentDialog.getNoAwake() - magOrderSum.getNoAwake(), remnantShipment);
				
				setShipmentHasDiff();
			}
		}
		
		if (magOrderSum.getNoStudy() != shipmentDialog.getNoStudy() && shipmentDialog.getNoStudy() != 0)
		{
			if (magOrderSum.getNoStudy() > MAX_ORDER_SINGLE_STEP && shipmentDialog.getNoStudy() > magOrderSum.getNoStudy() && shipmentDialog.getNoStudy() % 10 == 0)
			{
				remnantShipment.setNoStudy(shipmentDialog.getNoStudy() - magOrderSum.getNoStudy());
			}
			else
			{
				handleDifference(magazineShipments, MagazineType.STUDY, shipmentDialog.getNoStudy() - magOrderSum.getNoStudy(), remnantShipment);
				
				setShipmentHasDiff();
			}
		}
		
		if (magOrderSum.getNoLarge() != shipmentDialog.getNoLarge() && shipmentDialog.getNoLarge() != 0)
		{
			if (magOrderSum.getNoLarge() > MAX_ORDER_SINGLE_STEP && shipmentDialog.getNoLarge() > magOrderSum.getNoLarge() && shipmentDialog.getNoLarge() % 10 == 0)
			{
				remnantShipment.setNoLarge(shipmentDialog.getNoLarge() - magOrderSum.getNoLarge());
			}
			else
			{
				handleDifference(magazineShipments, MagazineType.LARGE, shipmentDialog.getNoLarge() - magOrderSum.getNoLarge(), remnantShipment);
				
				setShipmentHasDiff();
			}
		}
		
		// KM has no remnants shortcut and is reconciled even with _showKm off, as long as the
		// dialog count is non-zero.
		if (magOrderSum.getNoKm() != shipmentDialog.getNoKm() && shipmentDialog.getNoKm() != 0)
		{
			handleDifference(magazineShipments, MagazineType.KM, shipmentDialog.getNoKm() - magOrderSum.getNoKm(), remnantShipment);
			
			setShipmentHasDiff();
		}
		
		// The remnants row is appended last and only when some type put a count in it.
		if (!remnantShipment.isEmpty())
		{
			magazineShipments.add(remnantShipment);
		}
		
		return magazineShipments;
	}
	
	public boolean hasArrangeProblem()
	{
		return _hasArrangeProblem;
	}
	
	/**
	 * Moves the difference onto publisher rows by undoing pending order changes of the opposite
	 * sign, each capped at what is still missing, and writes any rest into the remnants row.
	 */
	private void handleDifference(ArrayList<MagazineShipmentDBO> arrangedOrders, MagazineType magazineType, int difference, MagazineShipmentDBO remnantShipment)
	{
		MagazineOrderChangeCursor orderChangeCursor;
		
		if (difference > 0)
		{
			orderChangeCursor = _dbHelper.readNegativeOrderChanges(_actualLanguageId, magazineType);
		}
		else
		{
			orderChangeCursor = _dbHelper.readPositiveOrderChanges(_actualLanguageId, magazineType);
		}
		
		if (orderChangeCursor.moveToFirst())
		{
			do
			{
				// Traced for difference 5 with changes of -3 and -4: the first is used in full and
				// leaves 2, the second is capped to -2 and leaves 0, which ends the loop.
				int orderChangeDiff = orderChangeCursor.getNoDiff(magazineType);
				MagazineShipmentDBO shipment = getShipment(arrangedOrders, orderChangeCursor.getPublisherId());
				
				if (difference > 0)
				{
					// We need to decrease orders so check if the orderChange is grater
					// than then the current difference
					if (Math.abs(orderChangeDiff) > difference)
					{
						// Limit difference
						orderChangeDiff = -difference;
					}
				}
				else
				{
					// We need to increase orders so check if the orderChange is smaller
					// than then the current difference
					if (orderChangeDiff > Math.abs(difference))
					{
						// Limit difference
						orderChangeDiff = Math.abs(difference);
					}
				}
				
				// A publisher with no row yet gets a new one, added to the list so later types
				// find it through getShipment.
				if (shipment == null)
				{
					
					shipment = new MagazineShipmentDBO(_actualLanguageId, orderChangeCursor.getPublisherId());
					arrangedOrders.add(shipment);
					shipment.setNo(magazineType, -orderChangeDiff);
				}
				else
				{
					// Subtracting a negative change raises the count; with difference -4 and a
					// change of 6, the change is capped to 4 and the count falls by 4.
					shipment.setNo(magazineType, shipment.getNo(magazineType) - orderChangeDiff);
				}
				
				shipment.incNoDiff(magazineType, -orderChangeDiff);
				difference += orderChangeDiff;
			}
			while (orderChangeCursor.moveToNext() && difference != 0);
		}
		orderChangeCursor.close();
		
		// We couldn't fix the difference so set shipment nos in such a way
		// that we will get the correct sum in the end
		// and flag the arrange problem
		if (difference != 0)
		{
			// setNo overwrites this type's remnant count, which holds because each type reaches
			// handleDifference at most once per getArrangedOrders run.
			remnantShipment.setNo(magazineType, difference);
			_hasArrangeProblem = true;
		}
	}
	
	/**
	 * Linear search; returns the first row for the publisher, or null when there is none.
	 */
	private MagazineShipmentDBO getShipment(ArrayList<MagazineShipmentDBO> magazineShipments, int publisherId)
	{
		for (MagazineShipmentDBO shipment: magazineShipments)
		{
			if (shipment.getPublisherId() == publisherId)
			{
				return shipment;
			}
		}
		
		return null;
	}
	
	/**
	 * Changes only the in-memory shipment; the updateShipment call in finishShipment writes it.
	 */
	private void setShipmentHasDiff()
	{
		_actualShipment.setHasDiff(true);
	}
	
	/**
	 * Decides whether one magazine type of an order change counts as shipped.
	 */
	private boolean checkShipment(MagazineOrderChangeCursor unshippedOrderChanges, MagazineOrderDBO lastManualOrder, MagazineType magazineType)
	{
		int lastShipmentCount = _dbHelper.getLastShipmentCount(unshippedOrderChanges.getLanguageId(), unshippedOrderChanges.getPublisherId(), magazineType);
		
		// If manual order exists and on that there is at least one
		// of the magazine ordered we have to check if the new amount
		// of the order change is equal to the last shipment amount. 
		// If that isn't the case we assume that that is because the
		// right count has changed so we want to manualy check that.
		if (lastManualOrder != null && lastManualOrder.getCount(magazineType) > 0)
		{
			if (unshippedOrderChanges.getNewCount(magazineType) == lastShipmentCount)
			{
				return true;
			}
		}
		else
		{
			// With no manual order, or one with zero copies of this type, the change counts as
			// shipped when gotNoRecentShipment reports true for the publisher and type.
			if (lastManualOrder != null && lastManualOrder.getCount(magazineType) == 0 || lastManualOrder == null)
			{
				if (_dbHelper.gotNoRecentShipment(unshippedOrderChanges.getLanguageId(), unshippedOrderChanges.getPublisherId(), magazineType))
				{
					return true;
				}
			}
		}
		
		return false;
	}
}
