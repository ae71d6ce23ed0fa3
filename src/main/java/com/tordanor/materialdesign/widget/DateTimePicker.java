/*
 * Builds a compound widget that lets the user pick a date and a time on two pages of a view
 * switcher, and keeps the chosen moment in one Calendar. The constructor inflates the frame and
 * both pages, seeds the date picker from the current instant, and wires two buttons that flip
 * pages. Both pickers report edits to this class's listener methods, which write them into the
 * calendar. getDateTimeMillis and getCalendarField read only that calendar, so updateDate,
 * updateTime and resetToNow reach it only through those picker callbacks.
 */
package com.tordanor.materialdesign.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import net.mitazo.butterflies.india.R;

import java.util.Calendar;

/**
 * Allows user selection of a date and a time and returns the moment
 * in milliseconds (since Unix epoch) as a long variable.
 */
public class DateTimePicker extends RelativeLayout implements View.OnClickListener,
DatePicker.OnDateChangedListener, android.widget.TimePicker.OnTimeChangedListener {
	
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Holds the selected moment and starts at the construction instant; the set calls below touch
     * only year through minute, so seconds and milliseconds from that instant stay.
     */
    private Calendar calendar;
    private ViewSwitcher viewSwitcher;

    public DateTimePicker(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.datetimepicker, this, true);
        // Inflated without a parent so they can be added to the switcher by hand at the end of the
        // constructor.
        LinearLayout dateView = (LinearLayout)inflater.inflate(R.layout.datepicker, null);
        LinearLayout timeView = (LinearLayout)inflater.inflate(R.layout.timepicker, null);
        calendar = Calendar.getInstance();
        viewSwitcher = (ViewSwitcher) findViewById(R.id.DateTimePickerVS);
        datePicker = (DatePicker) dateView.findViewById(R.id.DatePicker);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
        		calendar.get(Calendar.DAY_OF_MONTH), this);
        timePicker = (TimePicker) timeView.findViewById(R.id.TimePicker);
        timePicker.setOnTimeChangedListener(this);
        Button swit = (Button) findViewById(R.id.SwitchToTime);
        swit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the pressed button and enabling the other keeps the pair in step with
                // the page shown.
                v.setEnabled(false);
                findViewById(R.id.SwitchToDate).setEnabled(true);
                viewSwitcher.showNext();
            }
        });
        swit = (Button) findViewById(R.id.SwitchToDate);
        swit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                findViewById(R.id.SwitchToTime).setEnabled(true);
                viewSwitcher.showPrevious();
            }
        });
        // Date goes at index 0 and time at index 1, the order that showNext and showPrevious step
        // through.
        viewSwitcher.addView(dateView, 0);
        viewSwitcher.addView(timeView, 1);
    }
    
    public int getCalendarField(int field) {
    	return calendar.get(field);
    }
    
    public void resetToNow() {
    	Calendar cal = Calendar.getInstance();
    	updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    	updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }
    
    public void updateDate(int year, int month, int day) {
    	datePicker.updateDate(year, month, day);
    }
    
	public void updateTime(int hour, int minute) {
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}
    
    public long getDateTimeMillis() {
    	return calendar.getTimeInMillis();
    }
    
    public void setIs24HourView (boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }
    
	@Override
	public void onClick(View v) {
		// no-op. Just here to satisfy compiler.
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Calendar months are zero-based like monthOfYear, so March arrives as 2; hour and minute
		// are read back so a date edit keeps the chosen time.
		calendar.set(year, monthOfYear, dayOfMonth,
                calendar.get(Calendar.HOUR_OF_DAY), 
                calendar.get(Calendar.MINUTE)); 
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Keeps the stored date and replaces only hour and minute; hourOfDay is 0 to 23 whatever
        // the 12/24-hour display.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
	}
}
