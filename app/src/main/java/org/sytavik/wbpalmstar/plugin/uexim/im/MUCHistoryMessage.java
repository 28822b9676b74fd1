package org.sytavik.wbpalmstar.plugin.uexim.im;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A room's history: the request asks the room for up to maxStanzas messages before a time; the
 * answer lists them as items (from: the writer's id at the room service), oldest first.
 */
public class MUCHistoryMessage extends IQ {

	public static final String NAMESPACE = "uexim:muc:history";

	static {
		// the room's answer is read back as a MUCHistoryMessage with its items
		ProviderManager.getInstance().addIQProvider("query", NAMESPACE, new IQProvider() {
			public IQ parseIQ(XmlPullParser parser) throws Exception {
				MUCHistoryMessage answer = new MUCHistoryMessage(null, 0);
				String from = null;
				while (!(parser.next() == XmlPullParser.END_TAG && "query".equals(parser.getName()))) {
					if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
						from = parser.getAttributeValue(null, "from");
					} else if (parser.getEventType() == XmlPullParser.START_TAG && "body".equals(parser.getName())) {
						answer.items.add(new Item(from, parser.nextText()));
					}
				}
				return answer;
			}
		});
	}

	private final List<Item> items = new ArrayList<Item>();
	private Date forward;
	private int maxStanzas;

	public MUCHistoryMessage(Date forward, int maxStanzas) {
		this.forward = forward;
		this.maxStanzas = maxStanzas;
	}

	public Iterator<Item> getItems() {
		return items.iterator();
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"" + NAMESPACE + "\"><history forward=\"" + StringUtils.formatXEP0082Date(forward)
				+ "\" maxstanzas=\"" + maxStanzas + "\"/></query>";
	}

	/**
	 * One message of the answer.
	 */
	public static class Item {
		private String from;
		private String body;

		public Item(String from, String body) {
			this.from = from;
			this.body = body;
		}

		public String getFrom() { return from; }
		public String getBody() { return body; }
	}
}
