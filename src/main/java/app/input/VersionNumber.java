/*
 * Parses a dotted version string into integer parts and orders versions by comparing those parts
 * one by one. isAtLeast and compareTo use the same part-by-part rule. A string made only of dots,
 * such as "..", splits to no parts and yields null, which both methods handle.
 */
package app.input;

import java.util.ArrayList;
import java.util.List;

/**
 * compareTo compares the parts as numbers, so "10.0" sorts after "9.0". isAtLeast
 * compares numerically.
 */
public class VersionNumber implements Comparable {
    public final String version;
    /**
     * Parsed once in the constructor, so a non-numeric part such as "1.a" makes the constructor
     * throw NumberFormatException.
     */
    public final List<Integer> versionParts;

    public VersionNumber(String version) {
        this.version = version;
        this.versionParts = parseParts(version);
    }

    /**
     * Parts are compared in order as in compareTo; on a tie the longer version wins. For example,
     * "1.2" is not at least "1.2.5", and equal versions count as at least.
     */
    public boolean isAtLeast(String targetVersion) {
        // A malformed target throws NumberFormatException here, before the explicit empty check.
        List<Integer> targetVersionParts = parseParts(targetVersion);
        if (targetVersionParts == null || targetVersionParts.isEmpty()) {
            throw new IllegalArgumentException("Invalid version string: " + targetVersion);
        }
        // A version that parsed to null is never at least any target.
        if (this.versionParts == null) {
            return false;
        }

        int minLength = Math.min(this.versionParts.size(), targetVersionParts.size());

        for (int i = 0; i < minLength; i++) {
            int oldPart = this.versionParts.get(i);
            int targetPart = targetVersionParts.get(i);

            if (oldPart < targetPart) {
                return false;
            } else if (oldPart > targetPart) {
                return true;
            }
        }

        // Worked example: "2.0.0" against "2.0" ties on two parts, and 3 >= 2 gives true;
        // reversed, it gives false.
        return this.versionParts.size() >= targetVersionParts.size();
    }

    /**
     * Uses only its argument, so the constructor can call it before the fields are set.
     */
    public final List<Integer> parseParts(String version) {
        String[] parts = version.split("\\.");
        if (parts.length <= 0) {
            return null;
        }
        List<Integer> versionParts = new ArrayList<>();
        for (String part : parts) {
            versionParts.add(Integer.parseInt(part));
        }
        return versionParts;
    }

    @Override
    public int compareTo(Object o) {
        // A non-VersionNumber argument throws ClassCastException because the raw Comparable
        // accepts any Object.
        VersionNumber other = (VersionNumber) o;
        // Null parts count as an empty list, so such a version sorts before every parsed one.
        List<Integer> mine = this.versionParts == null ? new ArrayList<Integer>() : this.versionParts;
        List<Integer> theirs = other.versionParts == null ? new ArrayList<Integer>() : other.versionParts;
        int minLength = Math.min(mine.size(), theirs.size());
        for (int i = 0; i < minLength; i++) {
            int cmp = Integer.compare(mine.get(i), theirs.get(i));
            if (cmp != 0) {
                return cmp;
            }
        }
        // A shorter prefix sorts first, so "1.2" and "1.2.0" compare as unequal.
        return Integer.compare(mine.size(), theirs.size());
    }
}
