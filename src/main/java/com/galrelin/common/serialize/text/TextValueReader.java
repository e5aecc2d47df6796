package com.galrelin.common.serialize.text;

import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.ValueReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads XML text such as TextValueWriter writes: groups are elements, and a field is a child
 * element of its group or, in older files, an attribute of it. Text that is empty or not
 * well-formed reads as an empty record.
 */
public class TextValueReader extends ValueReader {

	/** The entered groups, innermost first. */
	private final Deque<Node> context = new ArrayDeque<Node>();

	public TextValueReader(String text) {
		Document document = parse(text);
		if (document != null) {
			context.push(document);
		}
	}

	protected static Document parse(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(text)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			return null;
		}
	}

	protected boolean isTopLevel() {
		return context.isEmpty();
	}

	protected void enter(Node group) {
		context.push(group);
	}

	/** The first element from node on (node and its following siblings) with the name; any name if null. */
	private static Element find(Node node, String name) {
		for (; node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * With previous null, enters the first child group of that name; otherwise leaves previous
	 * and enters its next sibling of that name. Returns null, back in the parent group, at the end.
	 */
	@Override
	public Object readObject(Object previous, String name) {
		Node start;
		if (previous == null) {
			if (context.isEmpty()) {
				return null;
			}
			start = context.peek().getFirstChild();
		} else {
			context.pop();
			start = ((Node) previous).getNextSibling();
		}
		Element next = find(start, name);
		if (next != null) {
			context.push(next);
		}
		return next;
	}

	@Override
	public boolean beginGroup(String path) {
		Element group = context.isEmpty() ? null : find(context.peek().getFirstChild(), path);
		if (group == null) {
			return false;
		}
		context.push(group);
		return true;
	}

	@Override
	public void endGroup() {
		if (!context.isEmpty()) {
			context.pop();
		}
	}

	/** Steps through the child groups of the current group, whatever their names. */
	@Override
	public Object nextObject(Object previous) {
		return readObject(previous, null);
	}

	@Override
	protected String fetchValue(String path) {
		String value = fetchOptional(path);
		if (value == null) {
			throw new RecordException("Missing value: " + path);
		}
		return value;
	}

	@Override
	protected String fetchOptional(String path) {
		if (context.isEmpty()) {
			return null;
		}
		Node group = context.peek();
		Element field = find(group.getFirstChild(), path);
		if (field != null) {
			return field.getTextContent();
		}
		if (group instanceof Element && ((Element) group).hasAttribute(path)) {
			return ((Element) group).getAttribute(path);
		}
		return null;
	}
}
