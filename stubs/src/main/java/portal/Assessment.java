// Stand-in for the portal server: the evaluation (traffic light per day), the empowerment score and
// the expected HbA1c, computed from the stored diary items by these plain rules.
//
// Readings: the living glucose items without mark "control-solution"; the value is value_mgdl (or
// value_mmoll x 18.0182); measurement_status "low" counts as 20 mg/dL and "high" as 600 mg/dL (the
// meters' range). low and high are the profile's glucose limits in mg/dL. Days are calendar days in
// the JVM's time zone; an evaluation's date is the start of its day in epoch seconds.
//
// Evaluation of a day (GET /evaluation/current = today; GET /evaluation/<date>-<n> = the n days that
// end with date); its description is in German when the request's Accept-Language is German, else
// in English (the details' texts are English only). Colour: grey without readings; red when a
// reading is below 54 mg/dL or fewer than 50 % of the readings are inside [low, high]; yellow when a
// reading is below low or fewer than 70 % are inside; green otherwise. Details (type, name: rule; grey when the day lacks the data):
//   1 hypoglycaemia: readings below low; 0 green, 1 yellow, 2 or more (or one below 54) red
//   2 hyperglycaemia: readings above high; 0 green, 1 yellow, 2 or more red
//   3 fluctuation range: highest minus lowest reading (2+ readings); <= 100 green, <= 150 yellow, red
//   4 measurements per day: readings; 4 or more green, 2-3 yellow, 1 red
//   5 pen exchange: insulin items with carpule_change; green on a day with insulin items
//   6 daily dose: sum of the insulin values against the mean of the days with insulin among the 7
//     days before; within 30 % (or nothing to compare) green, within 50 % yellow, else red
//   7 time frame: hours from the first to the last reading; 12 or more green, 6 or more yellow, red
//
// Empowerment score (GET /evaluation/score): current_score covers the 7 days that end today,
// previous_score the 7 days before. weekly_summary_glucose / _insulin: days with a reading / with an
// insulin item; weekly_summary_hypoglycemia: days with a reading below low; weekly_summary_empty: days
// without any item; weekly_score = round(100 x glucose days / 7 x share of the week's readings inside
// [low, high]). message compares the two scores; improvement_message says "measure every day" while
// glucose days < 7, else "watch for low readings" while hypoglycaemia days > 0, else it is empty.
//
// Expected HbA1c (GET /data/expectedhba1c?timestamp=<ms>): (mean mg/dL + 46.7) / 28.7 with one
// decimal (the ADAG formula) over the readings of the 90 days up to the timestamp; no value without
// readings. The answer echoes the timestamp.
package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

import static portal.PortalState.bool;
import static portal.PortalState.event;
import static portal.PortalState.json;
import static portal.PortalState.num;
import static portal.PortalState.str;

final class Assessment {

    static final double MMOLL_TO_MGDL = 18.0182;
    private static final String GREY = "grey";
    private static final String GREEN = "green";
    private static final String YELLOW = "yellow";
    private static final String RED = "red";

    private final List<JsonObject> glucose;
    private final List<JsonObject> insulin;
    private final List<JsonObject> carbohydrate;
    private final int low;
    private final int high;
    private final ZoneId zone;

    Assessment(List<JsonObject> glucose, List<JsonObject> insulin, List<JsonObject> carbohydrate,
            int low, int high, ZoneId zone) {
        this.glucose = glucose;
        this.insulin = insulin;
        this.carbohydrate = carbohydrate;
        this.low = low;
        this.high = high;
        this.zone = zone;
    }

    /** The figures of one calendar day. */
    private final class Day {
        final long start;
        int readings;
        int below;
        int above;
        int severe;
        double min = Double.MAX_VALUE;
        double max;
        long first = Long.MAX_VALUE;
        long last;
        int pens;
        int changes;
        double dose;
        boolean meals;

        Day(LocalDate date) {
            start = date.atStartOfDay(zone).toEpochSecond();
            long end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
            for (JsonObject item : glucose) {
                double value = mgdl(item);
                if (value > 0 && event(item) >= start && event(item) < end) {
                    readings++;
                    below += value < low ? 1 : 0;
                    above += value > high ? 1 : 0;
                    severe += value < 54 ? 1 : 0;
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                    first = Math.min(first, event(item));
                    last = Math.max(last, event(item));
                }
            }
            for (JsonObject item : insulin) {
                if (event(item) >= start && event(item) < end) {
                    Number value = num(item, "value");
                    pens++;
                    changes += bool(item, "carpule_change", false) ? 1 : 0;
                    dose += value == null ? 0 : value.doubleValue();
                }
            }
            for (JsonObject item : carbohydrate) {
                meals |= event(item) >= start && event(item) < end;
            }
        }

        int inside() {
            return readings - below - above;
        }
    }

    JsonObject evaluation(LocalDate date, boolean german) {
        Day day = new Day(date);
        int n = day.readings;
        double share = n == 0 ? 0 : day.inside() / (double) n;
        double earlier = 0;
        int earlierDays = 0;
        for (int i = 1; i <= 7; i++) {
            Day before = new Day(date.minusDays(i));
            earlier += before.dose;
            earlierDays += before.pens > 0 ? 1 : 0;
        }
        double change = earlierDays == 0 || earlier == 0 ? 0 : Math.abs(day.dose / (earlier / earlierDays) - 1);
        double range = day.max - day.min;
        double hours = n == 0 ? 0 : (day.last - day.first) / 3600.0;

        JsonArray details = new JsonArray();
        details.add(detail(1, "Hypoglycaemia", n == 0 ? GREY : day.severe > 0 || day.below > 1 ? RED : day.below == 1 ? YELLOW : GREEN,
                n == 0 ? "-" : String.valueOf(day.below), "Readings below " + low + " mg/dL."));
        details.add(detail(2, "Hyperglycaemia", n == 0 ? GREY : day.above > 1 ? RED : day.above == 1 ? YELLOW : GREEN,
                n == 0 ? "-" : String.valueOf(day.above), "Readings above " + high + " mg/dL."));
        details.add(detail(3, "Fluctuation range", n < 2 ? GREY : range <= 100 ? GREEN : range <= 150 ? YELLOW : RED,
                n < 2 ? "-" : Math.round(range) + " mg/dL", "The highest minus the lowest reading."));
        details.add(detail(4, "Measurements per day", n == 0 ? GREY : n >= 4 ? GREEN : n >= 2 ? YELLOW : RED,
                String.valueOf(n), "Glucose readings on this day."));
        details.add(detail(5, "Pen exchange", day.pens == 0 ? GREY : GREEN,
                day.pens == 0 ? "-" : String.valueOf(day.changes), "Cartridge changes on this day."));
        details.add(detail(6, "Daily dose", day.pens == 0 ? GREY : change <= 0.3 ? GREEN : change <= 0.5 ? YELLOW : RED,
                day.pens == 0 ? "-" : String.format(Locale.US, "%.1f U", day.dose),
                "Insulin units, against the mean of the 7 days before."));
        details.add(detail(7, "Time frame", n == 0 ? GREY : hours >= 12 ? GREEN : hours >= 6 ? YELLOW : RED,
                n == 0 ? "-" : Math.round(hours) + " h", "Hours from the first to the last reading."));
        return json("date", day.start,
                "color", n == 0 ? GREY : day.severe > 0 || share < 0.5 ? RED : day.below > 0 || share < 0.7 ? YELLOW : GREEN,
                "description", n == 0 ? (german ? "Keine Glukosewerte an diesem Tag." : "No glucose readings on this day.")
                        : String.format(Locale.US, german ? "%d von %d Werten (%d %%) zwischen %d und %d mg/dL."
                        : "%d of %d readings (%d %%) inside %d-%d mg/dL.", day.inside(), n, Math.round(share * 100), low, high),
                "details", details);
    }

    JsonObject empowerment(LocalDate today, long nowSeconds) {
        int[] current = week(today);
        int[] previous = week(today.minusDays(7));
        String title;
        String text;
        if (current[4] == 7) {
            title = "No entries this week";
            text = "Enter your glucose readings to get a score.";
        } else if (current[0] != previous[0]) {
            title = current[0] > previous[0] ? "Your score rose" : "Your score fell";
            text = String.format(Locale.US, "From %d to %d points.", previous[0], current[0]);
        } else {
            title = "Your score stayed the same";
            text = String.format(Locale.US, "%d points, as in the week before.", current[0]);
        }
        JsonObject improvement = current[2] < 7 ? json("title", "Measure every day", "description", String.format(Locale.US,
                "You measured your glucose on %d of 7 days. A reading every day makes the evaluation reliable.", current[2]))
                : current[1] > 0 ? json("title", "Watch for low readings", "description", String.format(Locale.US,
                "%d of 7 days had a reading below %d mg/dL. Talk to your doctor if this happens often.", current[1], low))
                : json();
        return json("timestamp", nowSeconds, "message", json("title", title, "description", text),
                "improvement_message", improvement, "current_score", score(current), "previous_score", score(previous));
    }

    JsonObject expectedHba1c(long timestamp) {
        long to = timestamp / 1000L;
        double sum = 0;
        int count = 0;
        for (JsonObject item : glucose) {
            if (mgdl(item) > 0 && event(item) > to - 90 * 86400L && event(item) <= to) {
                sum += mgdl(item);
                count++;
            }
        }
        return json("timestamp", timestamp, "expectedHba1c",
                count == 0 ? null : String.format(Locale.US, "%.1f", (sum / count + 46.7) / 28.7));
    }

    /** {score, hypoglycaemia days, glucose days, insulin days, empty days} of the 7 days ending with last. */
    private int[] week(LocalDate last) {
        int[] week = new int[5];
        int readings = 0;
        int inside = 0;
        for (int i = 6; i >= 0; i--) {
            Day day = new Day(last.minusDays(i));
            readings += day.readings;
            inside += day.inside();
            week[1] += day.below > 0 ? 1 : 0;
            week[2] += day.readings > 0 ? 1 : 0;
            week[3] += day.pens > 0 ? 1 : 0;
            week[4] += day.readings == 0 && day.pens == 0 && !day.meals ? 1 : 0;
        }
        week[0] = readings == 0 ? 0 : (int) Math.round(100.0 * week[2] / 7 * inside / readings);
        return week;
    }

    private static JsonObject score(int[] week) {
        return json("weekly_score", week[0], "weekly_summary_hypoglycemia", week[1], "weekly_summary_glucose", week[2],
                "weekly_summary_insulin", week[3], "weekly_summary_empty", week[4]);
    }

    private static JsonObject detail(int type, String name, String color, String value, String description) {
        return json("evaluationId", 0, "type", String.valueOf(type), "color", color, "name", name, "value", value,
                "description", description);
    }

    /** The reading in mg/dL, or 0 for a control-solution test. */
    private static double mgdl(JsonObject glucose) {
        String status = str(glucose, "measurement_status");
        Number mgdl = num(glucose, "value_mgdl");
        Number mmoll = num(glucose, "value_mmoll");
        if ("control-solution".equals(str(glucose, "mark"))) {
            return 0;
        } else if ("low".equals(status) || "high".equals(status)) {
            return "low".equals(status) ? 20 : 600;
        }
        return mgdl != null && mgdl.doubleValue() > 0 ? mgdl.doubleValue()
                : mmoll == null ? 0 : mmoll.doubleValue() * MMOLL_TO_MGDL;
    }
}
