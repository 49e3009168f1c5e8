/*
 * Seven Australian states and territories keyed by abbreviation, each printing its full name
 * through toString, e.g. QLD prints as Queensland.
 */
package au.com.belretec.aweeds.enums;

public enum AustralianState {
    NSW("New South Wales"),
    VIC("Victoria"),
    QLD("Queensland"),
    SA("South Australia"),
    WA("Western Australia"),
    NT("Northern Territory"),
    TAS("Tasmania");

    private final String humanReadable;

    AustralianState(String str) {
        this.humanReadable = str;
    }

    public String toString() {
        return this.humanReadable;
    }
}
