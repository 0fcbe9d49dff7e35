/*
 * Stand-in for SingleDateAndTimePicker's
 * com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
 * (com.github.florent37:singledateandtimepicker), which is not served: display() hands on to the
 * platform's DatePickerDialog, with the title and starting at the default date, and gives the
 * date chosen (its time of day taken from the default date) to the listener. The platform picker
 * always shows day of month, month and year and no time, which is what the app asks for with
 * the display flags, so those are taken and not used. Only the members the app calls.
 */
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public static class Builder {

        private final Context context;
        private String title;
        private Date defaultDate;
        private Listener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder displayHours(boolean displayHours) {
            return this;
        }

        public Builder displayMinutes(boolean displayMinutes) {
            return this;
        }

        public Builder displayDays(boolean displayDays) {
            return this;
        }

        public Builder displayMonth(boolean displayMonth) {
            return this;
        }

        public Builder displayYears(boolean displayYears) {
            return this;
        }

        public Builder displayDaysOfMonth(boolean displayDaysOfMonth) {
            return this;
        }

        public Builder defaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public void display() {
            final Calendar calendar = Calendar.getInstance();
            if (defaultDate != null) {
                calendar.setTime(defaultDate);
            }
            DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    calendar.set(year, month, dayOfMonth);
                    if (listener != null) {
                        listener.onDateSelected(calendar.getTime());
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dialog.setTitle(title);
            dialog.show();
        }
    }
}
