/*
 * Holds one parsed guide item, either a weed or a help entry, as it passes from WeedsXMLParser to
 * WeedsDatabaseUpdater. The parser fills it in one constructor call, and the updater reads the
 * public final fields to build rows for the weeds, weeds_text and weeds_images tables. For help
 * items the parser fills only id, type, title and body and leaves the rest null or false, so the
 * updater's help path reads only those fields.
 */
package au.com.belretec.aweeds.synchronize;

import au.com.belretec.alib.synchronize.ParsedUteGuideItem;
import au.com.belretec.alib.xml.WebImage;
import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.Distribution;
import au.com.belretec.aweeds.enums.PlantCycle;
import au.com.belretec.aweeds.enums.WeedType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class WeedXml extends ParsedUteGuideItem {

	public final long id;
	public final String item_type;
	public final String commonName;
	public final String otherName;
	public final String familyName;
	public final String scientificName;
	public final String description;
	public final boolean hasDistinctiveSmell;
	public final boolean isNative;
	/**
	 * A weed can have more than one cycle; the updater stores each one as its own annual, biennial
	 * or perennial flag.
	 */
	public final Set<PlantCycle> year;
	public final WeedType weedType;
	/**
	 * The parser always puts all seven states, using UNKNOWN where none is given, because the
	 * updater looks up each state's code.
	 */
	public final Map<AustralianState, Distribution> states;
	/**
	 * Flowering months are Calendar constants, so they count from zero: January is 0 and December
	 * is 11.
	 */
	public final Set<Integer> months;
	public final List<WebImage> seedImages;
	public final List<WebImage> seedlingImages;
	public final List<WebImage> matureImages;
	public final List<WebImage> floweringImages;
	
	public WeedXml(long id, String item_type, String common, String other, String family, String scientific, String description,
			boolean has_distinctive_smell, boolean is_native, 
			Set<PlantCycle> year, WeedType type, 
			Map<AustralianState, Distribution> states, Set<Integer> floweringMonths, 
			List<WebImage> seedImages, List<WebImage> seedlingImages, List<WebImage> matureImages, List<WebImage> floweringImages) {
		
		// The collections are stored as the references passed in.
		this.id = id;
		this.item_type = item_type;
		this.commonName = common;
		this.otherName = other;
		this.familyName = family;
		this.scientificName = scientific;
		this.description = description;
		this.hasDistinctiveSmell = has_distinctive_smell;
		this.isNative = is_native;
		this.year = year;
		this.weedType = type;
		this.states = states;
		this.months = floweringMonths;
		this.seedImages = seedImages;
		this.seedlingImages = seedlingImages;
		this.matureImages = matureImages;
		this.floweringImages = floweringImages;
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("id", id)
			.append("commonName", commonName)
			.toString();
	}
}
