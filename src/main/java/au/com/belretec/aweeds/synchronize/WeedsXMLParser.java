/*
 * Turns each item element of the guide XML into a WeedXml, using its type attribute to choose
 * between a full weed record and a help entry. readItem dispatches on the type. getWeedItemType
 * reads the id, type and title attributes, then looks up named child elements in a map and hands
 * each one to a small converter that maps fixed phrases to enum values or Calendar months.
 * Unrecognised phrases are logged and dropped, so a bad value becomes an empty set, a null type or
 * UNKNOWN rather than failing the item. Items whose type matches neither kind return null.
 */
package au.com.belretec.aweeds.synchronize;

import android.util.Log;

import au.com.belretec.alib.helpers.XmlHelper;
import au.com.belretec.alib.synchronize.ParsedUteGuideItem;
import au.com.belretec.alib.synchronize.UteGuideXMLParser;
import au.com.belretec.alib.xml.WebImage;
import au.com.belretec.alib.xml.XMLParsingException;
import au.com.belretec.aweeds.WeedsCommon;
import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.Distribution;
import au.com.belretec.aweeds.enums.PlantCycle;
import au.com.belretec.aweeds.enums.WeedType;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WeedsXMLParser extends UteGuideXMLParser {
	private static final String TAG = "WeedsXMLParser";

	@Override
	protected ParsedUteGuideItem readItem(Node n) throws XMLParsingException {
		NamedNodeMap attrs = n.getAttributes();
		// determine whether this represents the weed type or the weed help type
		String type = XmlHelper.getText(attrs.getNamedItem("type"));
		// w stays null when the type is neither weed nor help, so such items come back as null.
		WeedXml w = null;
		if (type.equals(WeedsCommon.WEED_TYPE)) {
			w = this.getWeedItemType(n);
		} else if (type.equals(WeedsCommon.HELP_TYPE)) {
			w = this.getWeedHelpType(n);
		}
		
		return w;
	}
	
	/**
	 * Builds a help entry from the id, type and title attributes and the body child, passing null
	 * or false for every weed-only field. When reading the updated attribute gives any non-null
	 * text, it returns null instead of building an entry.
	 */
	private WeedXml getWeedHelpType(Node n) throws XMLParsingException {
		WeedXml xml = null;
		NamedNodeMap attrs = n.getAttributes();
		String updated = XmlHelper.getText(attrs.getNamedItem("updated"));
		if (updated != null) {
			// items carrying an "updated" attribute are skipped
			xml = null;
		} else {
			long id = XmlHelper.getInteger(attrs.getNamedItem("id"));
			String item_type = XmlHelper.getText(attrs.getNamedItem("type"));
			String commonName = XmlHelper.getText(attrs.getNamedItem("title"));
			Map<String, Node> children = XmlHelper.getChildren(n);
			String description = XmlHelper.getText(children.get("body"));
			
			xml = new WeedXml(id, item_type, commonName, null, null, null,
				description,
				false, false, 
				null, null, 
				null, null, null, 
				null, null, null);
		}
			
		return xml;		
	}
	
	/**
	 * Gathers every field of a weed record. The common name comes from the title attribute, while
	 * the other names, flags, images, cycles, months and distributions come from child elements.
	 */
	private WeedXml getWeedItemType(Node n) throws XMLParsingException {
		// attributes of the item element
		NamedNodeMap attrs = n.getAttributes();
		long id = XmlHelper.getInteger(attrs.getNamedItem("id"));
		String item_type = XmlHelper.getText(attrs.getNamedItem("type"));		
		
		// store and search the items in a map
		Map<String, Node> children = XmlHelper.getChildren(n);
		WeedType type = this.getWeedType(children.get("weedTypes"));
		boolean hasDistinctiveSmell = XmlHelper.getBoolean(children.get("hasDistinctiveSmell"), false);
		boolean isNative = XmlHelper.getBoolean(children.get("isNative"), false);
						
		// names
		String commonName = XmlHelper.getText(attrs.getNamedItem("title"));
		String otherName = XmlHelper.getText(children.get("otherName"));
		String scientificName = XmlHelper.getText(children.get("scientificName"));
		String familyName = XmlHelper.getText(children.get("familyName"));
		String description = XmlHelper.getText(children.get("body"));

		// images
		List<WebImage> floweringImages = XmlHelper.getImages(children.get("floweringImages"));
		// Each growth stage keeps its own list because the updater maps each list to the weed
		// under a different age code.
		List<WebImage> matureImages = XmlHelper.getImages(children.get("matureImages"));
		List<WebImage> seedlingImages = XmlHelper.getImages(children.get("seedlingImages"));
		List<WebImage> seedImages = XmlHelper.getImages(children.get("seedImages"));
		
		// growth cycles
		Set<PlantCycle> year = this.getWeedCycles(children.get("weedGrowthCycles"));
		
		// flowering months
		Set<Integer> floweringMonths = this.getFloweringMonths(children.get("floweringMonths"));
		
		// find out the distribution state by state
		Map<AustralianState, Distribution> states = new EnumMap<AustralianState, Distribution>(AustralianState.class);
		// All seven states are always put, so the map never lacks a key. Missing or unreadable
		// entries come back from getDistribution as UNKNOWN, and the updater relies on this when
		// it reads each state's code.
		states.put(AustralianState.VIC, this.getDistribution(children, "distributionVIC", id));
		states.put(AustralianState.NSW, this.getDistribution(children, "distributionNSW", id));
		states.put(AustralianState.SA, this.getDistribution(children, "distributionSA", id));
		states.put(AustralianState.QLD, this.getDistribution(children, "distributionQLD", id));
		states.put(AustralianState.TAS, this.getDistribution(children, "distributionTAS", id));
		states.put(AustralianState.WA, this.getDistribution(children, "distributionWA", id));
		states.put(AustralianState.NT, this.getDistribution(children, "distributionNT", id));
		
		// Arguments follow the constructor's order, where familyName comes before scientificName
		// and the seed images come before the seedling, mature and flowering lists.
		WeedXml xml = new WeedXml(id, item_type, commonName, otherName, familyName, scientificName,
			description,
			hasDistinctiveSmell, isNative,
			year, type, 
			states, floweringMonths, 
			seedImages, seedlingImages, matureImages, floweringImages);

		return xml;		
	}
	
	/**
	 * Maps one distribution child to a Distribution by exact phrase after trimming and
	 * lowercasing; id and key are used only in the log message. For example, "  Rare or Uncommon "
	 * becomes "rare or uncommon" and yields RARE.
	 */
	private Distribution getDistribution(Map<String, Node> children, String key, long id) {
		Distribution d = Distribution.UNKNOWN;
		Node n = children.get(key);
		if (n != null) {
			// [e.g. "widespread and common"] normalise before comparing
			String val = n.getTextContent();
			// Null text becomes empty so the comparisons below cannot throw; it then matches no
			// phrase, gets logged and leaves the result UNKNOWN.
			if (val != null) {
				val = val.trim().toLowerCase();	
			} else {
				val = "";
			}
			
			if (val.equals("widespread and common")) {
				d = Distribution.WIDESPREAD_COMMON;
			} else if (val.equals("limited distribution but locally common")) {
				d = Distribution.LIMITED;
			} else if (val.equals("not known to occur")) {
				d = Distribution.NONE;
			} else if (val.equals("rare or uncommon")) {
				d = Distribution.RARE;
			} else if (val.equals("widespread not frequently found")) {
				d = Distribution.WIDESPREAD_NOT_FREQUENT;
			} else if (val.equals("unknown")) {
				// An explicit "unknown" gives the same result as the default, but without logging
				// a warning.
				d = Distribution.UNKNOWN;
			} else {
				Log.w(TAG, String.format("Couldn't parse distribution value: '%s'", val));
			}
		} else {
			// no distribution value found in the XML, so it stays UNKNOWN
			Log.w(TAG, String.format("No distribution found! (weed: '%d', key: '%s')", id, key));
		}
		return d;
	}
	
	/**
	 * Collects every recognised cycle from the filtered value children, matched case-insensitively
	 * after trimming. Duplicates collapse in the EnumSet, and an unmatched entry is logged and
	 * skipped, so the result can be empty.
	 */
	private Set<PlantCycle> getWeedCycles(Node n) {
		Set<PlantCycle> plantCycles = EnumSet.noneOf(PlantCycle.class);
		List<Node> wcnodes = XmlHelper.getFilteredChildren(n, "value", "type", "taxonomy");
		for (Node wcnode : wcnodes) {
			String cyclestr = wcnode.getTextContent().trim();
			if ("biennial".equalsIgnoreCase(cyclestr)) {
				plantCycles.add(PlantCycle.BIENNIAL);
			} else if ("annual".equalsIgnoreCase(cyclestr)) {
				plantCycles.add(PlantCycle.ANNUAL);
			} else if ("perennial".equalsIgnoreCase(cyclestr)) {
				plantCycles.add(PlantCycle.PERENNIAL);
			} else {
				Log.w(TAG, String.format("Unrecognized cycle: '%s'", cyclestr));
			}
		}
		return plantCycles;
	}
	
	/**
	 * Only the first filtered child counts, and any later ones are ignored. It returns null when
	 * there are no children or when the first one is not one of the eight known phrases.
	 */
	private WeedType getWeedType(Node n) {
		WeedType type = null;
		List<Node> wtnodes = XmlHelper.getFilteredChildren(n, "value", "type", "taxonomy");
		if (!wtnodes.isEmpty()) {
			// only the first weed type is used
			String typestr = wtnodes.get(0).getTextContent().trim();
			if ("carrot like".equalsIgnoreCase(typestr)) {
				type = WeedType.CARROT_LIKE;
			} else if ("grass".equalsIgnoreCase(typestr)) {
				type = WeedType.GRASS;
			} else if ("grass like".equalsIgnoreCase(typestr)) {
				type = WeedType.GRASS_LIKE;
			} else if ("leaves in a whorl".equalsIgnoreCase(typestr)) {
				type = WeedType.LEAVES_IN_A_WHORL;
			} else if ("multiple leaflets".equalsIgnoreCase(typestr)) {
				type = WeedType.MULTIPLE_LEAFLETS;
			} else if ("parasite".equalsIgnoreCase(typestr)) {
				type = WeedType.PARASITE;
			} else if ("prostrate or erect".equalsIgnoreCase(typestr)) {
				type = WeedType.PROSTATE_OR_ERECT;
			} else if ("rosettes".equalsIgnoreCase(typestr)) {
				type = WeedType.ROSETTES;
			} else {
				Log.w(TAG, String.format("Unrecognized type: '%s'", typestr));
			}
		}
		return type;
	}
	
	/**
	 * Converts month names into Calendar month constants, matching them case-insensitively after
	 * trimming; for example, "March" becomes Calendar.MARCH, which is 2. The updater later checks
	 * each constant to set its twelve month flags. Unknown names are logged and skipped, and
	 * repeated months collapse in the set.
	 */
	private Set<Integer> getFloweringMonths(Node n) {
		Set<Integer> months = new HashSet<Integer>(12);
		List<Node> mnodes = XmlHelper.getFilteredChildren(n, "value");
		for (Node mnode : mnodes) {
			String monthstr = mnode.getTextContent().trim();
			if ("january".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.JANUARY);
			} else if ("february".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.FEBRUARY);
			} else if ("march".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.MARCH);
			} else if ("april".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.APRIL);
			} else if ("may".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.MAY);
			} else if ("june".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.JUNE);
			} else if ("july".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.JULY);
			} else if ("august".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.AUGUST);
			} else if ("september".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.SEPTEMBER);
			} else if ("october".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.OCTOBER);
			} else if ("november".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.NOVEMBER);
			} else if ("december".equalsIgnoreCase(monthstr)) {
				months.add(Calendar.DECEMBER);
			} else {
				Log.w(TAG, String.format("Unrecognized month: '%s'", monthstr));
			}
			
		}
		return months;
	}

}
