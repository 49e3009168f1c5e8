package au.com.belretec.aweeds;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.PlantCycle;
import au.com.belretec.aweeds.enums.WeedType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Functions for querying the weeds database.
 */

public class WeedsQueries {

	private static final String TAG = WeedsQueries.class.getSimpleName();

	// If queryText is null, results are listed alphabetically. Otherwise names starting with queryText come first.
	private static Cursor getSQLQuery(SQLiteDatabase databaseConnection, String where, 
			String[] whereArgs, boolean floweringOnly, boolean nativeOnly, 
			boolean distinctiveSmellOnly, Set<AustralianState> ausState, Set<PlantCycle> cycle, 
			String queryText) {

		String[] wantColumns;		
		if (queryText != null) {  // String search, sort by match to start of query text before alphabetical listing
			wantColumns = new String[] {
				Columns.ID,
				Columns.COMMON,
				Columns.OTHER,
				Columns.FAMILY,
				Columns.SCIENTIFIC,
				Columns.DESCRIPTION,
				Columns.SMELL,
				Columns.NATIVE,
				Columns.ANNUAL,
				Columns.BIENNIAL,
				Columns.PERENNIAL,
				Columns.TYPE,
				Columns.NSW,
				Columns.VIC,
				Columns.QLD,
				Columns.SA,
				Columns.WA,
				Columns.NT,
				Columns.TAS,
				Columns.JAN,
				Columns.FEB,
				Columns.MAR,
				Columns.APR,
				Columns.MAY,
				Columns.JUN,
				Columns.JUL,
				Columns.AUG,
				Columns.SEP,
				Columns.OCT,
				Columns.NOV,
				Columns.DEC,
				Columns.MATURE_IMAGES,
				Columns.FLOWERING_IMAGES,
				Columns.SEEDLING_IMAGES,
				Columns.SEED_IMAGES,
				
				String.format("CASE UPPER(SUBSTR(%s, 0, %d)) WHEN ? THEN 1 ELSE 0 END AS %s", 
						Columns.COMMON, queryText.trim().length() + 1, 
						Columns.STARTS_WITH_QUERY_TEXT),
			};
		} else {  // No special projection of starts_with_query_text column 
			wantColumns = new String[] {
				Columns.ID,
				Columns.COMMON,
				Columns.OTHER,
				Columns.FAMILY,
				Columns.SCIENTIFIC,
				Columns.DESCRIPTION,
				Columns.SMELL,
				Columns.NATIVE,
				Columns.ANNUAL,
				Columns.BIENNIAL,
				Columns.PERENNIAL,
				Columns.TYPE,
				Columns.NSW,
				Columns.VIC,
				Columns.QLD,
				Columns.SA,
				Columns.WA,
				Columns.NT,
				Columns.TAS,
				Columns.JAN,
				Columns.FEB,
				Columns.MAR,
				Columns.APR,
				Columns.MAY,
				Columns.JUN,
				Columns.JUL,
				Columns.AUG,
				Columns.SEP,
				Columns.OCT,
				Columns.NOV,
				Columns.DEC,
				
				// GROUP_CONCAT() gives a CSV string of all the images for a given weed.
				String.format("GROUP_CONCAT(DISTINCT(%s))", Columns.MATURE_IMAGES),
				String.format("GROUP_CONCAT(DISTINCT(%s))", Columns.FLOWERING_IMAGES),
				String.format("GROUP_CONCAT(DISTINCT(%s))", Columns.SEEDLING_IMAGES),
				String.format("GROUP_CONCAT(DISTINCT(%s))", Columns.SEED_IMAGES),
				
				Columns.MATURE_IMAGES,
				Columns.FLOWERING_IMAGES,
				Columns.SEEDLING_IMAGES,
				Columns.SEED_IMAGES,
			};
		}

		String having = null;
		
		String groupBy = Columns.ID;
		
		String orderBy = null;
		String limit = null;
		
		if (queryText != null) // String search, sort by match to start of query text before alphabetical listing
			orderBy = String.format("%s DESC, %s ASC, %s ASC", Columns.STARTS_WITH_QUERY_TEXT,
					Columns.COMMON, Columns.ID);
		else  // Ordinary query, alphabetical output
			orderBy = String.format("%s ASC, %s ASC", Columns.COMMON, Columns.ID);
		
		SQLiteQueryBuilder sqlqb = new SQLiteQueryBuilder();

		// Duplicate rows are collapsed by the _id grouping, so DISTINCT is not used.
		sqlqb.setDistinct(false);
		sqlqb.setTables("weeds_view");

		String extraWheresStr = getExtraWhereClause(nativeOnly, floweringOnly, distinctiveSmellOnly, ausState, cycle);
		if (extraWheresStr != null) { // We'll have something to append to the where clause
			Log.d(TAG, String.format("Appending extra where clauses: '%s'", extraWheresStr));
			// The builder combines this text with the caller's where clause using AND.
			sqlqb.appendWhere(extraWheresStr);
		}
			
		// The projection's placeholder comes before those of the where clause
		String[] selectionArgs = whereArgs;
		if (queryText != null)
			selectionArgs = ArrayUtils.addAll(new String[] {queryText.trim().toUpperCase()}, whereArgs);
			
		// Grouping by _id folds the joined view rows into one row per weed, which the GROUP_CONCAT
		// columns depend on.
		Cursor cursor = sqlqb.query(databaseConnection, wantColumns, where, selectionArgs, groupBy, having, orderBy, limit);

		return cursor;
	}	/* END getSQLQuery() */
	
	private static String getExtraWhereClause(boolean nativeOnly, boolean floweringOnly,
			boolean distinctiveSmellOnly, Set<AustralianState> ausState, Set<PlantCycle> cycle) {
		String extraWheresStr = null;
		List<String> extraWheres = new ArrayList<String>();
	
		if (nativeOnly)
			extraWheres.add("is_native != 0");

		// getFloweringOnlyWhere() returns non-null string if floweringOnly is true
		String floweringOnlyWhere = getFloweringOnlyWhere(floweringOnly);
		if (floweringOnlyWhere != null)
			extraWheres.add(floweringOnlyWhere);

		if (distinctiveSmellOnly)
			extraWheres.add("has_distinctive_smell != 0");

		// getStateWhere() will return a non-null string if ausState appears to be a valid parameter
		String stateWhere = getStateWhere(ausState);
		if (stateWhere != null)
			extraWheres.add(stateWhere);
		
		// getCycleWhere() will return a non-null string if cycle appears to be a valid parameter
		String cycleWhere = getCycleWhere(cycle);
		if (cycleWhere != null)
			extraWheres.add(cycleWhere);
		
		if (!extraWheres.isEmpty()) // We'll have something to append to the where clause
			extraWheresStr = StringUtils.join(extraWheres, " AND ");
		
		return extraWheresStr;
	}
	
	private static String getFloweringOnlyWhere(boolean floweringOnly) {
		String ret = null;
		
		// When floweringOnly is false this returns null and the caller adds no flowering
		// condition.
		if (floweringOnly) { // Return the appropriate phrase if it is "flowering only" mode
			// The month comes from the device clock in the default time zone, so the flowering
			// filter follows the current date on the device.
			int month = Calendar.getInstance().get(Calendar.MONTH); // Java months start at 0
			
			switch (month) {
				case Calendar.JANUARY:
					ret = "flowering_jan != 0";
					break;
				case Calendar.FEBRUARY:
					ret = "flowering_feb != 0";
					break;
				case Calendar.MARCH:
					ret = "flowering_mar != 0";
					break;
				case Calendar.APRIL:
					ret = "flowering_apr != 0";
					break;
				case Calendar.MAY:
					ret = "flowering_may != 0";
					break;
				case Calendar.JUNE:
					ret = "flowering_jun != 0";
					break;
				case Calendar.JULY:
					ret = "flowering_jul != 0";
					break;
				case Calendar.AUGUST:
					ret = "flowering_aug != 0";
					break;
				case Calendar.SEPTEMBER:
					ret = "flowering_sep != 0";
					break;
				case Calendar.OCTOBER:
					ret = "flowering_oct != 0";
					break;
				case Calendar.NOVEMBER:
					ret = "flowering_nov != 0";
					break;
				case Calendar.DECEMBER:
					ret = "flowering_dec != 0";
					break;
			}
		} // END if (flowering only mode)

		return ret;		
	}
	
	private static String getStateWhere(Set<AustralianState> ausState) {
		String ret = null;

		// A null or empty set adds no filter. A set holding every state also adds none, since that
		// would only restrict rows to those present in some state.
		if (ausState != null && ausState.size() > 0 && ausState.size() < AustralianState.values().length) {
			// Have to create an array of strings for StringUtils.join()
			String[] stateWheres = new String[ausState.size()];

			// Check which states have been selected and make corresponding strings
			// to be ORed together
			int i = 0;
			for (AustralianState s : ausState) {
				switch (s) {
					case NSW:
						// A weed counts as present in a state unless its distribution code is 'W'
						// or 'X'. The selected states are ORed, so a weed present in any one of
						// them passes.
						stateWheres[i] = "nsw_distrib NOT IN ('W', 'X')";
						break;
					case VIC:
						stateWheres[i] = "vic_distrib NOT IN ('W', 'X')";
						break;
					case QLD:
						stateWheres[i] = "qld_distrib NOT IN ('W', 'X')";
						break;
					case SA:
						stateWheres[i] = "sa_distrib NOT IN ('W', 'X')";
						break;
					case WA:
						stateWheres[i] = "wa_distrib NOT IN ('W', 'X')";
						break;
					case NT:
						stateWheres[i] = "nt_distrib NOT IN ('W', 'X')";
						break;
					case TAS:
						stateWheres[i] = "tas_distrib NOT IN ('W', 'X')";
						break;
					default:
						Log.wtf(TAG, String.format("Unrecognized state: '%s'", s.name()));
				}
				i++; // This is incremented per state, not per invalid state
			}

			// Make a string in the form "(stateWhere0 OR stateWhere1 OR stateWhere2)", perhaps
			ret = "(" + StringUtils.join(stateWheres, " OR ") + ")";
		} // END if (getStateWhere() has valid input)

		return ret;
	}

	private static String getCycleWhere(Set<PlantCycle> cycle) {
		String ret = null;
		
		// As with states, a null, empty or complete set of cycles adds no filter.
		if (cycle != null && cycle.size() > 0 && cycle.size() < PlantCycle.values().length) {
			// Want to create an array of strings, as per getStateWhere()
			String[] cycleWheres = new String[cycle.size()];
			
			// Check which cycles have been selected and make a corresponding string to be ORed together
			int i = 0;
			for (PlantCycle c : cycle) {
				switch (c) {
					case ANNUAL:
						cycleWheres[i] = "is_annual != 0";
						break;
					case BIENNIAL:
						cycleWheres[i] = "is_biennial != 0";
						break;
					case PERENNIAL:
						cycleWheres[i] = "is_perennial != 0";
						break;
					default:
						Log.wtf(TAG, String.format("Unrecognized cycle: '%s'", c.name()));
				}
				i++;
			}
			
			ret = "(" + StringUtils.join(cycleWheres, " OR ") + ")";
		} // END if (getCycleWhere() has valid input
		
		return ret;
	}
	
	public static Cursor getSearchSuggestions(SQLiteDatabase databaseConnection, String query) {		
		// Essentially this is building an "SELECT _id, common_name AS suggest_intent_data, common_name AS suggest_text_1" query.
		Log.i(TAG, String.format("getSearchSuggestions(): '%s'", query));
		
		// A blank query is rejected here, before any SQL is built.
		Validate.notBlank(query);
		
		String[] wantColumns = {
				Columns.ID,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				String.format("CASE UPPER(SUBSTR(%s, 0, %d)) WHEN ? THEN 1 ELSE 0 END AS %s", 
						Columns.COMMON, query.trim().length() + 1, 
						Columns.STARTS_WITH_QUERY_TEXT)};
		String where = "type = ? AND weeds_text MATCH ?";
		// The first argument binds to the "?" in the starts_with_query_text projection, which
		// comes before the two where placeholders in the built SQL. The "*" suffix makes the
		// full-text MATCH a prefix search.
		String[] whereArgs = {query.trim().toUpperCase(), WeedsCommon.WEED_TYPE, query + "*"};
		String having = null;
		
		String groupBy = Columns.ID;
		
		String orderBy = String.format("%s DESC, %s ASC, %s ASC", Columns.STARTS_WITH_QUERY_TEXT,
				SearchManager.SUGGEST_COLUMN_TEXT_1, Columns.ID);
		String limit = null;		

		SQLiteQueryBuilder sqlqb = new SQLiteQueryBuilder();
		sqlqb.setDistinct(false);
		sqlqb.setTables("weeds_view");
		
		// The projection map turns the suggestion column names into aliases of common_name, as the
		// search suggestion columns require.
		final HashMap<String, String> projectionMap = new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			{
				put(Columns.ID, Columns.ID);
				put(SearchManager.SUGGEST_COLUMN_INTENT_DATA, "common_name AS suggest_intent_data");
				put(SearchManager.SUGGEST_COLUMN_TEXT_1, "common_name AS suggest_text_1");
			}
		};
		sqlqb.setProjectionMap(projectionMap);
		
		Cursor cursor = sqlqb.query(databaseConnection, wantColumns, where, whereArgs, groupBy, having, orderBy, limit);
		Log.i(TAG, sqlqb.buildQuery(wantColumns, where, whereArgs, groupBy, having, orderBy, limit));
		return cursor;
	}	/* END getSearchSuggestions() */
	
	// query is matched as a prefix against the full-text weeds_text table.
	public static Cursor getWeedsBySearch(SQLiteDatabase databaseConnection, String query, 
			boolean floweringOnly, boolean nativeOnly, boolean distinctiveSmellOnly, 
			Set<AustralianState> ausState, Set<PlantCycle> cycle) {
		Log.i(TAG, String.format("getWeedsBySearch(): '%s'", query));
		
		// Only null is rejected here. An empty string still becomes the MATCH pattern "*".
		Validate.notNull(query);
		
		String where = "type = ? AND weeds_text MATCH ?";
		String[] whereArgs = {WeedsCommon.WEED_TYPE, query + "*"};

		Cursor c = getSQLQuery(databaseConnection, where, whereArgs, floweringOnly, nativeOnly, 
				distinctiveSmellOnly, ausState, cycle, query);
		
		return c;
	} /* END getWeedsBySearch() */

	public static Cursor getWeedsByType(SQLiteDatabase databaseConnection, WeedType weedType, 
			boolean floweringOnly, boolean nativeOnly, boolean distinctiveSmellOnly, 
			Set<AustralianState> ausState, Set<PlantCycle> cycle) {
		Log.i(TAG, String.format("getWeedsByType(): '%s'", weedType));
		
		Validate.notNull(weedType);
		
		// plant_type holds the enum's database code as a number, bound here as a string.
		int weedTypeInt = weedType.getDatabaseCode();
	
		String where = "plant_type = ?";
		String[] whereArgs = {String.valueOf(weedTypeInt)};

		Cursor c = getSQLQuery(databaseConnection, where, whereArgs, floweringOnly, nativeOnly, 
				distinctiveSmellOnly, ausState, cycle, null);

		return c;
	}	/* END getWeedsByType() */
	
	public static List<WeedHelpPage> getHelpPages(SQLiteDatabase db) {
		Log.i(TAG, String.format("getHelpPages()"));

		List<WeedHelpPage> helpPages = new ArrayList<WeedHelpPage>();

		// Help pages are the rows typed 'Weed section', joined to their text by _id.
		String query = "SELECT weeds._id, weeds_text.common_name, weeds_text.description FROM "
				+"weeds_text, weeds WHERE weeds.type='Weed section' AND weeds._id = weeds_text._id;";

		Cursor cursor=db.rawQuery(query, null);

		int idIdx = cursor.getColumnIndex("weeds._id");
		int titleIdx = cursor.getColumnIndex("weeds_text.common_name");
		int bodyIdx = cursor.getColumnIndex("weeds_text.description");
				
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			WeedHelpPage h = new WeedHelpPage(cursor.getInt(idIdx), cursor.getString(titleIdx), cursor.getString(bodyIdx));
			helpPages.add(h);
			cursor.moveToNext();
		}
		// The cursor is closed here because the rows are copied into objects. Cursors returned by
		// the query methods above are left open for the caller to close.
		cursor.close();

		return helpPages;
	}	/* END getHelpPages() */
	
	public static WeedHelpPage getTermsAndConditions(SQLiteDatabase db) {
		Log.i(TAG, String.format("getTermsAndConditions()"));

		WeedHelpPage termsAndConditionsPage = null;

		String query = "SELECT weeds._id AS _id, weeds_text.common_name AS common_name, "
				+ "weeds_text.description AS description FROM "
				+ "weeds_text, weeds WHERE weeds.type='Weed section' AND weeds._id = weeds_text._id "
				+ "AND weeds_text.common_name ='Terms of Use';";

		Cursor cursor=db.rawQuery(query, null);

		int idIdx = cursor.getColumnIndex(Columns.ID);
		int titleIdx = cursor.getColumnIndex(Columns.COMMON);
		int bodyIdx = cursor.getColumnIndex(Columns.DESCRIPTION);

		cursor.moveToFirst();

		// If several rows match, the last one is kept. If none match, null is returned.
		while (!cursor.isAfterLast()) {
			termsAndConditionsPage = new WeedHelpPage(cursor.getInt(idIdx), cursor.getString(titleIdx), cursor.getString(bodyIdx));
			cursor.moveToNext();
		}
		cursor.close();

		return termsAndConditionsPage;
	}

} // END class WeedsQueries
