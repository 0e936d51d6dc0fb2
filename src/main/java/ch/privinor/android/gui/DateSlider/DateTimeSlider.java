/*
 * Date slider dialog on the datetimeslider layout, with optional minimum and maximum and a
 * one-minute interval; the no-arg constructor serves fragment re-creation.
 */
package ch.privinor.android.gui.DateSlider;

import ch.privinor.android.R;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {
	
	public DateTimeSlider()
	{
		super();
	}
	
	public DateTimeSlider(OnDateSetListener listener, Calendar initialTime)
	{
		this(listener, initialTime, null, null);
	}
	
	public DateTimeSlider(OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime)
	{
		super(R.layout.datetimeslider, listener, initialTime, minTime, maxTime);
	}
}
