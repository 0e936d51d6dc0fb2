/*
 * Date slider dialog on the defaultdateslider layout with optional minimum and maximum and a
 * one-minute interval. The no-arg constructor serves re-creation, where the base class restores
 * the saved state.
 */
package ch.privinor.android.gui.DateSlider;

import ch.privinor.android.R;

import java.util.Calendar;

public class DefaultDateSlider extends DateSlider {

	public DefaultDateSlider()
	{
		super();
	}
	
	/**
	 * @param minTime Can be null
	 * @param maxTime Can be null
	 */
	public DefaultDateSlider(OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime)
	{
		super(R.layout.defaultdateslider, listener, initialTime, minTime, maxTime);
	}
	
	public DefaultDateSlider(OnDateSetListener listener, Calendar initialTime)
    {
        super(R.layout.defaultdateslider, listener, initialTime);
    }
}
