import com.evrivan.RecurrenceExpression;

import org.joda.time.DateTime;

/**
 * Prints the next times of a recurrence expression, one a line.
 *
 * Usage: java examples/NextTimes.java EXPRESSION BASE_TIME COUNT [EXCLUDE_TIME|- [INCLUDE_TIME|-]]
 * Times are ISO-8601, such as 2026-12-12T09:07:00Z; "-" stands for none.
 */
public class NextTimes {
    public static void main(String[] args) {
        // Exit code 2 separates a usage error from a failure inside the search.
        if (args.length < 3 || args.length > 5) {
            System.err.println("usage: NextTimes EXPRESSION BASE_TIME COUNT [EXCLUDE_TIME|- [INCLUDE_TIME|-]]");
            System.exit(2);
        }
        DateTime baseTime = DateTime.parse(args[1]);
        int numTimes = Integer.parseInt(args[2]);
        // "-" gives null, so an include time can be passed without an exclude time.
        DateTime excludeTime = args.length > 3 ? time(args[3]) : null;
        DateTime includeTime = args.length > 4 ? time(args[4]) : null;
        for (Object time : RecurrenceExpression.nextNTimes(baseTime, args[0], numTimes, excludeTime, includeTime)) {
            System.out.println(time);
        }
    }

    private static DateTime time(String arg) {
        return arg.equals("-") ? null : DateTime.parse(arg);
    }
}
