package au.com.belretec.alib.synchronize;

/**
 * An item that can be parsed from the UTE Guide XML.
 */
public abstract class ParsedUteGuideItem {
}
