/*
 * A header with type byte -1 that carries a body payload. setValue stores null in place of any
 * payload over 65535 bytes. Both string forms print a fixed marker instead of any value longer
 * than 255 bytes, so a 300-byte body shows only the marker.
 */
package com.belraren.blink.engine.binstack.bintransaction.binmessage;

public class BinBody extends BinHeader
{
	public BinBody()
	{
		super((byte) -1);
	}

	public BinBody(String text)
	{
		super((byte) -1, text);
	}

	public BinBody(byte[] value)
	{
		super((byte) -1, value);
	}

	@Override
	public void setValue(byte[] value)
	{
		if (value == null)
			this.value = null;
		else if (value.length > 0xFFFF)
			this.value = null;
		else
			this.value = value;
	}

	public String toHexString()
	{
		return getValueLength() > 0x00FF ? "Body: TOOOOOOOOOOOOLOOOOOOONG" : super.toString(false);
	}

	@Override
	public String toString()
	{
		return getValueLength() > 0x00FF ? "Body: TOOOOOOOOOOOOLOOOOOOONG" : super.toString();
	}
}
