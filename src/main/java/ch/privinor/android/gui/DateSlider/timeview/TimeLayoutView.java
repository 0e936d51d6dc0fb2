package ch.privinor.android.gui.DateSlider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.privinor.android.gui.DateSlider.TimeObject;

/**
 * Slider cell with two lines: the text of its TimeObject is split at the first line break, the
 * part before it goes to the small top line and the rest to the larger bottom line.
 */
public class TimeLayoutView extends LinearLayout implements TimeView
{
    protected long startTime;
    protected long endTime;
    protected String text = "";

    protected boolean isCenter = false;
    protected boolean isOutOfBounds = false;
    protected TextView topView;
    protected TextView bottomView;

    /**
     * @param gravity Gravity of both lines within the cell.
     * @param projectedViews Number of cells in the row; each takes an equal share of its width.
     * @param textSize Size of the bottom line in dip; the top line gets two thirds of it.
     */
    public TimeLayoutView(Context context, boolean isCenterView, int gravity, int projectedViews, float textSize)
    {
        super(context);
        
        isCenter = isCenterView;
        setOrientation(VERTICAL);
        setGravity(gravity);
        setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f / projectedViews));
        
        topView = new TextView(context);
        topView.setGravity(gravity);
        topView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize * 2 / 3);
        addView(topView);
        
        bottomView = new TextView(context);
        bottomView.setGravity(gravity);
        bottomView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        if(isCenter)
            bottomView.setTypeface(Typeface.DEFAULT_BOLD);
        addView(bottomView);
        
        setColors();
    }

    /**
     * Workday colors, or the faded gray for a side cell that is out of bounds.
     */
    private void setColors()
    {
        if(isCenter)
        {
            topView.setTextColor(0xFF333333);
            bottomView.setTextColor(0xFF444444);
        }
        else
        {
            int color = isOutOfBounds ? 0x44666666 : 0xFF666666;
            topView.setTextColor(color);
            bottomView.setTextColor(color);
        }
    }

    @Override
    public void setVals(TimeObject timeObject)
    {
        text = timeObject.text.toString();
        startTime = timeObject.startTime;
        endTime = timeObject.endTime;
        
        int lineBreak = text.indexOf('\n');
        if(lineBreak < 0)
        {
            topView.setText("");
            bottomView.setText(text);
        }
        else
        {
            topView.setText(text.substring(0, lineBreak));
            bottomView.setText(text.substring(lineBreak + 1));
        }
    }

    @Override
    public void setVals(TimeView timeView)
    {
        setVals(new TimeObject(timeView.getTimeText(), timeView.getStartTime(), timeView.getEndTime()));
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

    /**
     * The text as set, with its line break, so another cell can take it over.
     */
    @Override
    public String getTimeText()
    {
        return text;
    }

    @Override
    public boolean isOutOfBounds()
    {
        return isOutOfBounds;
    }

    /**
     * Recolors only when the state changes, so a subclass's own colors stay while the cell remains
     * within bounds.
     */
    @Override
    public void setOutOfBounds(boolean outOfBounds)
    {
        if(outOfBounds == isOutOfBounds) return;
        
        isOutOfBounds = outOfBounds;
        setColors();
    }
}
