package au.com.belretec.alib.helpers;

import au.com.belretec.alib.xml.WebImage;
import au.com.belretec.alib.xml.XMLParsingException;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.Validate;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper methods dealing with retrieval and parsing of XML data.
 */
public class XmlHelper {
	
	/**
	 * Children sharing a node name overwrite each other; only the last one is kept.
	 * 
	 * @param   node the parent node whose children we shall map in a mapping
	 * @return  a mapping between different children by their node names
	 */
	public static Map<String, Node> getChildren(Node node) {
		// A node with no children yields an empty map; text and whitespace nodes are keyed by
		// their DOM names such as "#text", so they are mapped too.
		Map<String, Node> ret;
		{
			NodeList children = node.getChildNodes();
			
			// persist the children info
			ret = new HashMap<String, Node>(children.getLength());
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				ret.put(child.getNodeName(), child);
			}
		}
		return ret;
	}
	
	/**
	 * @param node     the XML node which contains the children to search for
	 * @param nodeName the name of the child to filter based on
	 * @return a list of matching children
	 */
	public static List<Node> getFilteredChildren(Node node, String nodeName) {
		Validate.notNull(nodeName);
		List<Node> nodes = new ArrayList<Node>();
		
		if (node != null) {
			// inspect each child node
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				
				// treat the child if it is of the specified type
				if (nodeName.equalsIgnoreCase(child.getNodeName())) {
					nodes.add(child);
				}
			}
			return nodes;
		}
		
		return nodes;
		
	}
	
	/**
	 * Gets a list of child nodes which have the specified node type and attribute type.
	 * 
	 * @param node         the XML node which contains the children to search for
	 * @param nodeName     the name of the child to filter based on
	 * @param wantAttrKey  the key of an attribute to filter child nodes on
	 * @param wantAttrVal  the value of an attribute to filter child nodes on
	 * @return a list of children of the correct node type with the desired attribute value
	 */
	public static List<Node> getFilteredChildren(Node node, String nodeName, 
			String wantAttrKey, String wantAttrVal) {
		Validate.notNull(nodeName);
		Validate.notNull(wantAttrKey);
		Validate.notNull(wantAttrVal);
		
		List<Node> nodes = new ArrayList<Node>();
		
		// A null parent gives an empty list rather than an exception, while a null name, key or
		// value is rejected by the checks above.
		if (node != null) {
			List<Node> children = getFilteredChildren(node, nodeName);
			for (Node child : children) {
				// check that each child's attribute is what we're after
				NamedNodeMap attrs = child.getAttributes();
				// A child with no attribute map would fail here, so this assumes every child
				// matched by name is an element.
				Node attr = attrs.getNamedItem(wantAttrKey);
				// A missing attribute becomes null, which equalsIgnoreCase never matches; a
				// present value is trimmed, so " media " matches "media".
				String chWantAttrVal = (attr != null) ? attr.getTextContent().trim() : null;
				if (wantAttrVal.equalsIgnoreCase(chWantAttrVal)) {
					// attribute has desired value
					nodes.add(child);
				}
			}
			return nodes;
		}
		
		return nodes;
	}
	
	
	
	/**
	 * @param node
	 * @return the integer parsed from the text content of node
	 * @throws XMLParsingException
	 */
	public static int getInteger(Node node) throws XMLParsingException {
		try {
			String text = getText(node);
			// A missing node gives null text, and parseInt rejects null with
			// NumberFormatException, so both cases surface as XMLParsingException.
			int value = Integer.parseInt(text);
			return value;
		} catch (NumberFormatException e) {
			throw new XMLParsingException(e);
		}
	}
	
	/**
	 * @param node
	 * @param def
	 * @return the boolean parsed from the text content of node
	 */
	public static boolean getBoolean(Node node, boolean def) {
		boolean ret = def;
		if (node != null && node.getTextContent() != null) {
			// Only "yes" in any case is true; "true", "1" or padded text such as " yes" give
			// false, not the default.
			ret = "yes".equalsIgnoreCase(node.getTextContent());
		}
		return ret;
	}
	
	/**
	 * 
	 * @param node
	 * @return the text contents of node if it is not null; if it is, then null
	 *         is returned
	 */
	public static String getText(Node node) {
		return (node != null) ? node.getTextContent() : null;
	}
	
	
	/**
	 * @param clazz
	 * @param node
	 * @param params
	 * @return a list of WebImages of type T parsed from the given node, then filtered so that 
	 *         only images of type media are retrieved
	 * @throws XMLParsingException
	 */
	public static <T> List<T> getImagesGeneric(Class<T> clazz, Node node, List<String> params)
			throws XMLParsingException {
		List<T> images = new ArrayList<T>();
		
		// grab the child media nodes 
		List<Node> children = getFilteredChildren(node, "value", "type", "media");
		for (Node child : children) {
			// A null result from construction is still added, so the list can hold null entries.
			T image = getImageGeneric(clazz, child, params);
			images.add(image);
		}
		
		return images;
	}
	
	/**
	 * @param node
	 * @return an image parsed from the node
	 */
	public static <T> T getImageGeneric(Class<T> clazz, Node node, List<String> params) 
			throws XMLParsingException {
		
		T result;
 		
		if (node == null) {
			result = null;
		} else {
			NamedNodeMap attrs = node.getAttributes();
	
			// NB the UUID is enclosed in braces that must be cut from the string
			UUID guid = getUUID(attrs.getNamedItem("id"));
			
			String urlstr = getText(attrs.getNamedItem("url"));
			URL url;
			if (urlstr != null) {
				try {
					url = new URL(urlstr);
				} catch(MalformedURLException e) {
					throw new XMLParsingException(e);
				}
			} else {
				url = null;
			}

			String alt = getText(attrs.getNamedItem("alt"));
			String md5 = getText(attrs.getNamedItem("md5"));
			
			Map<String, String> extras = new HashMap<String, String>();
			if (params != null) {
				for (String key : params) {
					// Keys absent from the node are still put into the map, with a null value.
					String value = getText(attrs.getNamedItem(key));
					extras.put(key, value);
				}
			}
	
			
			
			result = null;
			try {
				// WebImage itself is built with the four-argument constructor; any other class
				// needs a constructor that also takes the extras map.
				if (clazz.getName().equals(WebImage.class.getName())) {
					result = clazz.getConstructor(
						UUID.class, URL.class, String.class, String.class).newInstance(guid, url, alt, md5);
				}
				else {
					result = clazz.getConstructor(
							UUID.class, URL.class, String.class, String.class, Map.class)
								.newInstance(guid, url, alt, md5, extras);
				}
			} catch (IllegalArgumentException e) {
				// Construction failures other than a missing constructor are only logged and result
				// stays null, so callers must accept a null image.
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				// a class without the constructor named above can't be built from the feed
				throw new XMLParsingException(e);
			}

		}
		
		return result;
	}

	/**
	 * @param node
	 * @return a list of WebImages parsed from the given node, then filtered so that 
	 *         only images of type media are retrieved
	 * @throws XMLParsingException
	 */
	@Deprecated
	public static List<WebImage> getImages(Node node) throws XMLParsingException {
		return getImagesGeneric(WebImage.class, node, null);
	}
	

	
	/**
	 * @param node
	 * @return an image parsed from a node which contains all its attributes
	 * @throws XMLParsingException
	 */
	@Deprecated
	public static WebImage getImage(Node node) throws XMLParsingException {
		return getImageGeneric(WebImage.class, node, null);
	}

	/**
	 * This method only retrieves a UUID if there is some content within the node's text.
	 * Content that is not a valid UUID makes this method throw an exception.
	 * 
	 * @param node
	 * @return a parsed UUID from a node, or null if the content of the node is null
	 */
	private static UUID getUUID(Node node) {
		String guidStr = getText(node);
		if (guidStr != null) {
			// For example "{0a1b…}" becomes "0a1b…"; an empty id leaves "" and fromString then
			// throws.
			guidStr = guidStr.replace("{", "").replace("}", "").trim();
		}
		UUID guid = (guidStr != null) ? UUID.fromString(guidStr) : null;
		
		return guid;
	}
}
