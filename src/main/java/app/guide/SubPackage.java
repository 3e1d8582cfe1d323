package app.guide;

import app.bitmap.XmlAttributeReader;

public class SubPackage
{
	private float distance;
	private Poi target;
	private String code;

	public SubPackage(XmlAttributeReader xml)
	{
		// Codes are lowercased so lookups ignore case; a missing code becomes an empty string.
		code = xml.getString("p", "").toLowerCase();
		distance = xml.getFloat("d", 0.0f);
	}

	public String getCode()
	{
		return code;
	}

	public Poi getTarget()
	{
		return target;
	}

	public void setTarget(Poi target)
	{
		this.target = target;
		// Once linked, the code takes the target's own id and replaces the lowercased one.
		if (target != null) code = target.getPoiId();
	}
}
