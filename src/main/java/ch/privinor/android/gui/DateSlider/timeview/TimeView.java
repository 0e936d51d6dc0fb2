/*
 * Contract for a date-slider cell: it takes values from a TimeObject or from another cell and
 * reports its time span, label and bounds flag.
 */
package ch.privinor.android.gui.DateSlider.timeview;

import ch.privinor.android.gui.DateSlider.TimeObject;

public interface TimeView
{
    public void setVals(TimeObject timeObject);
    public void setVals(TimeView timeView);
    
    public long getStartTime();
    public long getEndTime();
    public String getTimeText();

    public boolean isOutOfBounds();
    void setOutOfBounds(boolean outOfBounds);
}
