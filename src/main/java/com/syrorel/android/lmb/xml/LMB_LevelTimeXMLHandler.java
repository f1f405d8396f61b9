/*
 * SAX handler that checks each "level" element and, when its "key" attribute equals the name given
 * to the constructor, keeps that element's "value" attribute; getLevelDuration returns it after
 * parsing, or null if nothing matched.
 */
package com.syrorel.android.lmb.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LMB_LevelTimeXMLHandler extends DefaultHandler
{
	private String mLevelName;

	private String mLevelDuration;

	public LMB_LevelTimeXMLHandler(String levelName)
	{
		this.mLevelName = levelName;
	}
	
	public String getLevelDuration()
	{
		return mLevelDuration;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{
		if (localName.equals("level"))
		{
			String levelName = atts.getValue("key");
			// When several elements match, the last one parsed wins.
			if (levelName.equals(mLevelName))
			{
				/* Get the attribute that stores the level duration */
				mLevelDuration = atts.getValue("value");				
			}
		}
	}
}
