package org.sytavik.wbpalmstar.plugin.uexim.im;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A room's history: the request asks the room for up to maxStanzas messages before a time; the
 * answer lists them as items.
 */
public class MUCHistoryMessage extends IQ {

	public static final String NAMESPACE = "uexim:muc:history";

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
