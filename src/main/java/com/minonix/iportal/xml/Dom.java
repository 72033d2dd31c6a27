/*
 * Turns a chat message's XML markup into a ChatMix of display items. domParser calls parse; if any
 * exception occurs, parse returns null and domParser parses a fixed fallback markup instead. parse
 * walks only the root's direct children in document order. It splits text into TextItem and BrItem
 * runs, and maps each recognized element name to one item or to the decoration. Unrecognized
 * elements add nothing. Attribute and number helpers return defaults for missing or non-numeric
 * values, so most bad attributes do not abort the parse.
 */
package com.minonix.iportal.xml;

import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.mix.BrItem;
import com.minonix.iportal.db.msg.content.mix.FontItem;
import com.minonix.iportal.db.msg.content.mix.IconItem;
import com.minonix.iportal.db.msg.content.mix.ImageItem;
import com.minonix.iportal.db.msg.content.mix.Item;
import com.minonix.iportal.db.msg.content.mix.LineItem;
import com.minonix.iportal.db.msg.content.mix.LinkItem;
import com.minonix.iportal.db.msg.content.mix.LocationItem;
import com.minonix.iportal.db.msg.content.mix.TextItem;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Dom {

	/**
	 * A null result signals that the input failed to parse, and the fallback markup replaces it.
	 */
	public ChatMix domParser(String text) {
		ChatMix mix = parse(text);
		if (mix == null) {
			mix = parse("<xml><font size=\"14\" format=\"\" fontColor=\"#FFFF0000\"/>不可识别的消息</xml>");
		}
		return mix;
	}
	
	private ChatMix parse(String text) {
		try {			
			ByteArrayInputStream input = new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8")));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 消息内容不可信，禁止DOCTYPE以防外部实体注入
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				SeuLogUtil.error(e);
			}
			DocumentBuilder build = factory.newDocumentBuilder();
			Document doc = build.parse(input);
			Element root = doc.getDocumentElement();
			NodeList nodes = root.getChildNodes();
			ChatMix mix = new ChatMix();
			
			// 添加默认的装饰元素
			ChatMix.Decoration decoration = new ChatMix.Decoration();
			decoration.setBubble(true);
			decoration.setBorderCorner("rightAngle");
			mix.setDecoration(decoration);

			List<Item> items = new ArrayList<Item>();
			mix.setItems(items);
			
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// CRLF and lone CR become LF, and split uses limit -1 so trailing empty segments
				// are kept. Each newline becomes a BrItem. Example: "a\r\nb\n" splits into [a, b,
				// ""], giving Text(a), Br, Text(b), Br. The first segment always adds a TextItem,
				// even when it is empty. URL decoding turns '+' into a space, and a malformed %
				// escape throws, which sends the whole message to the fallback.
				if (node instanceof Text) {
					String content = node.getTextContent();
					content = content.replaceAll("\\r\\n", "\n");
					content = content.replaceAll("\\r", "\n");
					String[] splits = content.split("\\n", -1);
					TextItem textItem = new TextItem();
					textItem.setText(URLDecoder.decode(splits[0], "utf-8"));
					items.add(textItem);
					
					for (int j=1;j<splits.length;j++) {
						BrItem br = new BrItem();
						items.add(br);
						TextItem part = new TextItem();
						if (splits[j].length() != 0) {
							part.setText(URLDecoder.decode(splits[j], "utf-8"));
							items.add(part);
						} 
					}
				}	
				// Text nodes are named #text, so they never match these element checks, and each
				// element matches at most one name.
				if (node.getNodeName().equals("br")) {
					BrItem br = new BrItem();
					items.add(br);
				}
				if (node.getNodeName().equals("decoration")) {
					ChatMix.Decoration decora = new ChatMix.Decoration();
					mix.setDecoration(decora);
					
					// getXmlAttribute treats empty attributes as absent. showBorder is true only
					// for the literal "true". bubble defaults to true but becomes false for any
					// other given value. lineSpacing goes through Float.parseFloat unguarded, so a
					// non-numeric value fails the whole parse.
					decora.setBgColor(getXmlAttribute(node, "bgColor", decora.getBgColor()));
					decora.setBorderCorner(getXmlAttribute(node, "borderCorner", decora.getBorderCorner()));
					decora.setShowBorder("true".equals(getXmlAttribute(node, "showBorder", null)));
					decora.setBubble("true".equals(getXmlAttribute(node, "bubble", "true")));
					decora.setBubbleColor(getXmlAttribute(node, "bubbleColor", null));
					decora.setLineSpacing(Float.parseFloat(getXmlAttribute(node, "lineSpacing", "0")));
				}
				if (node.getNodeName().equals("font")) {
					FontItem font = new FontItem();
					font.setFormat(getXmlAttribute(node, "format", font.getFormat()));
					// The default is the item's own size turned into a string and parsed back. 12
					// is used only when the attribute is not an integer, for example size="14px".
					font.setSize(parseInt(getXmlAttribute(node, "size", ""+font.getSize()), 12));
					font.setFontColor(getXmlAttribute(node, "fontColor", font.getFontColor()));
					items.add(font);
				}
				if (node.getNodeName().equals("a")) {
					LinkItem link = new LinkItem();
					link.setFormat(getXmlAttribute(node, "format", link.getFormat()));
					link.setSize(parseInt(getXmlAttribute(node, "size", ""+link.getSize()), 12));
					link.setColor(getXmlAttribute(node, "fontColor", link.getColor()));
					link.setHref(getXmlAttribute(node, "href", null));
					// getTextContent includes text of nested elements, and unlike plain text it is
					// not URL-decoded.
					link.setText(node.getTextContent());
					items.add(link);
				}
				if (node.getNodeName().equals("img")) {
					ImageItem image = new ImageItem();
					image.setFormat(getXmlAttribute(node, "format", image.getFormat()));
					image.setSrc(getXmlAttribute(node, "src", null));
					image.setResId(getXmlAttribute(node, "resId", null));
					// Absent or non-integer dimensions become 0.
					image.setSrcHeight(parseInt(getXmlAttribute(node, "height", null), 0));
					image.setSrcWidth(parseInt(getXmlAttribute(node, "width", null), 0));
					image.setThumbHeight(parseInt(getXmlAttribute(node, "thumbHeight", null), 0));
					image.setThumbResId(getXmlAttribute(node, "thumbResId", null));
					image.setThumbSrc(getXmlAttribute(node, "thumbSrc", null));
					image.setThumbWidth(parseInt(getXmlAttribute(node, "thumbWidth", null), 0));
					items.add(image);
				}	
				if (node.getNodeName().equals("line")) {
					LineItem line = new LineItem();
					items.add(line);
				}
				if (node.getNodeName().equals("icon")) {
					IconItem icon = new IconItem();
					icon.setHeight(parseInt(getXmlAttribute(node, "height", null), 0));
					icon.setEmbed(getXmlAttribute(node, "embed", null));
					icon.setFormat(getXmlAttribute(node, "format", null));
					icon.setWidth(parseInt(getXmlAttribute(node, "width", null), 0));
					icon.setSrc(getXmlAttribute(node, "src", null));
					icon.setResId(getXmlAttribute(node, "resId", null));
					items.add(icon);
				}
				if (node.getNodeName().equals("location")) {
					LocationItem location = new LocationItem();
					// getNamedItem matches exactly, so the attributes must be uppercase X and Y.
					location.setX(parseFloat(getXmlAttribute(node, "X", null), 0));
					location.setY(parseFloat(getXmlAttribute(node, "Y", null), 0));
					location.setAddress(getXmlAttribute(node, "address", null));
					location.setScale(parseFloat(getXmlAttribute(node, "scale", null), 0));
					items.add(location);
				}
			}
			mix.format();
			return mix;
		} catch (Exception e) {
			SeuLogUtil.error(e);
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * A null value returns the default silently. A non-numeric string logs the error and returns
	 * the default.
	 */
	private float parseFloat(String value, float def) {
		if (value != null) {
			try {
				def = Float.valueOf(value).floatValue();
			} catch (NumberFormatException e) {
				SeuLogUtil.error(e);
			}
		}
		return def;
	}

	/**
	 * Integer.valueOf rejects decimals, so "12.5" yields the default.
	 */
	private int parseInt(String value, int def) {
		if (value != null) {
			try {
				def = Integer.valueOf(value).intValue();
			} catch (NumberFormatException e) {
				SeuLogUtil.error(e);
			}
		}
		return def;
	}

	
	
	/**
	 * Non-element nodes have no attribute map. A present but empty attribute also returns def.
	 */
	private String getXmlAttribute(Node node, String name, String def) {
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null) {
			Node attr = attrs.getNamedItem(name);
			if (attr != null) {
				String value = attr.getTextContent();
				if (value != null && value.length() != 0) {
					return value;
				}
			}
		}
		return def;
	}
	
	class BlockElement extends SElement {
	}
	class Line extends BlockElement {
		int size;
	}
	class SElement {
		List<SElement> elements;
	}
}
