/*
 * Holds the column name strings for the weed data as shared constants, so every query, insert and
 * cursor lookup spells each column the same way.
 */
package au.com.belretec.aweeds;

public class Columns {
	/** Helper to ensure consistent naming */
	public static final String ID = "_id";

	/**
	 * Weed_id is a separate column from the _id row key.
	 */
	public static final String WEED_ID = "weed_id";
	public static final String STARTS_WITH_QUERY_TEXT = "starts_with_query_text";
	public static final String COMMON = "common_name";
	public static final String OTHER = "other_name";
	public static final String SCIENTIFIC = "scientific_name";
	public static final String FAMILY = "family_name";
	public static final String WEED_AGE = "weed_age";
	public static final String IMAGE_GUID = "image_guid";
	public static final String TYPE = "plant_type";
	/**
	 * Twelve flowering columns follow, one per month from JAN to DEC.
	 */
	public final static String JAN = "flowering_jan";
	public final static String FEB = "flowering_feb";
	public final static String MAR = "flowering_mar";
	public final static String APR = "flowering_apr";
	public final static String MAY = "flowering_may";
	public final static String JUN = "flowering_jun";
	public final static String JUL = "flowering_jul";
	public final static String AUG = "flowering_aug";
	public final static String SEP = "flowering_sep";
	public final static String OCT = "flowering_oct";
	public final static String NOV = "flowering_nov";
	public final static String DEC = "flowering_dec";
	/**
	 * The three is_ lifecycle columns sit apart from the plant_type column named by TYPE.
	 */
	public static final String ANNUAL = "is_annual";
	public static final String PERENNIAL = "is_perennial";
	public static final String BIENNIAL = "is_biennial";
	/**
	 * Seven distribution columns follow, one for each region named by its constant.
	 */
	public static final String SA = "sa_distrib";
	public static final String NSW = "nsw_distrib";
	public static final String NT = "nt_distrib";
	public static final String TAS = "tas_distrib";
	public static final String QLD = "qld_distrib";
	public static final String VIC = "vic_distrib";
	public static final String WA = "wa_distrib";
	public static final String NATIVE = "is_native";
	/**
	 * ITEM_TYPE maps to "type", which is not the same column as TYPE ("plant_type"), so the two
	 * constants must not be swapped.
	 */
	public static final String ITEM_TYPE = "type";
	/**
	 * The four image columns split images by growth stage, alongside IMAGE_GUID for a single
	 * image.
	 */
	public static final String MATURE_IMAGES = "mature_images";
	public static final String FLOWERING_IMAGES = "flowering_images";
	public static final String SEEDLING_IMAGES = "seedling_images";
	public static final String SEED_IMAGES = "seed_images";
	public static final String SMELL = "has_distinctive_smell";
	public static final String DESCRIPTION = "description";
}
