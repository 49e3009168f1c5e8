/*
 * Holds constants shared across the app: namespaced keys, asset and file naming, help and type
 * labels, push sender ids and server addresses for each environment. Every value is a string
 * literal except BASE_PACKAGE, which is read from the class's package when the class loads.
 */
package au.com.belretec.aweeds;

public class WeedsCommon {

    public static final String BASE_PACKAGE = WeedsCommon.class.getPackage().getName();

    /**
     * Keys are prefixed with the package name so they do not collide with keys from other
     * packages.
     */
    public static final String TAG_MODE = "au.com.belretec.aweeds.TAG_MODE";
    public static final String TAG_SEARCH_QUERY = "au.com.belretec.aweeds.TAG_SEARCH_QUERY";
    public static final String TAG_AUS_STATE = "au.com.belretec.aweeds.TAG_AUS_STATE";
    public static final String TAG_CYCLE = "au.com.belretec.aweeds.TAG_CYCLE";
    public static final String TAG_WEED_TYPE = "au.com.belretec.aweeds.TAG_WEED_TYPE";
    public static final String TAG_DISTINCTIVE_SMELL_ONLY = "au.com.belretec.aweeds.TAG_DISTINCTIVE_SMELL_ONLY";
    public static final String TAG_NATIVE_ONLY = "au.com.belretec.aweeds.TAG_NATIVE_ONLY";
    public static final String TAG_FLOWERING_ONLY = "au.com.belretec.aweeds.TAG_FLOWERING_ONLY";

    public static final String TAG_WEED_AGE = "au.com.belretec.aweeds.TAG_WEED_AGE";

    /**
     * Asset subfolder that Weed.getImageForAge passes to LibraryCommon.getImage when it loads a
     * weed image.
     */
    public static final String WEED_ASSET_IMAGE_FOLDER = "weeds";

    public static final String WEEDPICS_DIRNAME = "GRDC Weed ID pics";

    /**
     * Format pattern with a zero-padded four-digit first number followed by two plain numbers,
     * e.g. formatting 7, 2 and 1 gives 0007-2-1.png.
     */
    public static final String WEEDS_IMAGE_FILENAME = "%04d-%d-%d.png";

    public static final String HELP_TYPE = "Weed section";

    /**
     * Holds the same text as PUSH_PROD_SENDER_ID.
     */
    public static final String PUSH_SENDER_ID = "YOUR_PUSH_PROD_SENDER_ID";

    public static final String PUSH_PROD_SENDER_ID = "YOUR_PUSH_PROD_SENDER_ID";
    public static final String PUSH_DEV_SENDER_ID = "YOUR_PUSH_DEV_SENDER_ID";

    public static final String SITECORE_WEEDS_GUIDE_ID = "{C9E2194A-9097-4810-8C34-D371C828C343}";
    
    /**
     * Live, UAT and dev push roots. SITECORE_PUSH_BASE_URL below selects the live one, so changing
     * environment means pointing it at another variant.
     */
    public static final String SITECORE_PUSH_LIVE_URL = "http://www.weedguide.example/";
    public static final String SITECORE_PUSH_UAT_URL = "http://uat.weedguide.example/";
    public static final String SITECORE_PUSH_DEV_URL = "http://dev.weedguide.example/";

    /**
     * Live, UAT and dev roots for the guide feed; SITECORE_BASE_URL selects among them in the same
     * way.
     */
    public static final String SITECORE_LIVE_URL = "http://www.weedguide.example/ute-guides-xml/";
    public static final String SITECORE_UAT_URL = "http://uat.weedguide.example/ute-guides-xml/";
    public static final String SITECORE_DEV_URL = "http://dev.weedguide.example/ute-guides-xml/";

    public static final String SITECORE_BASE_URL = SITECORE_LIVE_URL;


    public static final String SITECORE_PUSH_BASE_URL = SITECORE_PUSH_LIVE_URL;

    public static final String WEED_TYPE = "Weed";

}
