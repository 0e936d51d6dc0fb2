/*
 * Colours a date-slider cell by whether its end time falls on a Sunday, on top of the value
 * handling it inherits. Both setVals overloads first let the superclass take the new values. They
 * then work out the Sunday state and compare it with the cached isSunday flag. Colours are
 * repainted only when that state flips, so later updates on the same kind of day make no colour
 * calls.
 */
package ch.privinor.android.gui.DateSlider.timeview;

import android.content.Context;

import ch.privinor.android.gui.DateSlider.TimeObject;

import java.util.Calendar;

public class DayTimeLayoutView extends TimeLayoutView
{
    /**
     * Cached day kind for this cell; setVals recolours only when the new state differs from it.
     */
    protected boolean isSunday = false;
    
    public DayTimeLayoutView(Context context, boolean isCenterView, int gravity, int projectedViews, float textSize)
    {
        super(context, isCenterView, gravity, projectedViews, textSize);
    }

    @Override
	public void setVals(TimeObject timeObject) 
    {
        super.setVals(timeObject);

        // Calendar.getInstance uses the device's default time zone, so the weekday of endTime
        // (epoch milliseconds) is local.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeObject.endTime);

        if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && !isSunday)
        {
            this.isSunday = true;
            colorMeSunday();
        }
        else if(isSunday && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
        {
            this.isSunday = false;
            colorMeWorkday();
        }
    }
    
    protected void colorMeSunday()
    {
        // Leaves colours alone while out of bounds, even though the caller has already updated
        // isSunday.
        if(this.isOutOfBounds) return;
        
        if(this.isCenter)
        {
            bottomView.setTextColor(0xFF773333);
            topView.setTextColor(0xFF553333);
        }
        else
        {
            bottomView.setTextColor(0xFF442222);
            topView.setTextColor(0xFF553333);
        }
    }
    
    protected void colorMeWorkday()
    {
        if(this.isOutOfBounds) return;
        
        if(this.isCenter)
        {
            topView.setTextColor(0xFF333333);
            bottomView.setTextColor(0xFF444444);
        }
        else
        {
            topView.setTextColor(0xFF666666);
            bottomView.setTextColor(0xFF666666);
        }
    }
	
    @Override
	public void setVals(TimeView timeView) 
    {
        super.setVals(timeView);
        
        // Casts the argument, so the source view must also be a DayTimeLayoutView or a
        // ClassCastException is thrown. Its cached flag is copied instead of being worked out
        // again from a timestamp.
        if(((DayTimeLayoutView) timeView).isSunday && !this.isSunday)
        {
            this.isSunday = true;
            colorMeSunday();
        }
        else if(this.isSunday && !((DayTimeLayoutView) timeView).isSunday)
        {
            this.isSunday = false;
            colorMeWorkday();
        }
	}
}
