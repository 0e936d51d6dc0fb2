package ch.privinor.android.gui.DateSlider;

/**
 * The period one slider cell shows: its label and the first and last millisecond it covers.
 */
public class TimeObject {

	public final CharSequence text;
	public final long startTime;
	public final long endTime;
	
	public TimeObject(CharSequence text, long startTime, long endTime)
	{
		this.text = text;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
