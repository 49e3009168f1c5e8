/*
 * Parses a guide update XML document into items to store and IDs to delete. parse builds a DOM
 * from the stream, disabling external entities where the parser allows it. readFeed then checks
 * that the root is items and splits the root's direct children. Each item child goes to the
 * subclass's readItem, and each item inside a deletions child gives a numeric ID. Element names
 * match case-insensitively.
 */
package au.com.belretec.alib.synchronize;

import android.util.Log;

import au.com.belretec.alib.xml.XMLParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class UteGuideXMLParser {
	
	private static final String TAG = UteGuideXMLParser.class.getSimpleName();
	
	/**
	 * Any setup, SAX or I/O failure becomes an XMLParsingException; the caller keeps ownership of
	 * the stream and closes it.
	 */
	public ParsedUteGuideXML parse(InputStream xmlSource) throws XMLParsingException {
		Validate.notNull(xmlSource);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Refuse external entities where the parser supports it
		disableFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities");
		disableFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities");
		DocumentBuilder builder;
		
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new XMLParsingException(e);
		}
		
		Document doc;
		try {
			// A null system ID leaves relative references with no base to resolve against.
			doc = builder.parse(xmlSource, null);
		} catch (SAXException e) {
			throw new XMLParsingException(e);
		} catch (IOException e) {
			throw new XMLParsingException(e);
		}
		
		return readFeed(doc);
	}
	
	/**
	 * A parser that rejects the feature only logs a warning, and parsing continues with that
	 * feature at its default.
	 */
	private static void disableFeatureIfSupported(DocumentBuilderFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			Log.w(TAG, String.format("XML feature not supported: '%s'", feature));
		}
	}
	
	/**
	 * Looks only at the given list, not at descendants; text and comment nodes drop out because
	 * names such as #text never match.
	 */
	private List<Node> filterByNodeName(NodeList nodeList, String wantName) {
		List<Node> nodes = new ArrayList<Node>();
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			
			if (node != null && node.getNodeName() != null && node.getNodeName().equalsIgnoreCase(wantName)) {
				nodes.add(node);
			}
		}

		return nodes;
	}
	
	
	private ParsedUteGuideXML readFeed(Document doc) throws XMLParsingException {
		
		Node root = doc.getDocumentElement();
		
		if (root == null)
			throw new XMLParsingException("Could not find XML root node!");
		
		// The name check ignores case, so ITEMS or Items are accepted too.
		if (root.getNodeName() == null || !root.getNodeName().equalsIgnoreCase("items"))
			throw new XMLParsingException(String.format("Unexpected XML root node! Node name was '%s'", root.getNodeName()));
		
		NodeList children = root.getChildNodes();
		
		// Only direct children of the root are read; item elements nested deeper, other than
		// inside deletions, are ignored.
		List<Node> updateItemNodes = filterByNodeName(children, "item");
		List<ParsedUteGuideItem> items = new ArrayList<ParsedUteGuideItem>(updateItemNodes.size());
		
		for (Node updateItemNode : updateItemNodes) {
			ParsedUteGuideItem item = readItem(updateItemNode);
			
			// A null from readItem skips that element without failing the whole feed.
			if (item != null)
				items.add(item);
		}

		List<Long> deletions = new ArrayList<Long>();

		// Several deletions elements are allowed; their IDs are merged in document order and
		// duplicates are kept.
		List<Node> deletionNodes = filterByNodeName(children, "deletions");
		
		for (Node deletionNode : deletionNodes) {
			NodeList deletionItems = deletionNode.getChildNodes();
			
			for (Node deleteItem : filterByNodeName(deletionItems, "item")) {
				String deleteIDstr = null;
				
				NamedNodeMap attrs = null;
				if (deleteItem != null)
					attrs = deleteItem.getAttributes();
				
				Node idNode = null;
				if (attrs != null)
					idNode = attrs.getNamedItem("id");
				
				if (idNode != null)
					deleteIDstr = idNode.getTextContent();
				
				// For example, id="42" adds 42, a blank or missing id is skipped silently, and
				// id="x" is logged and skipped.
				if (StringUtils.isBlank(deleteIDstr))
					continue;
				
				try {
					deletions.add(Long.parseLong(deleteIDstr));
				} catch (NumberFormatException e) {
					Log.w(TAG, String.format("Couldn't parse ID for item flagged for deletion; ID was: '%s'", deleteIDstr), e);
				}

			}
		}
		
		return new ParsedUteGuideXML(items, deletions);
	}
	
	/**
	 * Called once per item child of the root; throwing aborts the whole parse, while returning
	 * null skips only that element.
	 */
	protected abstract ParsedUteGuideItem readItem(Node updateItem) throws XMLParsingException;
	
}
