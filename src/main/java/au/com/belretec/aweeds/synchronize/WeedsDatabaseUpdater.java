package au.com.belretec.aweeds.synchronize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import au.com.belretec.alib.helpers.LibraryCommon;
import au.com.belretec.alib.synchronize.DatabaseUpdater;
import au.com.belretec.alib.synchronize.exceptions.SynchronizationException;
import au.com.belretec.alib.xml.WebImage;
import au.com.belretec.aweeds.Columns;
import au.com.belretec.aweeds.WeedsCommon;
import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.PlantCycle;
import au.com.belretec.aweeds.enums.WeedAge;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Uses the parsed output to commit app-readable information to the database
 * 
 */
public class WeedsDatabaseUpdater extends DatabaseUpdater<WeedXml> {

	/**
	 * Items whose type is neither "Weed" nor "Weed section" are silently ignored. A null item_type
	 * throws here.
	 */
	@Override
	public void storeItem(SQLiteDatabase db, WeedXml parsed) throws SynchronizationException {
		// The current item content is either for a weed or a "help" item
		if (parsed.item_type.equals(WeedsCommon.WEED_TYPE)) {
			this.storeWeedItem(db, parsed);
		} else if (parsed.item_type.equals(WeedsCommon.HELP_TYPE)) {
			this.storeHelpItem(db, parsed);
		}
	}
	
	/**
	 * Stores a help item (weed section)
	 * @throws SynchronizationException 
	 */
	public void storeHelpItem(SQLiteDatabase db, WeedXml parsed) throws SynchronizationException {
		
		// Store the "help" item text content
		ContentValues weedsTextRow = this.makeWeedTextContent(parsed);
		// The old text row is deleted before inserting, because insertOrThrow fails on an existing
		// _id.
		db.execSQL(String.format("DELETE FROM weeds_text WHERE _id = %d", parsed.id));
		db.insertOrThrow("weeds_text", null, weedsTextRow);
		
		// Store the content identifying this entry as a "help" item
		// i.e. a weed section
		ContentValues weedsRow = this.makeHelpWeedContent(parsed);
		// CONFLICT_REPLACE overwrites any earlier row with this _id, including one left by a full
		// weed that has since become a help item.
		db.insertWithOnConflict("weeds", null, weedsRow,  SQLiteDatabase.CONFLICT_REPLACE);
		// A help item has no images, so the mappings of such an earlier weed go; its images are
		// then orphans.
		db.delete("weeds_images", 
				String.format("%s = ?", Columns.WEED_ID),
				new String[] { String.valueOf(parsed.id) });
		
	}

	/**
	 * Stores a weed "item" in the database
	 * @throws SynchronizationException 
	 */
	public void storeWeedItem(SQLiteDatabase db, WeedXml parsed) throws SynchronizationException {
		
		// Store the weeds text content.
		ContentValues weedsTextRow = this.makeWeedTextContent(parsed);
		// The old text row is deleted first so that insertOrThrow does not fail on a re-synced
		// weed.
		db.execSQL(String.format("DELETE FROM weeds_text WHERE _id = %d", parsed.id));
		db.insertOrThrow("weeds_text", null, weedsTextRow);
		
		// Insert the main part of the weed
		ContentValues weedsRow = this.makeWeedContent(parsed);
		// TODO: figure out how much of the partial writes we want to roll back
		db.insertWithOnConflict("weeds", null, weedsRow, SQLiteDatabase.CONFLICT_REPLACE);
		
		// Delete the existing images mapping for this weed
		db.delete("weeds_images", 
				String.format("%s = ?", Columns.WEED_ID),
				new String[] { String.valueOf(parsed.id) });
		// NB potentially orphaned images are handled further below

		this.insertImagesAndMappings(db, parsed.matureImages, WeedAge.MATURE, parsed.id);
		// All four lists must be non-null, and every weed parsed by getWeedItemType has them set.
		// Calling this for a help item, whose lists are null, would throw.
		this.insertImagesAndMappings(db, parsed.seedImages, WeedAge.SEED, parsed.id);
		this.insertImagesAndMappings(db, parsed.seedlingImages, WeedAge.SEEDLING, parsed.id);
		this.insertImagesAndMappings(db, parsed.floweringImages, WeedAge.FLOWERING, parsed.id);

		// This runs after the new mappings are in place. Images the weed still uses are therefore
		// kept, and only images no longer referenced by any weed are removed.
		this.deleteOrphanedImages(db);
	}
	
	/**
	 * All images are inserted before any mapping is made, so no mapping row ever refers to an
	 * image that is not yet present.
	 */
	private void insertImagesAndMappings(SQLiteDatabase db, List<WebImage> images, WeedAge age, long weedId) throws SynchronizationException {
		// Insert all of the images before trying to map them
		// That way, if more than one weed refers to the same images
		// the mapping won't break (referencing a non-existent row)
		// TODO: first check that the particular image exists before loading it again
		// TODO: allow any failures to bomb out the whole transaction
		for (WebImage img : images) {
			LibraryCommon.insertImage(db, img);
		}
		
		// Now that we're sure all the images are in the table, map our weed to them
		for (WebImage img : images) {
			this.insertWeedImageMapping(db, weedId, age, img);
		}
	}
	
	private void insertWeedImageMapping(SQLiteDatabase db, long weedId, WeedAge age, WebImage img) {
		// The id must not be negative.
		Validate.isTrue(weedId > -1);
		
		ContentValues cv = new ContentValues();
		cv.put(Columns.WEED_ID, weedId);
		cv.put(Columns.WEED_AGE, age.getFileCode());
		// The image is linked by its guid string, the same value deleteOrphanedImages compares
		// with images.guid.
		cv.put(Columns.IMAGE_GUID, img.guid.toString());
		
		db.insertOrThrow("weeds_images", null, cv);
	}

	private ContentValues makeWeedTextContent(WeedXml w) {
		// build the weeds_text row
		ContentValues args = new ContentValues();
		args.put(Columns.ID, w.id);
		args.put(Columns.COMMON, w.commonName);
		args.put(Columns.OTHER, w.otherName);
		args.put(Columns.FAMILY, w.familyName);
		args.put(Columns.SCIENTIFIC, w.scientificName);
		args.put(Columns.DESCRIPTION, w.description);
		return args;				
	}
	
	private ContentValues makeHelpWeedContent(WeedXml w) {
		ContentValues args = new ContentValues();
		args.put(Columns.ID, w.id);
		args.put(Columns.ITEM_TYPE, w.item_type);
		return args;		
	}
	
	/**
	 * This needs year, weedType, states and months to be non-null. In every state map built by the
	 * parser, each state has an entry.
	 */
	private ContentValues makeWeedContent(WeedXml w) {
		// build args
		ContentValues args = new ContentValues();
		// various identifiers
		args.put(Columns.ID, w.id);
		// ContentValues stores booleans, and SQLite keeps them as 0 or 1.
		args.put(Columns.SMELL, w.hasDistinctiveSmell);
		args.put(Columns.ITEM_TYPE, w.item_type);
		
		// native "status"
		args.put(Columns.NATIVE, w.isNative);
		
		// plant cycle -- can possibly have more than one entry
		args.put(Columns.ANNUAL, w.year.contains(PlantCycle.ANNUAL));
		args.put(Columns.BIENNIAL, w.year.contains(PlantCycle.BIENNIAL));
		args.put(Columns.PERENNIAL, w.year.contains(PlantCycle.PERENNIAL));
		
		// place in the plant world
		args.put(Columns.TYPE, w.weedType.getDatabaseCode());
		
		// The distribution code is stored as its string form, for example a code of 3 becomes "3".
		args.put(Columns.NSW, String.valueOf(w.states.get(AustralianState.NSW).getCode()));
		args.put(Columns.VIC, String.valueOf(w.states.get(AustralianState.VIC).getCode()));
		args.put(Columns.QLD, String.valueOf(w.states.get(AustralianState.QLD).getCode()));
		args.put(Columns.SA, String.valueOf(w.states.get(AustralianState.SA).getCode()));
		args.put(Columns.WA, String.valueOf(w.states.get(AustralianState.WA).getCode()));
		args.put(Columns.NT, String.valueOf(w.states.get(AustralianState.NT).getCode()));
		args.put(Columns.TAS, String.valueOf(w.states.get(AustralianState.TAS).getCode()));
		
		// flowering
		args.put(Columns.JAN, w.months.contains(Calendar.JANUARY));
		args.put(Columns.FEB, w.months.contains(Calendar.FEBRUARY));
		args.put(Columns.MAR, w.months.contains(Calendar.MARCH));
		args.put(Columns.APR, w.months.contains(Calendar.APRIL));
		args.put(Columns.MAY, w.months.contains(Calendar.MAY));
		args.put(Columns.JUN, w.months.contains(Calendar.JUNE));
		args.put(Columns.JUL, w.months.contains(Calendar.JULY));
		args.put(Columns.AUG, w.months.contains(Calendar.AUGUST));
		args.put(Columns.SEP, w.months.contains(Calendar.SEPTEMBER));
		args.put(Columns.OCT, w.months.contains(Calendar.OCTOBER));
		args.put(Columns.NOV, w.months.contains(Calendar.NOVEMBER));
		args.put(Columns.DEC, w.months.contains(Calendar.DECEMBER));

		return args;
		
	}

	@Override
	public void deleteItem(SQLiteDatabase db, long toDelete)
			throws SynchronizationException {
		
		// The rows are removed in this order: text, then image mappings, then the weed row, then
		// orphaned images. Orphans can only be found once the mappings are gone.
		db.execSQL(String.format("DELETE FROM weeds_text WHERE _id = %d", toDelete));
		
		// remove the mappings for any images
		db.delete("weeds_images", 
				"weed_id = ?", 
				new String[] { String.valueOf(toDelete) });
		
		// perform the deletion of the guide item
		db.delete("weeds", "_id = ?", new String[] { String.valueOf(toDelete) });
		
		this.deleteOrphanedImages(db);
	}

	@Override
	public void deleteOrphanedImages(SQLiteDatabase db)
			throws SynchronizationException {
		// Any image not mapped to a weed is removed, whichever weed it once belonged to.
		db.execSQL("DELETE FROM images WHERE guid NOT IN (SELECT image_guid FROM weeds_images)");
		
	}
	
}
