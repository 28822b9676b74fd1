/*
 * Builds the one-to-one history request as an IQ whose query element carries the extensions added
 * to it, normally a History, and registers a provider when the class loads so the matching answer
 * is parsed back into this class with its items. The class has to be loaded, for example by
 * building a request, before an answer can be read this way.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The server's one-to-one history: the request asks for up to maxStanzas messages between two
 * accounts before a time; the answer lists them as items, oldest first.
 */
public class ChatHistoryMessage extends IQ {

	public static final String NAMESPACE = "uexim:chat:history";

	static {
		// the server's answer is read back as a ChatHistoryMessage with its items
		ProviderManager.getInstance().addIQProvider("query", NAMESPACE, new IQProvider() {
			public IQ parseIQ(XmlPullParser parser) throws Exception {
				ChatHistoryMessage answer = new ChatHistoryMessage();
				String from = null, to = null;
				// Reads events until the closing query tag. from and to keep the last item's
				// attributes, so each body is paired with the item around it, and a body before
				// any item gets nulls.
				while (!(parser.next() == XmlPullParser.END_TAG && "query".equals(parser.getName()))) {
					if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
						from = parser.getAttributeValue(null, "from");
						to = parser.getAttributeValue(null, "to");
					} else if (parser.getEventType() == XmlPullParser.START_TAG && "body".equals(parser.getName())) {
						// nextText moves the parser onto the body's end tag, so that tag is
						// consumed here and never checked by the loop condition.
						answer.items.add(new Item(from, to, parser.nextText()));
					}
				}
				return answer;
			}
		});
	}

	private final List<Item> items = new ArrayList<Item>();

	public Iterator<Item> getItems() {
		return items.iterator();
	}

	@Override
	public String getChildElementXML() {
		// Every extension added to the request is written inside query. The History element has no
		// xmlns of its own, so it takes NAMESPACE from this enclosing query.
		StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\">");
		for (PacketExtension extension : getExtensions()) {
			buf.append(extension.toXML());
		}
		return buf.append("</query>").toString();
	}

	/**
	 * The request's history element.
	 */
	public static class History implements PacketExtension {
		private Date forward;
		private int maxStanzas;
		private String from;
		private String to;

		public void setForward(Date forward) { this.forward = forward; }
		public void setMaxStanzas(int maxStanzas) { this.maxStanzas = maxStanzas; }
		public void setFrom(String from) { this.from = from; }
		public void setTo(String to) { this.to = to; }

		public String getElementName() {
			return "history";
		}

		public String getNamespace() {
			return NAMESPACE;
		}

		public String toXML() {
			// from and to are escaped for XML. forward is written as an XEP-0082 date, and
			// maxStanzas as a plain decimal that is 0 when never set.
			return "<history from=\"" + StringUtils.escapeForXML(from) + "\" to=\"" + StringUtils.escapeForXML(to)
					+ "\" forward=\"" + StringUtils.formatXEP0082Date(forward) + "\" maxstanzas=\"" + maxStanzas + "\"/>";
		}
	}

	/**
	 * One message of the answer.
	 */
	public static class Item {
		private String from;
		private String to;
		private String body;

		public Item(String from, String to, String body) {
			this.from = from;
			this.to = to;
			this.body = body;
		}

		public String getFrom() { return from; }
		public String getTo() { return to; }
		public String getBody() { return body; }
	}
}
