/*
 * Parses ISO-8601 dates to validate them and to count the days until a license expires, reporting
 * only the last ten days.
 */
package br.com.torsalio.canal;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public final class LicenseReminder {

    private LicenseReminder() {
    }

    public static boolean validDate(String value) {
        try {
            LocalDate.parse(value);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static Long remaining(String today, String expiry) {
        try {
            long days = ChronoUnit.DAYS.between(LocalDate.parse(today), LocalDate.parse(expiry));
            // An expiry three days after today gives 3, while eleven days ahead or any past expiry
            // gives null.
            return days >= 0 && days <= 10 ? Long.valueOf(days) : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
