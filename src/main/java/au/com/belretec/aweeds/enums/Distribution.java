/*
 * Pairs each distribution category with a description and a one-character code, and maps a code
 * back to its category.
 */
package au.com.belretec.aweeds.enums;

public enum Distribution {
    WIDESPREAD_COMMON("Widespread and common", 'Y'),
    WIDESPREAD_NOT_FREQUENT("Widespread but not frequently found", 'R'),
    LIMITED("Limited distribution but locally common", 'B'),
    RARE("Rare or uncommon", 'G'),
    NONE("Not known to occur", 'W'),
    UNKNOWN("Unknown distribution", 'X');

    private final String description;
    /**
     * fromCode matches each code exactly, so a new or changed code needs its own case there or it
     * decodes as UNKNOWN.
     */
    private final char code;

    public char getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    Distribution(String desc, char code) {
        this.description = desc;
        this.code = code;
    }

    /**
     * Maps a code character back to its constant; 'X' and every unlisted character, including
     * lowercase ones such as 'y', fall to UNKNOWN, so this never throws.
     */
    public static Distribution fromCode(char code) {
        Distribution result;
        switch (code) {
            case 'B':
                result = LIMITED;
                break;
            case 'G':
                result = RARE;
                break;
            case 'R':
                result = WIDESPREAD_NOT_FREQUENT;
                break;
            case 'W':
                result = NONE;
                break;
            case 'Y':
                result = WIDESPREAD_COMMON;
                break;
            default:
                result = UNKNOWN;
                break;
        }
        return result;
    }
}
