package com.zenbenia.InStreamPlayer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Small DOM helpers for the RSS feeds. Tag names are matched literally, prefix included.
 */
public class XMLParser {

	/**
	 * Returns the parsed document, or null when the text is not well-formed XML.
	 */
	public Document getDomElement(String xml) {
		try {
			// A builder is made on every call, so concurrent calls share none.
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Every failure, a parse error included, gives null, so callers must check for it.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Text of the first element with the given tag inside item, or null if there is none.
	 */
	public static String getValue(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return null;
		// getElementsByTagName searches all descendants, so a nested element with this tag can be
		// the one found; getTextContent joins all the text beneath it.
		return nodes.item(0).getTextContent();
	}

	/**
	 * The attribute's value, or null if the element does not have it.
	 */
	public static String getAttribute(Element item, String name) {
		// getAttribute returns "" for a missing attribute, which would look like an empty value.
		if (!item.hasAttribute(name))
			return null;
		return item.getAttribute(name);
	}
}
