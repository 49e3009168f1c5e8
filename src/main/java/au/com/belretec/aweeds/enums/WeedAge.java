/*
 * Weed lifecycle stages, each with a numeric file code and a lowercase display name.
 */
package au.com.belretec.aweeds.enums;

public enum WeedAge {
    MATURE(1, "mature"),
    SEED(4, "seed"),
    SEEDLING(3, "seedling"),
    FLOWERING(2, "flowering");

    /**
     * File codes do not follow declaration order: SEED is declared second but has code 4, so
     * ordinal() cannot stand in for getFileCode.
     */
    private final int fileCode;
    private final String humanReadable;

    WeedAge(int fileCode, String str) {
        this.fileCode = fileCode;
        this.humanReadable = str;
    }

    public int getFileCode() {
        return this.fileCode;
    }

    public String toString() {
        return this.humanReadable;
    }
}
