/*
 * Checks the static API of RecurrenceExpression against a fixed base time, usually Saturday
 * 2026-12-12T09:07:00Z, with expected times parsed by the helper t. The String methods take JSON
 * text, while the methods ending in A take a Java Map or the object fromJSON returns. The tests
 * cover how exclude and include times change a result, how left-out keys and dayOfWeek are
 * matched, when a search ends with null, how wall-clock times in a zone are handled and what a
 * count of zero or less gives.
 */
package com.evrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class RecurrenceExpressionTest {

    private static final DateTime BASE = t("2026-12-12T09:07:00Z"); // a Saturday

    private static DateTime t(String iso) {
        return DateTime.parse(iso);
    }

    @Test
    public void nextTimeIsTheFirstMatchAfterTheBaseTime() {
        assertEquals(t("2026-12-12T09:30:00Z"), RecurrenceExpression.nextTime(BASE, "{\"minute\": [0, 30]}"));
        // A base time that is itself a match is not returned, so starting from 09:30 the next
        // match is 10:00.
        assertEquals(t("2026-12-12T10:00:00Z"), RecurrenceExpression.nextTime(t("2026-12-12T09:30:00Z"), "{\"minute\": [0, 30]}"));
    }

    @Test
    public void excludeTimeIsSkippedAndIncludeTimeTakesItsTurn() {
        String expression = "{\"minute\": [0, 30]}";
        assertEquals(t("2026-12-12T10:00:00Z"), RecurrenceExpression.nextTime(BASE, expression, t("2026-12-12T09:30:00Z")));
        // The include time 09:10 comes before the first match, 09:30, so it is returned first.
        assertEquals(t("2026-12-12T09:10:00Z"), RecurrenceExpression.nextTime(BASE, expression, null, t("2026-12-12T09:10:00Z")));
        // An include time before the base time is not returned, and it comes back in the base time's zone.
        assertEquals(t("2026-12-12T09:30:00Z"), RecurrenceExpression.nextTime(BASE, expression, null, t("2026-12-12T09:00:00Z")));
        // 10:15+01:00 is 09:15Z, which is before 09:30, so it is returned, expressed at offset Z.
        assertEquals(t("2026-12-12T09:15:00Z"), RecurrenceExpression.nextTime(BASE, expression, null, t("2026-12-12T10:15:00+01:00")));
        // The include time 10:00 is also a match, and it appears only once before 10:30.
        assertEquals(Arrays.asList(t("2026-12-12T10:00:00Z"), t("2026-12-12T10:30:00Z")),
                RecurrenceExpression.nextNTimes(BASE, expression, 2, t("2026-12-12T09:30:00Z"), t("2026-12-12T10:00:00Z")));
    }

    @Test
    public void nextTimeATakesAJavaMap() {
        Map<String, Object> expression = new HashMap<>();
        // The list order [5, 3] does not matter: 03:00 and 05:00 on Saturday have passed, so the
        // earliest match is Sunday 03:00.
        expression.put("hour", Arrays.asList(5, 3));
        assertEquals(t("2026-12-13T03:00:00Z"), RecurrenceExpression.nextTimeA(BASE, expression));
    }

    @Test
    public void nextNTimesListsTheMatchesInOrder() {
        assertEquals(Arrays.asList(t("2026-12-12T09:30:00Z"), t("2026-12-12T10:00:00Z"), t("2026-12-12T10:30:00Z")),
                RecurrenceExpression.nextNTimes(BASE, "{\"minute\": [0, 30]}", 3));
    }

    @Test
    public void nextNTimesATakesAParsedExpression() {
        Object expression = RecurrenceExpression.fromJSON("{\"month\": 1}");
        // With 2027-01-01 excluded, month 1 gives the following two New Year midnights.
        assertEquals(Arrays.asList(t("2028-01-01T00:00:00Z"), t("2029-01-01T00:00:00Z")),
                RecurrenceExpression.nextNTimesA(BASE, expression, 2, t("2027-01-01T00:00:00Z")));
    }

    @Test
    public void fromJSONKeepsStringKeysAndRejectsTextThatIsNotJSON() {
        Map<?, ?> expression = (Map<?, ?>) RecurrenceExpression.fromJSON(" {\"minute\": [0, 30]}\n");
        // JSON numbers come back as Long values, and whitespace around the text is accepted.
        assertEquals(Arrays.asList(0L, 30L), expression.get("minute"));
        assertThrows(Exception.class, () -> RecurrenceExpression.fromJSON("{\"minute\": 0"));
        // Text after a complete JSON value is rejected.
        assertThrows(Exception.class, () -> RecurrenceExpression.fromJSON("{\"minute\": 0} x"));
        assertThrows(Exception.class, () -> RecurrenceExpression.nextTime(BASE, "minute 0"));
    }

    @Test
    public void leftOutKeysMatchTheirLowestValueBelowAGivenKeyAndAnyValueAbove() {
        // 2027 is the lower year, and the left-out month, day, hour and minute take their lowest
        // values, giving January 1 at 00:00:05.
        assertEquals(t("2027-01-01T00:00:05Z"), RecurrenceExpression.nextTime(BASE, "{\"year\": [2028, 2027], \"second\": 5}"));
        // The month is above day, so any month is allowed, and the time of day takes its lowest
        // value.
        assertEquals(t("2026-12-15T00:00:00Z"), RecurrenceExpression.nextTime(BASE, "{\"day\": 15}"));
        // {} matches every whole second, so from 09:07:00.500 the next match is 09:07:01.
        assertEquals(t("2026-12-12T09:07:01Z"), RecurrenceExpression.nextTime(t("2026-12-12T09:07:00.500Z"), "{}"));
    }

    @Test
    public void dayOfWeekAloneMatchesAnyDayAndWithDayMatchesBoth() {
        // From a Saturday, the first two weekdays at 09:00 are Monday the 14th and Tuesday the
        // 15th.
        assertEquals(Arrays.asList(t("2026-12-14T09:00:00Z"), t("2026-12-15T09:00:00Z")),
                RecurrenceExpression.nextNTimes(BASE, "{\"hour\": 9, \"dayOfWeek\": [1, 2, 3, 4, 5]}", 2));
        // 2027-01-01 is a Friday, so the first Monday of 2027 is January 4.
        assertEquals(t("2027-01-04T00:00:00Z"), RecurrenceExpression.nextTime(BASE, "{\"year\": 2027, \"dayOfWeek\": 1}"));
        // A match needs the 13th to be a Friday, and the first one after the base is in August
        // 2027.
        assertEquals(t("2027-08-13T00:00:00Z"), RecurrenceExpression.nextTime(BASE, "{\"day\": 13, \"dayOfWeek\": 5}"));
    }

    @Test
    public void aDateThatNeverComesEndsTheSearch() {
        assertNull(RecurrenceExpression.nextTime(BASE, "{\"month\": 2, \"day\": 30}"));
        // The include time is still returned before the search ends, so the list is shorter than
        // the three times asked for.
        assertEquals(Arrays.asList(t("2027-03-01T00:00:00Z")),
                RecurrenceExpression.nextNTimes(BASE, "{\"month\": 2, \"day\": 30}", 3, null, t("2027-03-01T00:00:00Z")));
        // February 29 only occurs in leap years.
        assertEquals(Arrays.asList(t("2028-02-29T00:00:00Z"), t("2032-02-29T00:00:00Z")),
                RecurrenceExpression.nextNTimes(BASE, "{\"month\": 2, \"day\": 29}", 2));
    }

    @Test
    public void timesFollowTheWallClockOfTheBaseTimesZone() {
        assertEquals(t("2026-12-12T12:00:00+09:00"), RecurrenceExpression.nextTime(t("2026-12-12T09:07:00+09:00"), "{\"hour\": 12}"));
        DateTimeZone newYork = DateTimeZone.forID("America/New_York");
        // 02:30 does not exist on 2026-03-08 there, when the clocks go forward.
        assertEquals(new DateTime(2026, 3, 9, 2, 30, newYork),
                RecurrenceExpression.nextTime(new DateTime(2026, 3, 7, 12, 0, newYork), "{\"hour\": 2, \"minute\": 30}"));
        // 01:10 after the clocks go back comes after 01:30 before it.
        DateTime secondPass = new DateTime(2026, 11, 1, 1, 10, newYork).withLaterOffsetAtOverlap();
        // Both times are in the later offset, so the 01:30 returned comes after the base.
        assertEquals(secondPass.withMinuteOfHour(30), RecurrenceExpression.nextTime(secondPass, "{\"minute\": [0, 30]}"));
    }

    @Test
    public void zeroOrFewerTimesIsAnEmptyList() {
        // Both a count of 0 and a count of -1 give an empty list.
        assertTrue(RecurrenceExpression.nextNTimes(BASE, "{}", 0).isEmpty());
        assertTrue(RecurrenceExpression.nextNTimesA(BASE, RecurrenceExpression.fromJSON("{}"), -1).isEmpty());
    }
}
