/*
 * Date slider dialog on the customdateslider layout, with no minimum or maximum and a one-minute
 * interval.
 */
package ch.privinor.android.gui.DateSlider;

import ch.privinor.android.R;

import java.util.Calendar;

public class CustomDateSlider extends DateSlider {
   
	public CustomDateSlider()
    {
        super();
    }
	
	public CustomDateSlider(OnDateSetListener listener, Calendar initialTime)
	{
		super(R.layout.customdateslider, listener, initialTime);
	}
}
