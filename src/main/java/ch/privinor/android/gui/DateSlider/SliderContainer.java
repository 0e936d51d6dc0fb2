package ch.privinor.android.gui.DateSlider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import ch.privinor.android.gui.DateSlider.timeview.DayTimeLayoutView;
import ch.privinor.android.gui.DateSlider.timeview.TimeTextView;
import ch.privinor.android.gui.DateSlider.timeview.TimeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the time of a date slider and shows one row per unit, named in the layout's android:tag
 * from top to bottom, e.g. android:tag="month day". Units: year, month, day, hour and minute.
 * A row shows the current period in the middle with one neighbour on each side; a tap on a
 * neighbour or a fling moves the time by one unit (minutes by the interval) within min and max.
 */
public class SliderContainer extends LinearLayout {

	public interface OnTimeChangeListener {
		void onTimeChange(Calendar time);
	}
	
	/** The units from the largest to the smallest, their Calendar fields and cell formats. */
	private static final String[] UNITS = { "year", "month", "day", "hour", "minute" };
	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE };
	private static final String[] FORMATS = { "yyyy", "MMM yyyy", "EEE\nd", "HH", "mm" };
	/** Lowest value of each field; a period starts where all smaller fields hold it. */
	private static final int[] FIRST = { 0, Calendar.JANUARY, 1, 0, 0 };
	
	private static final int CELLS = 3;
	private static final int TEXT_SIZE = 18;
	
	private Calendar _time = Calendar.getInstance();
	private Calendar _minTime, _maxTime;
	private int _minuteInterval = 1;
	private OnTimeChangeListener _listener;
	private final List<Row> _rows = new ArrayList<Row>();
	
	public SliderContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		
		String units = getTag() == null ? "" : getTag().toString().trim();
		for(String unit : units.split("\\s+"))
		{
			if(unit.isEmpty()) continue;
			int index = Arrays.asList(UNITS).indexOf(unit);
			if(index < 0)
				throw new IllegalArgumentException("Unknown slider unit: " + unit);
			Row row = new Row(context, index);
			_rows.add(row);
			addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		refresh();
	}
	
	public void setOnTimeChangeListener(OnTimeChangeListener listener)
	{
		_listener = listener;
	}
	
	/**
	 * Step of the minute row; values below 1 count as 1.
	 */
	public void setMinuteInterval(int minuteInterval)
	{
		_minuteInterval = Math.max(1, minuteInterval);
		refresh();
	}
	
	public int getMinuteInterval()
	{
		return _minuteInterval;
	}
	
	/**
	 * Takes a copy, moved into the bounds; the listener hears of it even when nothing changed.
	 */
	public void setTime(Calendar time)
	{
		_time = (Calendar)time.clone();
		clamp();
		refresh();
		notifyListener();
	}
	
	/**
	 * A copy of the current time.
	 */
	public Calendar getTime()
	{
		return (Calendar)_time.clone();
	}
	
	/**
	 * @param minTime Null removes the lower bound. The listener hears of it only if the time moves.
	 */
	public void setMinTime(Calendar minTime)
	{
		_minTime = minTime == null ? null : (Calendar)minTime.clone();
		boundsChanged();
	}
	
	/**
	 * @param maxTime Null removes the upper bound. The listener hears of it only if the time moves.
	 */
	public void setMaxTime(Calendar maxTime)
	{
		_maxTime = maxTime == null ? null : (Calendar)maxTime.clone();
		boundsChanged();
	}
	
	private void boundsChanged()
	{
		long before = _time.getTimeInMillis();
		clamp();
		refresh();
		if(_time.getTimeInMillis() != before)
			notifyListener();
	}
	
	private void clamp()
	{
		if(_minTime != null && _time.before(_minTime))
			_time.setTimeInMillis(_minTime.getTimeInMillis());
		if(_maxTime != null && _time.after(_maxTime))
			_time.setTimeInMillis(_maxTime.getTimeInMillis());
	}
	
	private void refresh()
	{
		for(Row row : _rows)
			row.refresh();
	}
	
	private void notifyListener()
	{
		if(_listener != null)
			_listener.onTimeChange(getTime());
	}
	
	/**
	 * One unit: its cells show the current period and its neighbours.
	 */
	private class Row extends LinearLayout implements View.OnClickListener, View.OnTouchListener
	{
		private final int _unit;
		private final View[] _cells = new View[CELLS];
		private final SimpleDateFormat _format;
		private final GestureDetector _detector;
		
		Row(Context context, int unit)
		{
			super(context);
			_unit = unit;
			_format = new SimpleDateFormat(FORMATS[unit]);
			_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					if(Math.abs(velocityX) <= Math.abs(velocityY))
						return false;
					// A fling to the left brings the next period in from the right.
					move(velocityX < 0 ? 1 : -1);
					return true;
				}
			});
			setOrientation(HORIZONTAL);
			setPadding(0, 8, 0, 8);
			
			for(int i = 0; i < CELLS; i++)
			{
				boolean isCenter = i == CELLS / 2;
				View cell = FIELDS[unit] == Calendar.DAY_OF_MONTH
						? new DayTimeLayoutView(context, isCenter, Gravity.CENTER, CELLS, TEXT_SIZE)
						: new TimeTextView(context, isCenter, TEXT_SIZE);
				if(cell.getLayoutParams() == null)
					cell.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f / CELLS));
				// Every cell takes clicks, the center too, so each one receives whole touches
				// for the fling detection.
				cell.setOnClickListener(this);
				cell.setOnTouchListener(this);
				_cells[i] = cell;
				addView(cell);
			}
		}
		
		private int step()
		{
			return FIELDS[_unit] == Calendar.MINUTE ? _minuteInterval : 1;
		}
		
		void refresh()
		{
			_format.setTimeZone(_time.getTimeZone());
			for(int i = 0; i < CELLS; i++)
			{
				Calendar time = (Calendar)_time.clone();
				time.add(FIELDS[_unit], (i - CELLS / 2) * step());
				
				Calendar start = (Calendar)time.clone();
				for(int smaller = _unit + 1; smaller < FIELDS.length; smaller++)
					start.set(FIELDS[smaller], FIRST[smaller]);
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				Calendar end = (Calendar)start.clone();
				end.add(FIELDS[_unit], step());
				
				TimeObject period = new TimeObject(_format.format(time.getTime()), start.getTimeInMillis(), end.getTimeInMillis() - 1);
				TimeView cell = (TimeView)_cells[i];
				// Bounds first: a day cell picks its Sunday colors in setVals only when in bounds.
				cell.setOutOfBounds((_minTime != null && period.endTime < _minTime.getTimeInMillis())
						|| (_maxTime != null && period.startTime > _maxTime.getTimeInMillis()));
				cell.setVals(period);
			}
		}
		
		/**
		 * Moves by the given number of cells unless that cell lies wholly outside the bounds.
		 */
		void move(int cells)
		{
			if(cells == 0 || ((TimeView)_cells[CELLS / 2 + cells]).isOutOfBounds())
				return;
			_time.add(FIELDS[_unit], cells * step());
			clamp();
			SliderContainer.this.refresh();
			notifyListener();
		}
		
		@Override
		public void onClick(View cell)
		{
			for(int i = 0; i < CELLS; i++)
				if(_cells[i] == cell)
					move(i - CELLS / 2);
		}
		
		@Override
		public boolean onTouch(View cell, MotionEvent event)
		{
			if(!_detector.onTouchEvent(event) || event.getActionMasked() != MotionEvent.ACTION_UP)
				return false;
			// The fling has moved the time: cancel the cell's own handling so the lifted finger
			// counts as no tap.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			cell.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
	}
}
