/*
 * Date slider dialog that can show a range. With a start and end time it shows both dates in a
 * title bar, and tapping either date switches which end the slider edits. Each slider change
 * reaches setTitle, which writes the slider time back into _startTime or _endTime; while the start
 * is edited, the end moves with it by the stored duration. Without a range it hides the bar and
 * uses the plain dialog title.
 */
package ch.privinor.android.gui.DateSlider;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.privinor.android.R;

import java.text.DateFormat;
import java.util.Calendar;

public class AlternativeDateSlider extends DateSlider {
	private TextView _textViewFrom;
	private TextView _textViewTo;
	private TextView _textViewTitle1;
	private TextView _textViewTitle2;
	private LinearLayout _titleBar;
	
	public AlternativeDateSlider()
	{
		super();
	}
	
	public AlternativeDateSlider(OnDateSetListener listener, Calendar initialTime)
	{
		this(listener, initialTime, null, null);
	}
	
	public AlternativeDateSlider(OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime)
	{
		// Single-date form: the range fields stay null, so onStart adds no click handlers and
		// setTitle hides the title bar.
		super(R.layout.altdateslider, listener, initialTime, minTime, maxTime);
	}

    public AlternativeDateSlider(OnDateSetListener listener, Calendar startTime, Calendar endTime, boolean startTimeChanging) {
        // An interval of 60 makes the base constructor round the initial time to the nearest hour,
        // e.g. 14:29 becomes 14:00 and 14:30 becomes 15:00.
        super(R.layout.altdateslider, listener, startTime, endTime, 60, startTimeChanging);
    }
	
	@Override
    public void onStart()
    {
        // The views must be found before super.onStart, because that call runs setTitle, which
        // uses them.
        _titleBar = (LinearLayout)_view.findViewById(R.id.titleBarLayout);
        _textViewFrom = (TextView)_view.findViewById(R.id.textViewFrom);
        _textViewTo = (TextView)_view.findViewById(R.id.textViewTo);
        _textViewTitle1 = (TextView)_view.findViewById(R.id.textViewTitle1);
        _textViewTitle2 = (TextView)_view.findViewById(R.id.textViewTitle2);

        // If a start and end time have been passed, we define events for the two text views
        if(_startTime != null && _endTime != null)
        {
            _textViewTitle1.setClickable(true);
            _textViewTitle1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _isStartTimeChanging = true;
                    // While the start is edited it has no lower bound; the end follows it through
                    // the duration.
                    setMinTime(null);

                    // Calculate duration
                    _initialDuration = (Calendar)_initialTime.clone();
                    // The duration is taken from the current range, so an end changed earlier
                    // carries over, e.g. 08:00 to 10:00 gives 7,200,000 ms.
                    _initialDuration.setTimeInMillis(_endTime.getTimeInMillis() - _startTime.getTimeInMillis());

                    setTime(_startTime);
                }
            });

            _textViewTitle2.setClickable(true);
            _textViewTitle2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _isStartTimeChanging = false;
                    // The end may not go before the start.
                    setMinTime(_startTime);

                    // Calculate duration
                    _initialDuration = (Calendar)_initialTime.clone();
                    _initialDuration.setTimeInMillis(_endTime.getTimeInMillis() - _startTime.getTimeInMillis());

                    setTime(_endTime);
                }
            });
        }

        // Finally, we call the parent method
        super.onStart();
    }

	@Override
	protected void setTitle() {
		Calendar time = getTime();
		DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);

		if(getDialog() != null){
            if(_startTime != null && _endTime != null)
            {
                _titleBar.setVisibility(View.VISIBLE);

                if(_isStartTimeChanging)
                {
                    // If the start time is changing the end time should change accordingly using the duration
                    _startTime.setTimeInMillis(time.getTimeInMillis());
                    // The end keeps its distance from the start, e.g. a start moved to the 5th
                    // with a two-day duration puts the end on the 7th.
                    _endTime.setTimeInMillis(time.getTimeInMillis() + _initialDuration.getTimeInMillis());

                    // Highlight start date (is changing)
                    _textViewFrom.setTypeface(null, Typeface.BOLD);
                    _textViewTitle1.setTypeface(null, Typeface.BOLD);
                    _textViewTo.setTypeface(null, Typeface.NORMAL);
                    _textViewTitle2.setTypeface(null, Typeface.NORMAL);
                }
                else
                {
                    // The start stays fixed, so the range length changes here; the next tap on a
                    // date takes the duration again.
                    _endTime.setTimeInMillis(time.getTimeInMillis());

                    // Highlight end date (is changing)
                    _textViewFrom.setTypeface(null, Typeface.NORMAL);
                    _textViewTitle1.setTypeface(null, Typeface.NORMAL);
                    _textViewTo.setTypeface(null, Typeface.BOLD);
                    _textViewTitle2.setTypeface(null, Typeface.BOLD);
                }

                _textViewTitle1.setText(format.format(_startTime.getTime()));
                _textViewTitle2.setText(format.format(_endTime.getTime()));
            }
            else
            {
                _titleBar.setVisibility(View.GONE);

                // Unlike the base class, the prefix is joined to the date with no separator.
                if(_titlePrefix.isEmpty())
                    getDialog().setTitle(format.format(time.getTime()));
                else
                    getDialog().setTitle(_titlePrefix + format.format(time.getTime()));
            }
		}
	}
}
