/*
 * Dialog fragment that lets the user pick a time on a slider container inflated from a layout
 * chosen by the subclass, and hands the result to a listener on OK. The constructors store the
 * initial time, optional bounds and minute interval. onCreateDialog builds the view and wires the
 * container, and every change there calls setTitle to show the chosen date or range. In range mode
 * the title's end follows the start by the stored duration. State crosses re-creation through
 * onSaveInstanceState and onCreate, and the container-based methods work only after
 * onCreateDialog.
 */
package ch.privinor.android.gui.DateSlider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import ch.privinor.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateSlider extends DialogFragment {

	/**
	 * Called on OK with the slider's current time.
	 */
	public interface OnDateSetListener {
		void onDateSet(DateSlider dslider, Calendar time);
	}	
	
	/**
	 * True while the start of a range is edited; false edits the end, with the start as its
	 * minimum.
	 */
	protected boolean _isStartTimeChanging = true;
    /**
     * _initialDuration holds a length in milliseconds, not a date. Min and max stay null when
     * unbounded, and start and end stay null in single-date mode.
     */
    protected Calendar _initialTime, _minTime, _maxTime, _startTime, _endTime, _initialDuration;
    protected OnDateSetListener _dateSetListener;
    /**
     * Zero only after the no-arg constructor, which onCreate uses to detect re-creation.
     */
    protected int _layoutID;
    protected int _minuteInterval;
    /**
     * Never null, since setTitlePrefix ignores null.
     */
    protected String _titlePrefix = "";
    
    protected View _view;
    protected SliderContainer _container;
    
    /**
     * No-arg constructor used when the fragment is re-created. Every Calendar is set to now, until
     * onCreate takes back the saved state.
     */
    public DateSlider()
    {
    	_initialTime = Calendar.getInstance();
    	_minTime = Calendar.getInstance();
    	_maxTime = Calendar.getInstance();
    	_startTime = Calendar.getInstance();
    	_endTime = Calendar.getInstance();
        _initialDuration = Calendar.getInstance();
    }
    
    public DateSlider(int layoutID, OnDateSetListener listener, Calendar initialTime)
    {
    	this(layoutID, listener, initialTime, null, null, 1);
    }
    
    public DateSlider(int layoutID, OnDateSetListener listener, Calendar initialTime, int minuteInterval)
    {
    	this(layoutID, listener, initialTime, null, null, minuteInterval);
    }
    
    public DateSlider(int layoutID, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime)
    {
    	this(layoutID, listener, initialTime, minTime, maxTime, 1);
    }

    /**
     * @param startTimeChanging Uses the start time as initial date if true, otherwise end time as initial.
     */
    public DateSlider(int layoutID, OnDateSetListener listener, Calendar startTime, Calendar endTime, int minuteInterval, boolean startTimeChanging)
    {
        _isStartTimeChanging = startTimeChanging;

        // Store values in local variables
        _startTime = (Calendar)startTime.clone();
        // These are copies, so the caller's calendars are not changed by the slider.
        _endTime = (Calendar)endTime.clone();
        if(_isStartTimeChanging) {
            _initialTime = _startTime;
        }
        else
        {
            _initialTime = _endTime;
            // Editing the end: the start becomes its minimum.
            _minTime = _startTime;
        }

        // Calculate initial duration
        _initialDuration = (Calendar)_initialTime.clone();
        // Taken before rounding, e.g. 08:00 to 10:00 gives 7,200,000 ms.
        _initialDuration.setTimeInMillis(_endTime.getTimeInMillis() - _startTime.getTimeInMillis());

        _dateSetListener = listener;
        _layoutID = layoutID;
        _minuteInterval = minuteInterval;

        // Round the initial time to the nearest minute interval
        if(_minuteInterval > 1)
        {
            int currentMinute = _initialTime.get(Calendar.MINUTE);
            // Rounds to the nearest multiple, half up. For example, with interval 15, minute 38
            // gives (38+7)/15*15 = 45 and minute 52 gives 45 (delta -7). Minute 53 gives 60, which
            // add carries into the next hour.
            int newMinute = ((currentMinute + _minuteInterval / 2) / _minuteInterval) * _minuteInterval;
            int delta = newMinute - currentMinute;

            // _initialTime is the same object as _startTime or _endTime here, so that bound moves
            // with it.
            _initialTime.add(Calendar.MINUTE, delta);
        }

        // Keeps this instance, with its listener, across configuration changes.
        this.setRetainInstance(true);
    }
    
    public DateSlider(int layoutID, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime, int minuteInterval)
    {
    	_dateSetListener = listener;
    	_minTime = minTime;
    	_maxTime = maxTime;
    	// A fresh calendar in the caller's time zone, so rounding leaves the argument unchanged.
    	_initialTime = Calendar.getInstance(initialTime.getTimeZone());
    	_initialTime.setTimeInMillis(initialTime.getTimeInMillis());
    	_layoutID = layoutID;
    	_minuteInterval = minuteInterval;

        if(_minuteInterval > 1)
        {
            int currentMinute = _initialTime.get(Calendar.MINUTE);
            int newMinute = ((currentMinute + _minuteInterval / 2) / _minuteInterval) * _minuteInterval;
            int delta = newMinute - currentMinute;

            _initialTime.add(Calendar.MINUTE, delta);
        }

    	this.setRetainInstance(true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created through the no-arg constructor: take back what onSaveInstanceState kept. The
        // listener can't be kept in a Bundle, so OK then only closes the dialog.
        if(_layoutID == 0 && savedInstanceState != null)
        {
            _layoutID = savedInstanceState.getInt("layoutID");
            _minuteInterval = savedInstanceState.getInt("minuteInterval");
            _isStartTimeChanging = savedInstanceState.getBoolean("startTimeChanging");
            _titlePrefix = savedInstanceState.getString("titlePrefix");
            _initialTime = (Calendar)savedInstanceState.getSerializable("time");
            _minTime = (Calendar)savedInstanceState.getSerializable("minTime");
            _maxTime = (Calendar)savedInstanceState.getSerializable("maxTime");
            _startTime = (Calendar)savedInstanceState.getSerializable("startTime");
            _endTime = (Calendar)savedInstanceState.getSerializable("endTime");
            _initialDuration = (Calendar)savedInstanceState.getSerializable("initialDuration");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("layoutID", _layoutID);
        outState.putInt("minuteInterval", _minuteInterval);
        outState.putBoolean("startTimeChanging", _isStartTimeChanging);
        outState.putString("titlePrefix", _titlePrefix);
        // Saves the live slider time once the dialog exists, so a re-created dialog reopens where
        // the user left it.
        outState.putSerializable("time", _container != null ? getTime() : _initialTime);
        outState.putSerializable("minTime", _minTime);
        outState.putSerializable("maxTime", _maxTime);
        outState.putSerializable("startTime", _startTime);
        outState.putSerializable("endTime", _endTime);
        outState.putSerializable("initialDuration", _initialDuration);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Needs a layout ID set by a constructor or restored in onCreate, and a view with id
        // dateSliderContainer.
        _view = inflater.inflate(_layoutID, null);
        
        // Set the date on the slider
        _container = (SliderContainer)_view.findViewById(R.id.dateSliderContainer);
        // Each time change refreshes the title, which in range mode shows the end moving with the
        // start.
        _container.setOnTimeChangeListener(new SliderContainer.OnTimeChangeListener() {
			@Override
			public void onTimeChange(Calendar time) {
                                setTitle();
			}
        });
        _container.setMinuteInterval(_minuteInterval);
        _container.setTime(_initialTime);
        
        // Define min and max time if chosen
        if(_minTime != null)
            _container.setMinTime(_minTime);
        if(_maxTime != null)
            _container.setMaxTime(_maxTime);
        
        // Buttons and view
        builder.setView(_view);
        
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		DateSlider.this.dismiss();
        	}
        });
        
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(_dateSetListener != null)
					_dateSetListener.onDateSet(DateSlider.this, DateSlider.this.getTime());
				DateSlider.this.dismiss();
			}
        });

        // Placeholder title if no start and end time have been set
        if(_startTime == null || _endTime == null)
        {
            // The builder gets a title so the dialog has one to replace; setTitle overwrites it
            // from onStart.
            builder.setTitle("Test");
        }
            
        return builder.create();
    }

	/**
	 * Falls back to 1 before onCreateDialog has created the container.
	 */
	public int getInterval()
    {
        if(_container != null)
            return _container.getMinuteInterval();
        else
            return 1;
    }
    
    public void onStart()
    {
    	super.onStart();
    	// Runs after super.onStart, so the dialog exists and is shown when the title is written.
    	setTitle();
    }
    
    /**
     * setTime, setMinTime, setMaxTime and getTime use _container, so they work only after
     * onCreateDialog.
     */
    public void setTime(Calendar time)
    {
    	_container.setTime(time);
    }
    
    public void setMinTime(Calendar minTime)
    {
    	_container.setMinTime(minTime);
    }
    
    public void setMaxTime(Calendar maxTime)
    {
    	_container.setMaxTime(maxTime);
    }
    
    /**
     * With this method the title prefix can be set
     * @param prefix
     */
    public void setTitlePrefix(String prefix)
    {
        if(prefix != null)
            _titlePrefix = prefix;
    }
    
    protected Calendar getTime()
    {
    	return _container.getTime();
    }

    /**
     * This class writes these only in its constructors and in onCreate; AlternativeDateSlider
     * updates them from the slider.
     */
    public Calendar getStartTime() { return _startTime; }
    public Calendar getEndTime() { return _endTime; }
    
    protected void setTitle()
    {    	
    	// In range mode the title reads start - end. While the start is edited, the end is the
    	// slider time plus the duration, e.g. a start on the 5th with a two-day duration shows the
    	// 5th to the 7th. Otherwise the title shows only the slider date.
    	Calendar time = getTime();
        DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.LONG);

        if(getDialog() != null){
            if(_startTime != null && _endTime != null)
            {
                if(_isStartTimeChanging)
                {
                    // If the start time is changing the end time should change accordingly using the duration
                    Calendar endTime = (Calendar)time.clone();
                    // Working on a clone leaves _endTime unchanged here.
                    endTime.setTimeInMillis(time.getTimeInMillis() + _initialDuration.getTimeInMillis());

                    if(_titlePrefix.isEmpty())
                        getDialog().setTitle(format.format(time.getTime()) + " - " + format.format(endTime.getTime()));
                    else
                        getDialog().setTitle(_titlePrefix + format.format(time.getTime()) + " - " + format.format(endTime.getTime()));
                }
                else
                {
                    // If the end time is changing the start time stays constant and the end time is using the passed time.
                    // The duration may be changed.
                    if(_titlePrefix.isEmpty())
                        getDialog().setTitle(format.format(_startTime.getTime()) + " - " + format.format(time.getTime()));
                    else
                        getDialog().setTitle(_titlePrefix + format.format(_startTime.getTime()) + " - " + format.format(time.getTime()));

                }
            }
            else
            {
                // Here the prefix is followed by ': ', while range titles join it directly.
                if(_titlePrefix.isEmpty())
                    getDialog().setTitle(format.format(time.getTime()));
                else
                    getDialog().setTitle(_titlePrefix + ": " + format.format(time.getTime()));
            }
        }
    }
}
