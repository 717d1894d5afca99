/*
 * Runs a two-step date range picker for a filter. A "begin" dialog opens first, and choosing a
 * date opens a second "end" dialog whose earliest selectable date is the chosen begin. The
 * arguments bundle carries state from one step to the next, and onCreateDialog copies it into
 * fields that onDateSet later reads. Once the end date is chosen, both limits are written into the
 * stored Station, which is saved again after deleteAllStations. A local broadcast on
 * "refreshFilterDate" then reports the change.
 */
package com.alnozo.confirm821.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.db.DBManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class FilterDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static final String ARG_DATE_TYPE = "date_type";

    public static final String ARG_DIALOG_TITLE ="dialog_title";
    public static final String ARG_DATE_BEGIN ="date_begin";
    public static final String ARG_CURRENT_DATE ="current_date";

    public static final String DATE_TYPE_BEGIN = "begin";
    public static final String DATE_TYPE_END = "end";

    /**
     * Start of the range in epoch milliseconds, set only when this instance is the end dialog,
     * from ARG_DATE_BEGIN.
     */
    private long _dateBegin;
    private long _currentDate;
    private String _dialogTitle;
    private String _dateType;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        _currentDate = getArguments().getLong(ARG_CURRENT_DATE);
        _dialogTitle = getArguments().getString(ARG_DIALOG_TITLE);
        _dateType = getArguments().getString(ARG_DATE_TYPE);

        // Use the date passed in the arguments as the default date in the picker
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(_currentDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // create a new DatePickerDialog instance and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // Only the end dialog reads ARG_DATE_BEGIN and uses it as the picker minimum, so the end
        // cannot be picked before the begin.
        if (_dateType.equalsIgnoreCase(DATE_TYPE_END)) {
            _dateBegin = getArguments().getLong(ARG_DATE_BEGIN);
            datePickerDialog.getDatePicker().setMinDate(_dateBegin);
        }

        datePickerDialog.setTitle(_dialogTitle);

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // build the date based on the dialog date
        Station myStation = DBManager.getInstance().getTasksDbAdapter(getContext()).getStation();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        if (_dateType.equalsIgnoreCase(DATE_TYPE_BEGIN)) {
            // The picker month is zero-based, so choosing year 2024, month 0, day 5 gives
            // "2024-01-05T00:00:00-03:00", the first second of that day.
            String dateBegin = String.format("%d-%02d-%02dT00:00:00-03:00", year, month + 1, day);
            FilterDatePickerFragment fragment = new FilterDatePickerFragment();
            Bundle b = new Bundle();
            try {
                // If parsing throws, the key is never put, and the end dialog reads the default 0
                // for ARG_DATE_BEGIN.
                b.putLong(ARG_DATE_BEGIN, df.parse(dateBegin).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The end dialog opens on the end date already stored in the station.
            b.putLong(ARG_CURRENT_DATE, myStation.mFilterDateEnd);
            b.putString(ARG_DATE_TYPE, DATE_TYPE_END);
            b.putString(ARG_DIALOG_TITLE, "Data Final do filtro");
            fragment.setArguments(b);
            fragment.show(getFragmentManager(), "datePicker");
        } else {
            // The end is the last second of the chosen day, so the whole day lies inside the
            // range.
            String dateEnd = String.format("%d-%02d-%02dT23:59:59-03:00", year, month + 1, day);
            try {
                myStation.mFilterDateBegin = _dateBegin;
                myStation.mFilterDateEnd = df.parse(dateEnd).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Deleting before creating leaves the updated station as the one written.
            DBManager.getInstance().getTasksDbAdapter(getContext()).deleteAllStations();
            DBManager.getInstance().getTasksDbAdapter(getContext()).createStation(myStation);

            Intent intent = new Intent("refreshFilterDate");
            intent.putExtra("message", "FILTER_DATE_CHANGED");
            android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }
}
