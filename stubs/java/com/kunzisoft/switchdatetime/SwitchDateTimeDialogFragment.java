/*
 * Stand-in for com.kunzisoft:switchdatetime (SwitchDateTimeDialogFragment), which no registry here
 * serves: a dialog that lets the user pick a date and a time with Android's own DatePicker and
 * TimePicker, switching between the two by a tap on the header that shows the picked moment, and
 * hands the moment to the listener when a button is pressed. Only the members the app calls.
 */
package com.kunzisoft.switchdatetime;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SwitchDateTimeDialogFragment extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_NEUTRAL = "neutral";
    private static final String KEY_LOCALE = "locale";

    public interface OnButtonWithNeutralClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);

        void onNeutralButtonClick(Date date);
    }

    private OnButtonWithNeutralClickListener onButtonClickListener;
    private Date defaultDateTime = new Date();
    private Date minimumDateTime;
    private Date maximumDateTime;
    private boolean startAtCalendarView;
    private boolean is24HoursMode = true;

    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView header;

    public static SwitchDateTimeDialogFragment newInstance(String title, String positiveButton, String negativeButton, String neutralButton, String locale) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_POSITIVE, positiveButton);
        arguments.putString(KEY_NEGATIVE, negativeButton);
        arguments.putString(KEY_NEUTRAL, neutralButton);
        arguments.putString(KEY_LOCALE, locale);

        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The dialog opens on the date; without this it opens on the time.
     */
    public void startAtCalendarView() {
        this.startAtCalendarView = true;
    }

    public void set24HoursMode(boolean is24HoursMode) {
        this.is24HoursMode = is24HoursMode;
    }

    public void setDefaultDateTime(Date date) {
        this.defaultDateTime = date;
    }

    /**
     * The earliest day the calendar offers.
     */
    public void setMinimumDateTime(Date date) {
        this.minimumDateTime = date;
    }

    /**
     * The latest day the calendar offers.
     */
    public void setMaximumDateTime(Date date) {
        this.maximumDateTime = date;
    }

    public void setOnButtonClickListener(OnButtonWithNeutralClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle arguments = requireArguments();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(defaultDateTime);

        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        header.setPadding(padding, padding, padding, padding);
        header.setOnClickListener(v -> showCalendar(datePicker.getVisibility() != View.VISIBLE));

        datePicker = new DatePicker(context);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                (view, year, monthOfYear, dayOfMonth) -> updateHeader());
        if (minimumDateTime != null) {
            datePicker.setMinDate(minimumDateTime.getTime());
        }
        if (maximumDateTime != null) {
            datePicker.setMaxDate(maximumDateTime.getTime());
        }

        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(is24HoursMode);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> updateHeader());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(datePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        content.addView(timePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);

        showCalendar(startAtCalendarView);
        updateHeader();

        return new AlertDialog.Builder(context)
                .setTitle(arguments.getString(KEY_TITLE))
                .setView(scrollView)
                .setPositiveButton(arguments.getString(KEY_POSITIVE), (dialog, which) -> onButtonClickListener.onPositiveButtonClick(getPickedDate()))
                .setNegativeButton(arguments.getString(KEY_NEGATIVE), (dialog, which) -> onButtonClickListener.onNegativeButtonClick(getPickedDate()))
                .setNeutralButton(arguments.getString(KEY_NEUTRAL), (dialog, which) -> onButtonClickListener.onNeutralButtonClick(getPickedDate()))
                .create();
    }

    private void showCalendar(boolean calendar) {
        datePicker.setVisibility(calendar ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(calendar ? View.GONE : View.VISIBLE);
    }

    private void updateHeader() {
        String language = requireArguments().getString(KEY_LOCALE);
        Locale locale = language != null ? new Locale(language) : Locale.getDefault();
        SimpleDateFormat format = new SimpleDateFormat(is24HoursMode ? "d MMMM yyyy, HH:mm" : "d MMMM yyyy, h:mm a", locale);
        header.setText(format.format(getPickedDate()));
    }

    /**
     * The picked day and time, to the minute.
     */
    private Date getPickedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute(), 0);
        return calendar.getTime();
    }
}
