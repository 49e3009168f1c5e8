package au.com.belretec.alib.synchronize;

import java.util.List;

/**
 * The result of parsing the UTE Guide XML.
 */
public class ParsedUteGuideXML {
	/** the items that should be inserted or updated */
	public final List<ParsedUteGuideItem> items;
	
	/** the items that should be deleted from the database */
	public final List<Long> deletions;
	
	/**
	 * @param items
	 * @param deletions
	 */
	public ParsedUteGuideXML(List<ParsedUteGuideItem> items, List<Long> deletions) {
		// The lists are stored as given, without copying or null checks.
		super();
		this.items = items;
		this.deletions = deletions;
	}
}
