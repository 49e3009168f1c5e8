/*
 * Three plant life cycles, each printing its capitalised name through toString, such as ANNUAL as
 * Annual.
 */
package au.com.belretec.aweeds.enums;

public enum PlantCycle {
    ANNUAL("Annual"),
    BIENNIAL("Biennial"),
    PERENNIAL("Perennial");

    private final String humanReadable;

    PlantCycle(String str) {
        this.humanReadable = str;
    }

    public String toString() {
        return this.humanReadable;
    }
}
