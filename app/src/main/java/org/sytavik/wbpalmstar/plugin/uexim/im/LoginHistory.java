package org.sytavik.wbpalmstar.plugin.uexim.im;

import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Added to the login presence: asks the server for the messages since a time, or for the last
 * maxStanzas ones.
 */
public class LoginHistory implements PacketExtension {

	private Date since;
	private int maxStanzas = -1;

	public void setSince(Date since) {
		this.since = since;
	}

	public void setMaxStanzas(int maxStanzas) {
		this.maxStanzas = maxStanzas;
	}

	public String getElementName() {
		return "history";
	}

	public String getNamespace() {
		return "uexim:history";
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<history xmlns=\"").append(getNamespace()).append("\"");
		if (since != null) {
			buf.append(" since=\"").append(StringUtils.formatXEP0082Date(since)).append("\"");
		}
		if (maxStanzas >= 0) {
			buf.append(" maxstanzas=\"").append(maxStanzas).append("\"");
		}
		return buf.append("/>").toString();
	}
}
