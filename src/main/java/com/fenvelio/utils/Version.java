/*
 * Validates a version name once, when it is built, so compareTo can split and parse each part
 * without further checks.
 */
package com.fenvelio.utils;

/**
 * A dotted version name such as "0.0.31", compared part by part as numbers; missing parts count
 * as 0, so "1.0" equals "1".
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        // The pattern admits only digits separated by single dots, so "1..2", ".1" and "1." are
        // rejected here and every part later parses as a number.
        if (version == null || !version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format: " + version);
        }
        this.version = version;
    }

    @Override
    public int compareTo(Version that) {
        String[] thisParts = this.version.split("\\.");
        String[] thatParts = that.version.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            // Example: for "1.2" against "1.10", index 1 gives 2 and 10, so "1.10" ranks higher,
            // which plain string comparison would get the other way round.
            long thisPart = i < thisParts.length ? Long.parseLong(thisParts[i]) : 0;
            long thatPart = i < thatParts.length ? Long.parseLong(thatParts[i]) : 0;
            if (thisPart != thatPart) {
                return thisPart < thatPart ? -1 : 1;
            }
        }
        return 0;
    }
}
