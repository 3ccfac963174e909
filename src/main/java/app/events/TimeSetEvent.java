package app.events;

/**
 * Bus event: a time of day was picked (TimePickerFragment).
 */
public class TimeSetEvent {
    private final int hourOfDay;
    private final int minute;

    public TimeSetEvent(int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public int getMinute() {
        return minute;
    }
}
