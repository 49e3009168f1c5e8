/*
 * Eight weed shape categories, each with a numeric database code from 1 to 8 and a display name,
 * plus a lookup from code back to constant.
 */
package au.com.belretec.aweeds.enums;

public enum WeedType {
    GRASS(1, "Grass"),
    GRASS_LIKE(2, "Grass like"),
    CARROT_LIKE(3, "Carrot like"),
    MULTIPLE_LEAFLETS(4, "Multiple leaflets"),
    ROSETTES(5, "Rosettes"),
    PROSTATE_OR_ERECT(6, "Prostate or erect"),
    LEAVES_IN_A_WHORL(7, "Leaves in a whorl"),
    PARASITE(8, "Parasite");

    /**
     * Codes happen to equal ordinal() plus one, but decoding goes through the explicit switch, so
     * reordering the constants does not change it.
     */
    private final int databaseCode;
    private final String humanName;

    WeedType(int dbCode, String humanName) {
        this.databaseCode = dbCode;
        this.humanName = humanName;
    }

    public int getDatabaseCode() {
        return this.databaseCode;
    }

    public String getHumanName() {
        return this.humanName;
    }

    /**
     * Decodes through the switch, e.g. 5 gives ROSETTES; any code outside 1 to 8, such as 0 or 9,
     * throws IllegalArgumentException naming the code instead of returning null.
     */
    public static WeedType getWeedTypeFromDatabaseCode(int databaseCode) {
        WeedType result;
        switch (databaseCode) {
            case 1:
                result = GRASS;
                break;
            case 2:
                result = GRASS_LIKE;
                break;
            case 3:
                result = CARROT_LIKE;
                break;
            case 4:
                result = MULTIPLE_LEAFLETS;
                break;
            case 5:
                result = ROSETTES;
                break;
            case 6:
                result = PROSTATE_OR_ERECT;
                break;
            case 7:
                result = LEAVES_IN_A_WHORL;
                break;
            case 8:
                result = PARASITE;
                break;
            default:
                throw new IllegalArgumentException(String.format("Unrecognized weed type code: %d", databaseCode));
        }
        return result;
    }
}
