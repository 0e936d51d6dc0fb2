/*
 * A TextView cell for the date slider that holds one time span and its label. setVals copies the
 * text and the start and end times from a TimeObject or from another TimeView. The getters hand
 * the same values back, so cells can pass contents to one another. Text colour depends on whether
 * this is the centre cell and, for the other cells, whether the cell is out of bounds.
 */
package ch.privinor.android.gui.DateSlider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import ch.privinor.android.gui.DateSlider.TimeObject;

public class TimeTextView extends TextView implements TimeView
{
    protected long startTime;
    protected long endTime;

    protected boolean _isOutOfBounds = false;
    protected boolean _isCenterView = false;
    
    public TimeTextView(Context context, boolean isCenterView, int textSize) 
    {
        super(context);
        
        // call setup
        setupView(isCenterView, textSize);
    }

    /**
     * Centre cells get bold dark grey text and the other cells regular lighter grey. Text size is
     * in density-independent pixels.
     */
    protected void setupView(boolean isCenterView, int textSize)
    {
        _isCenterView = isCenterView;
        
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        
        if(_isCenterView)
        {
            setTypeface(Typeface.DEFAULT_BOLD);
            setTextColor(0xFF333333);
        }
        else
        {
            setTextColor(0xFF666666);
        }
    }

    @Override
    public void setVals(TimeObject timeObject) 
    {
        setText(timeObject.text);
        this.startTime = timeObject.startTime;
        this.endTime = timeObject.endTime;
    }

    @Override
    public void setVals(TimeView timeView) 
    {
        setText(timeView.getTimeText());
        this.startTime = timeView.getStartTime();
        this.endTime = timeView.getEndTime();
    }
    
    @Override
    public long getStartTime() 
    {
        return startTime;
    }

    @Override
    public long getEndTime() 
    {
        return endTime;
    }

    @Override
    public String getTimeText() 
    {
        // Returns the shown text, which is what another cell's setVals(TimeView) copies as its
        // label.
        return getText().toString();
    }
    
    @Override
    public boolean isOutOfBounds() 
    {
        return _isOutOfBounds;
    }

    @Override
    public void setOutOfBounds(boolean outOfBounds) 
    {
        // Centre cells keep the same opaque colour whatever the flag. Other cells keep the same
        // grey but drop alpha from 0xFF to 0x44 when out of bounds, so they look faded.
        _isOutOfBounds = outOfBounds;
        
        if(_isCenterView)
        {
            setTextColor(0xFF333333);
        }
        else 
        {
            if(outOfBounds)   setTextColor(0x44666666);
            else              setTextColor(0xFF666666);
            
        }
    }
}
