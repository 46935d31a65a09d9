package dk.dradaza.milealight;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * One fill-up. Stored as one line of the data file: date (milliseconds), clock, amount, full,
 * mileage and comments, comma separated. Comments come last, so they may hold commas.
 */
public class Row {

    private static final int NO_FIELDS = 6;

    private Calendar date;
    private float clock;
    private float amount;
    private boolean full;
    private float mileage;
    private String comments;

    public Row(Calendar date, float clock, float amount, boolean full, float mileage, String comments) {
        this.date = date;
        this.clock = clock;
        this.amount = amount;
        this.full = full;
        this.mileage = mileage;
        this.comments = comments;
    }

    /**
     * Throws NumberFormatException when the line has too few fields or a number does not parse.
     */
    public Row(String line) {
        String[] fields = line.split(",", NO_FIELDS);
        if (fields.length < NO_FIELDS) {
            throw new NumberFormatException("Too few fields: " + line);
        }
        this.date = Calendar.getInstance();
        this.date.setTimeInMillis(Long.parseLong(fields[0]));
        this.clock = Float.parseFloat(fields[1]);
        this.amount = Float.parseFloat(fields[2]);
        this.full = Boolean.parseBoolean(fields[3]);
        this.mileage = Float.parseFloat(fields[4]);
        this.comments = fields[5];
    }

    public boolean isFull() {
        return full;
    }

    public float getClockval() {
        return clock;
    }

    public float getAmount() {
        return amount;
    }

    public String getComments() {
        return comments;
    }

    public String getDateAsString(Context context) {
        return DateFormat.getDateFormat(context).format(date.getTime());
    }

    public String getClockAsString() {
        return String.valueOf(clock);
    }

    public String getAmountAsString() {
        return String.valueOf(amount);
    }

    public String getMileageAsString() {
        return String.valueOf(mileage);
    }

    @Override
    public String toString() {
        return date.getTimeInMillis() + "," + clock + "," + amount + "," + full + "," + mileage + "," + comments;
    }
}
