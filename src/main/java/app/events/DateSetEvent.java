package app.events;

/**
 * Bus event: a date was picked (DatePickerFragment). The month is zero-based, as in Calendar.
 */
public class DateSetEvent {
    private final int year;
    private final int month;
    private final int dayOfMonth;

    public DateSetEvent(int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }
}
