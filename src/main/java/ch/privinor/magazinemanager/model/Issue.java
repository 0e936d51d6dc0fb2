/*
 * Represents a magazine issue as a two-digit year and a month, packed into one integer as year *
 * 100 + month. The default constructor takes the current month, and inc and dec step one month
 * with year rollover.
 */
package ch.privinor.magazinemanager.model;

import android.content.Context;

import ch.privinor.magazinemanager.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Issue {

    private int _month;
    private int _year;

    public Issue() {
        // Issue initialisieren (on current Issue)
        Calendar cal = new GregorianCalendar();
        _month = cal.get(Calendar.MONTH) + 1;
        // Only the last two digits of the year are kept.
        _year  = cal.get(Calendar.YEAR) % 100;
    }

    public Issue(int issue) {
        // For example, 1012 splits into month 12 and year 10.
        _month = issue % 100;
        _year  = issue / 100;
    }

    public void inc() {
        // From 1012, inc() gives month 1 of year 11, so getIssue returns 1101; dec() reverses
        // this.
        if (_month == 12) {
            _year++;
            _month = 1;
        } else {
            _month++;
        }
    }

    public void dec() {
        if (_month == 1) {
            _year--;
            _month = 12;
        } else {
            _month--;
        }
    }

    public int getIssue() {
        return _year * 100 + _month;
    }

    @Override
    public String toString() {
        // The year comes first and both parts are zero-padded: year 5 and month 3 give "05 03".
        return String.format("%02d %02d", _year, _month);
    }

    public static String getMagazineTypeString(MagazineType type, Context ctx) {
        switch (type) {
            case WATCHTOWER:
                return ctx.getResources().getString(R.string.view_wt);
            case AWAKE:
                return ctx.getResources().getString(R.string.view_awake);
            case LARGE:
                return ctx.getResources().getString(R.string.view_large);
            case STUDY:
                return ctx.getResources().getString(R.string.view_study);
            case KM:
                return ctx.getResources().getString(R.string.view_km);
            default:
                // Any type not listed above yields an empty string.
                return "";
        }
    }
}
