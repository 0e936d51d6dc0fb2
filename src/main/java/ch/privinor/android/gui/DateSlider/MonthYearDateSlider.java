package ch.privinor.android.gui.DateSlider;

import ch.privinor.android.R;

import java.util.Calendar;

public class MonthYearDateSlider extends DateSlider {
	/**
	 * No-arg constructor used when the fragment is re-created.
	 */
	public MonthYearDateSlider()
	{
		super();
	}
	
	/**
	 * @param initialTime Only month and year are used from this parameter
	 */
	public MonthYearDateSlider(OnDateSetListener listener, Calendar initialTime)
	{
		// Without bounds; the full time is passed on, with interval 1.
		this(listener, initialTime, null, null);
	}
	
	/**
	 * @param initialTime Only month and year are used from this parameter
	 * @param minTime Only month and year are used from this parameter. Can be null.
	 * @param maxTime Only month and year are used from this parameter. Can be null.
	 */
	public MonthYearDateSlider(OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime)
	{
		super(R.layout.monthyeardateslider, listener, initialTime, minTime, maxTime);
	}	
}
