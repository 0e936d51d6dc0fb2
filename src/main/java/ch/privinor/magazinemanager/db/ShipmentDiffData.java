/*
 * Compares the ordered magazine counts of one language with the counts actually shipped. The
 * public constructor loads the language's order sum through DBHelper and copies those counts as
 * the starting shipped counts, then applies the first difference row. Each later
 * addShipmentUnitDiffSum call changes a type's shipped count only when its issue is higher than
 * any issue seen so far for that type. As a result, the highest issue's difference sum decides
 * what is shipped.
 */
package ch.privinor.magazinemanager.db;

import ch.privinor.magazinemanager.db.cursors.ShipmentUnitDiffSumCursor;
import ch.privinor.magazinemanager.model.MagazineType;

import java.util.HashMap;

public class ShipmentDiffData {
	/**
	 * Highest issue applied so far for each magazine type; a missing key counts as issue 0.
	 */
	private final HashMap<MagazineType, Integer> _issueMap;
	private int _noWt;
	private int _noAwake;
	private int _noStudy;
	private int _noLarge;
    private int _noKm;
	private int _noWtShipped;
	private int _noAwakeShipped;
	private int _noStudyShipped;
	private int _noLargeShipped;
    private int _noKmShipped;
	private final int _languageId;
	
	public ShipmentDiffData(ShipmentUnitDiffSumCursor cursor){
		this(cursor, DBHelper.getInstance(null).readMagOrderSum(cursor.getLanguageId()));
	}
	
	private ShipmentDiffData(ShipmentUnitDiffSumCursor cursor, MagazineOrderDBO order){
		_issueMap = new HashMap<MagazineType, Integer>();
		
		// With no order sum, the ordered counts stay 0 and the shipped counts become the bare
		// difference sums.
		if (order != null) {
            _noWt = order.getNoWt();
            _noAwake = order.getNoAwake();
            _noStudy = order.getNoStudy();
            _noLarge = order.getNoLarge();
            _noKm = order.getNoKm();
        }
		
		// Shipped starts equal to ordered, so a type without any difference row shows no
		// deviation.
		_noWtShipped = _noWt;
		_noAwakeShipped = _noAwake;
		_noStudyShipped = _noStudy;
		_noLargeShipped = _noLarge;
        _noKmShipped = _noKm;
		
		addShipmentUnitDiffSum(cursor);
		
		// The language comes from the difference cursor, not from the order sum.
		_languageId = cursor.getLanguageId();
	}
	
	/**
	 * Example: ordered Wt 10, a row with issue 3 and sum -2 sets shipped to 8. A later row with
	 * issue 2 and sum +5 is ignored, and a row with issue 4 and sum +1 sets 11, replacing rather
	 * than adding. Since the comparison is strict against a start of 0, an issue of 0 or below is
	 * never applied.
	 */
	public void addShipmentUnitDiffSum(ShipmentUnitDiffSumCursor cursor){
		int highestIssue = 0;
		if (_issueMap.containsKey(cursor.getMagType())) {
			highestIssue = _issueMap.get(cursor.getMagType());
		}
		if (cursor.getIssue() > highestIssue) {
			_issueMap.put(cursor.getMagType(), cursor.getIssue());
			switch (cursor.getMagType()) {
			case WATCHTOWER:
				_noWtShipped = _noWt + cursor.getDifferenceSum();
				break;
				
			case AWAKE:
				_noAwakeShipped = _noAwake + cursor.getDifferenceSum();
				break;
				
			case STUDY:
				_noStudyShipped = _noStudy + cursor.getDifferenceSum();
				break;
				
			case LARGE:
				_noLargeShipped = _noLarge + cursor.getDifferenceSum();
				break;

            case KM:
                _noKmShipped = _noKm + cursor.getDifferenceSum();
                break;
			}
		}
	}
	
	public int getNoWt() {
		return _noWt;
	}


	public int getNoAwake() {
		return _noAwake;
	}


	public int getNoStudy() {
		return _noStudy;
	}


	public int getNoLarge() {
		return _noLarge;
	}

    public int getNoKm(){ return _noKm; }
	
	public int getNoWtShipped() {
		return _noWtShipped;
	}


	public int getNoAwakeShipped() {
		return _noAwakeShipped;
	}


	public int getNoStudyShipped() {
		return _noStudyShipped;
	}


	public int getNoLargeShipped() {
		return _noLargeShipped;
	}

    public int getLanguageId() {
        return _languageId;
    }

    public int getNoKmShipped(){ return _noKmShipped; }
}
