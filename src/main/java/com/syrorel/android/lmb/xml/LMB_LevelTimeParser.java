package com.syrorel.android.lmb.xml;

import android.content.Context;

import com.syrorel.android.lmb.RDecoder;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Simple Parser to extract required time definitions from XML file.
 */
public class LMB_LevelTimeParser
{
	/**
	 * Reference to application context.
	 */
	private Context mContext;

	/**
	 * Constructor
	 * @param context Application Context
	 */
	public LMB_LevelTimeParser(Context context)
	{
		mContext = context;
	}

	/**
	 * Get the definition of the requested level from XML file.
	 * @param levelName Level name specified inside the xml file.
	 * @return the duration value, or null if the level name cannot be found.
	 * @throws Exception if the xml file cannot be read or has incorrect format.
	 */
	public String getLevelDuration(String levelName) throws Exception
	{
		/* Get a SAXParser from the SAXPArserFactory. */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();

		/* Get the XMLReader of the SAXParser we created. */
		XMLReader xr = sp.getXMLReader();
		/* Create a new ContentHandler and apply it to the XML-Reader */
		LMB_LevelTimeXMLHandler myExampleHandler = new LMB_LevelTimeXMLHandler(
				levelName);
		xr.setContentHandler(myExampleHandler);

		/* Parse the XML definition file */
		InputStream in = mContext.getResources().openRawResource(
				RDecoder.instance().decode("raw", "leveltimes"));
		xr.parse(new InputSource(in));

		/* Our ExampleHandler now provides the parsed data to us. */
		String levelDuration = myExampleHandler.getLevelDuration();

		in.close();

		return levelDuration;
	}
	
	
	public String[] getLevelTimes(String levelName)
	{
		String[] times = new String[2];
		try
		{
			String timeS = getLevelDuration(levelName + "s");
			/* Duration for silver trophy */
			times[0] = timeS;
			
			
			String time = getLevelDuration(levelName + "g");
			/* Duration for gold trophy */
			times[1] = time;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return times;
	}
}
