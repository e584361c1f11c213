package model.app.handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the input XML files with the JDK's DOM parser.
 */
public class XmlReader {

	/**
	 * @return the root element of the file; a file that cannot be read stops with an
	 *         IllegalArgumentException naming it
	 */
	public static Element read(String path) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read " + path, e);
		}
	}

	/**
	 * @return the elements named tag below parent, in document order
	 */
	public static List<Element> elements(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		NodeList list = parent.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			result.add((Element) list.item(i));
		}
		return result;
	}

	/**
	 * @return the attribute as an int, or def when it is absent
	 */
	public static int intAttribute(Element element, String name, int def) {
		return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name)) : def;
	}
}
