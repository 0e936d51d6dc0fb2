/*
 * Robolectric tests for the date slider dialogs. They show a DefaultDateSlider or an
 * AlternativeDateSlider in an activity, tap cells of the slider rows and check the titles, the
 * bounds, the time handed to the listener and the state after the activity is rebuilt from a saved
 * bundle. The helpers reach a cell by its row index and its offset from the centre, and they idle
 * the main looper after each show and tap so that queued work has run before any assertion.
 */
package ch.privinor.android.gui.DateSlider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.privinor.android.R;
import ch.privinor.android.gui.DateSlider.timeview.TimeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DateSliderTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own activity and date format.
	 */
	private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
	private final Activity activity = controller.get();
	/**
	 * Expected titles are built with the default locale's long date format, so they follow the
	 * same locale as the slider.
	 */
	private final DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private AlertDialog show(DateSlider slider) {
		return show(slider, "slider");
	}

	private AlertDialog show(DateSlider slider, String tag) {
		slider.show(activity.getFragmentManager(), tag);
		idle();
		return (AlertDialog)slider.getDialog();
	}

	/** The cell at offset -1, 0 or 1 of the given row. */
	private static TimeView cell(AlertDialog d, int row, int offset) {
		ViewGroup rows = d.findViewById(R.id.dateSliderContainer);
		// Each row holds three cells, so offsets -1, 0 and 1 map to children 0, 1 and 2, with the
		// centre at CELLS / 2.
		return (TimeView)((ViewGroup)rows.getChildAt(row)).getChildAt(1 + offset);
	}

	private static void tap(AlertDialog d, int row, int offset) {
		((View)cell(d, row, offset)).performClick();
		idle();
	}

	private String title(AlertDialog d) { return shadowOf(d).getTitle().toString(); }
	private String text(AlertDialog d, int id) { return ((TextView)d.findViewById(id)).getText().toString(); }
	/**
	 * Dates are at midnight in 2024; only the date part is compared.
	 */
	private String date(int month, int day) { return format.format(new GregorianCalendar(2024, month, day).getTime()); }

	@Test
	public void defaultSliderMovesWithinBoundsAndHandsOnTheTime() {
		Calendar start = new GregorianCalendar(2024, Calendar.MARCH, 10, 12, 0);
		Calendar min = new GregorianCalendar(2024, Calendar.MARCH, 9, 12, 0);
		Calendar max = new GregorianCalendar(2024, Calendar.APRIL, 1);
		Calendar[] chosen = new Calendar[1];
		AlertDialog d = show(new DefaultDateSlider((slider, time) -> chosen[0] = time, start, min, max));
		assertEquals(date(Calendar.MARCH, 10), title(d));

		// Rows "month day": a day back reaches min, the next day back is out of bounds.
		tap(d, 1, -1);
		assertTrue(cell(d, 1, -1).isOutOfBounds());
		tap(d, 1, -1);
		assertEquals(date(Calendar.MARCH, 9), title(d));
		// A month on overshoots max and stops there.
		tap(d, 0, 1);
		tap(d, 0, 1);
		assertEquals(date(Calendar.APRIL, 1), title(d));

		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Comparing milliseconds shows that the clamped time itself reaches the callback.
		assertEquals(max.getTimeInMillis(), chosen[0].getTimeInMillis());
	}

	@Test
	public void alternativeSliderEditsEitherEndOfARange() {
		Calendar start = new GregorianCalendar(2024, Calendar.MARCH, 10, 10, 0);
		Calendar end = new GregorianCalendar(2024, Calendar.MARCH, 12, 10, 0);
		AlertDialog d = show(new AlternativeDateSlider(null, start, end, true));
		assertEquals(date(Calendar.MARCH, 10), text(d, R.id.textViewTitle1));
		assertEquals(date(Calendar.MARCH, 12), text(d, R.id.textViewTitle2));

		// Editing the start moves the end along.
		tap(d, 1, 1);
		assertEquals(date(Calendar.MARCH, 11), text(d, R.id.textViewTitle1));
		assertEquals(date(Calendar.MARCH, 13), text(d, R.id.textViewTitle2));

		// After a tap on the end, only the end moves, and not before the start.
		d.findViewById(R.id.textViewTitle2).performClick();
		idle();
		// Bold marks which end of the range the rows now edit.
		assertEquals(Typeface.BOLD, ((TextView)d.findViewById(R.id.textViewTitle2)).getTypeface().getStyle());
		// The end goes from 13 to 12 and then to 11 March; the third tap leaves it on 11 March,
		// the start's day.
		for(int i = 0; i < 3; i++)
			tap(d, 1, -1);
		assertEquals(date(Calendar.MARCH, 11), text(d, R.id.textViewTitle1));
		assertEquals(date(Calendar.MARCH, 11), text(d, R.id.textViewTitle2));
	}

	@Test
	public void slidersComeBackWithTheirTimeWhenTheActivityIsRestored() {
		Calendar start = new GregorianCalendar(2024, Calendar.MARCH, 10, 10, 0);
		Calendar end = new GregorianCalendar(2024, Calendar.MARCH, 12, 10, 0);
		// Only the single slider is moved, one day forward to 11 March; the range slider keeps its
		// initial times.
		tap(show(new DefaultDateSlider(null, start), "single"), 1, 1);
		show(new AlternativeDateSlider(null, start, end, true), "range");

		Bundle state = new Bundle();
		// The first activity is paused and stopped before saving, and a new activity is set up
		// from the bundle; the dialogs are found again by the tags they were shown with.
		controller.pause().stop().saveInstanceState(state);
		Activity restored = Robolectric.buildActivity(Activity.class).setup(state).get();
		idle();
		AlertDialog d = (AlertDialog)((DateSlider)restored.getFragmentManager().findFragmentByTag("single")).getDialog();
		assertEquals(date(Calendar.MARCH, 11), title(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d = (AlertDialog)((DateSlider)restored.getFragmentManager().findFragmentByTag("range")).getDialog();
		assertEquals(date(Calendar.MARCH, 12), text(d, R.id.textViewTitle2));
	}
}
