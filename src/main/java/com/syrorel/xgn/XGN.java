/*
 * Collects analytics records in memory, keeps them in a private file, and posts them to a remote
 * server. startSession fetches logging switches from the server when on WiFi. It then opens a
 * session whose id is a SHA-1 of its start time and loads any records left in the file. While the
 * session is open, the log methods append pipe-delimited records. endSession adds a SESSION record
 * with device details and starts a background thread that posts up to numEventsToSend records, one
 * per request, drops each one the server accepts and writes the rest back to the file. The server
 * address, script paths, application key, date format and separators come from string resources
 * looked up by name, so setCurrentContext must be called first.
 */
package com.syrorel.xgn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.syrorel.android.lmb.RDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;


/**
 * A lazily created singleton whose state is shared by every caller. The methods that touch
 * eventData are synchronized on the instance, so the sending thread and the logging calls do not
 * interleave.
 */
public class XGN {
	
	//Preferences
	private final String SEND_DATA = "SendData";
	/**
	 * Each of these holds the name of a string resource, not the value itself; getDataFromConfig
	 * resolves it to the text stored in the resources.
	 */
	private final String LOG_EVENTS = "LogEvents";
	private final String LOG_ERRORS = "LogErrors";
	private final String LOG_USER_PATH = "LogUserPath";
	private final String LOGGING_VALUES_SCRIPT = "LoggingValuesScript";
	private final String XGN_SAVE_FILE = "SaveFile";
	private final String XGN_SERVER = "ServerURL";
	private final String APPLICATION_KEY = "ApplicationKey";
	private final String SENDING_SCRIPT = "SendingScript";
	private final String CROSS_PROMOTION_SCRIPT = "CrossPromotionScript";
	private final String NUMBER_EVENTS_TO_SEND = "NumberEventsToSend";
	private final String DATA_TYPE_IN_APP_PURCHASE = "DataTypeInAppPurchases";
	private final String DATA_TYPE_GAMES = "DataTypeGames";
	private final String DATA_TYPE = "DataTypeScriptAttribute";
	private final String ARRAY_ITEMS_SEPARATOR = "ScriptArrayItemSeparator";
	private final String DATE_FORMAT = "DateFormat";
	private final String EVENT_EXCEPTION = "EventAppException";
	private final String EVENT_USER_PATH = "EventUserPath";
	private final String EVENT_APP_OPEN = "EventAppOpen";
	private final String EVENT_APP_CLOSE = "EventAppClose";
	private final String CONNECTION_WIFI = "ConnectionWiFi";
	private final String CONNECTION_DATA = "ConnectionData";
	private final String CONNECTION_NONE = "ConnectionNone";
	private final String LOCALE_IDENTIFIER = "LocaleIdentifier";
	private final String ERROR_SINGLETON_INSTANCIATION = "ErrorSingletonInstanciation";
	private final String ERROR_SESSION_DEFINED = "ErrorSessionDefined";
	private final String ERROR_START_SESSION_FAILED = "ErrorStartSessionFailed";
	private final String ERROR_END_SESSION_FAILED = "ErrorEndSessionFailed";
	private final String ERROR_SENDING_DATA = "ErrorSendingData";
	
	/**
	 * First field of event records; sendRemoteDataToServer treats any record whose first field
	 * differs as a session record.
	 */
	private static final String LOCAL_EVENT = "LOCAL";
	/**
	 * Name of the file in the app's private storage that holds unsent records, one per line; open
	 * reads it and writeStringToPersist rewrites it.
	 */
	private static final String PREFS_NAME = "XGNSaveFile";
	private static final String EVENTS = "XGNEvents";
	private static final int EVENT_POST_SIZE = 4;
	
	
	
	//Internal attributes
	private Context mContext;
	private static XGN sharedInstance;
	/**
	 * Upper bound on records posted per sending pass; it defaults to 10 and can be replaced by the
	 * server's noEventsToSend value.
	 */
	int numEventsToSend;
	/**
	 * Gates both starting and running a send; it is cleared after any sending failure and set
	 * again only by the server's sendData value.
	 */
	private boolean sendData;
	
	
	//Logging values
	private boolean logEvents;
	private boolean logErrors;
	private boolean logUserPath;
	
	//Data management
	private ArrayList<String> eventData;
	/**
	 * Last seen WiFi state, compared in sendRemoteData so logging values are refetched only when
	 * WiFi comes on; it starts false.
	 */
	private boolean isWifiOn;
	
	/**
	 * Set by startSession before open and cleared by endSession; a second startSession while it is
	 * set does nothing.
	 */
	private boolean isInitialized;
	private boolean isSessionOpen;
	private boolean isSessionDone;
	
	/**
	 * Hex SHA-1 of startTime, 40 characters, or a fixed text if hashing fails.
	 */
	String sessionId;
	String startTime;
	/*
	 * Functions Section
	 */
		
		//Constructor
		private XGN ()
		{
			// These defaults apply until assignLoggingValues gets server values: all logging and
			// sending are on, and ten records go per pass.
			numEventsToSend = 10;
			setSendData(true);
			logEvents = true;
			logErrors = true;
			logUserPath = true;
			eventData = new ArrayList<String>();
			isInitialized = false;
			isSessionOpen = false;
			isSessionDone = false;
		}
		
		//Sets the context used by the framework
		public void setCurrentContext(Context context) {
			
			// Must be set before any session or network call, since resources, system services and
			// files are all reached through this context.
			mContext = context;
		}
		
		//Singleton access
		public static XGN getSharedInstance()
		{
			// Created on first request and reused afterwards, so session state carries across
			// calls from anywhere in the app.
			if (sharedInstance == null)
				sharedInstance = new XGN();
			
			return sharedInstance;
		}
		
		//Starts the session
		public void startSession()
		{
			//Retrieve information from the SaveFile
			//Retrieve send data and logging values from server.
			//Open the session
			try
		    {
				// isInitialized is set before open because open returns at once unless it is true;
				// logging values are fetched first so the server's switches apply to the new
				// session.
				if (!isInitialized)
				{
					isInitialized = true;
					assignLoggingValues();
					open();
					
				}
		    }
		    catch(Exception ex)
		    {
		    	// The failure is recorded as an event, which only lands in eventData if the
		    	// session was opened.
		    	logError(getDataFromConfig(ERROR_START_SESSION_FAILED), ex);
		    }


		}
		
		//Ends the session
		public void endSession()
		{
			// The SESSION record is queued before sendRemoteData so it is included in what is sent
			// or written back. The flags are reset as soon as the send thread starts, so a new
			// startSession can run while posting is still going on.
			try
			{
				//Log the session
				logSession();
				//Send logging to the server.
				sendRemoteData();
				isSessionOpen = false;
				isSessionDone = false;
				isInitialized = false;
				
			}
			catch(Exception ex)
			{
				logError(getDataFromConfig(ERROR_END_SESSION_FAILED), ex);
			}
		}
		
		//Records the session and device information
		private synchronized void logSession() {

			// Nothing is recorded once endSession has reset isSessionOpen, or when the server
			// turned event logging off.
			if (isSessionOpen && logEvents)
			{
				TelephonyManager telephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				Locale locale = Locale.getDefault();
				String deviceName = Build.MANUFACTURER + " " + Build.PRODUCT;
				String deviceLanguage = locale.getISO3Language();
				String localeCountry = telephonyMgr.getNetworkCountryIso();
				// An empty network country code, as with no SIM, is replaced so the field is never
				// empty in the record.
				if(localeCountry.length() == 0)
				{
					localeCountry = "No Sim";
				}
				
				// Field layout after splitting on '|': 0 SESSION, 1 app key, 2 start time, 3 end
				// time, 4 session id, 5 device id, 6 OS, 7 storage size, 8 device name, 9 country,
				// 10 language, 11 connection, 12 app version; buildSessionPost reads these same
				// indexes.
				String initData = "SESSION";
				initData += "|";
				initData += getDataFromConfig(APPLICATION_KEY);
				initData += "|";
				initData += startTime;
				initData += "|";
				initData += dateToString(new Date());
				initData += "|";
				initData += sessionId;
				initData += "|";
				initData += telephonyMgr.getDeviceId();
				initData += "|";
				initData += getDeviceOS();
				initData += "|";
				initData += modelSizeString();
				initData += "|";
				initData += deviceName;
				initData += "|";
				initData += localeCountry;
				initData += "|";
				initData += deviceLanguage;
				initData += "|";
				initData += getNetworkConnectionType();
				initData += "|";	
				initData += getAppVersion();
				
				eventData.add(initData);
			}
		}

		//Used to register a generic event
		public void logEvent(String event)
		{
			//Call generic logic
			logEvent(event, "", "");

		}
		
		//Used to reguister a generic event with parameter
		public void logEvent(String event, String eventParameter)
		{
			//Call generic logic
			logEvent(event, eventParameter, "");

		}
		
		//Used to register a generic event with parameter and value
		public synchronized void logEvent(String event, String eventParameter, String eventValue)
		{
			//Parameter and value optional, generate string
			if (isSessionOpen && logEvents)
			{
				
				// Builds LOCAL|event|parameter|value|timestamp; for example, logEvent("Level",
				// "3", null) gives LOCAL|Level|3||<timestamp>, with null turned into an empty
				// field so the record always has five fields.
				String initData = LOCAL_EVENT;
				initData += "|";
				initData += event;
				initData += "|";
				initData += (eventParameter == null ? "" : eventParameter);
				initData += "|";
				initData += (eventValue == null ? "" : eventValue);
				initData += "|";
				initData += dateToString(new Date());
				eventData.add(initData);
			}
		}
		
		//Used to send an error call
		public void logError(String description, Exception err)
		{
			// Errors become ordinary events named by the EventAppException resource. The
			// description is the parameter and the exception's class text, such as class
			// java.io.IOException, is the value; they still need an open session with logEvents
			// on.
			if (logErrors)
			{

				logEvent(getDataFromConfig(EVENT_EXCEPTION), 
						 description,
						 err.getClass().toString());
			}
		}
		
		//Used for logging user path
		public void logUserPath(String fromView)
		{
			logUserPath(fromView, "");
		}
				
		//Used for logging user path with setting
		public void logUserPath(String fromView, String toView)
		{
			// A path step is an event whose parameter is the source view and whose value is the
			// target view, which is empty for the one-argument form.
			if (logUserPath)
			{
				logEvent(getDataFromConfig(EVENT_USER_PATH), fromView, toView);
			}
		}
		
		//Check for games
		public String[] getPlayerGames() throws IOException
		{
			TelephonyManager telephonyMgr = (TelephonyManager) 
			mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// The query names the requested data type and sends the device id as UDID.
			URL u = new URL(getDataFromConfig(XGN_SERVER) + getDataFromConfig(CROSS_PROMOTION_SCRIPT) +
					"?" + getDataFromConfig(DATA_TYPE_GAMES) + "=" +
					getDataFromConfig(DATA_TYPE) + "&UDID=" + telephonyMgr.getDeviceId());
			InputStream is = u.openStream();
			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
			// readUTF expects a two-byte length prefix followed by modified UTF-8, so the server
			// must answer in that framing; the text is then split on the configured separator.
			String s = dis.readUTF();
			is.close();
			dis.close();
			String[] games = s.split(getDataFromConfig(ARRAY_ITEMS_SEPARATOR));
			return games;
		}
		
		//Check for In App Purchases
		public String[] getPlayerInAppPurchases() throws IOException
		{
			TelephonyManager telephonyMgr = (TelephonyManager) 
			mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// Same request and parsing as getPlayerGames, except that the query asks for the
			// in-app purchase data type.
			URL u = new URL(getDataFromConfig(XGN_SERVER) + getDataFromConfig(CROSS_PROMOTION_SCRIPT) +
					"?" + getDataFromConfig(DATA_TYPE_IN_APP_PURCHASE) + "=" +
					getDataFromConfig(DATA_TYPE) + "&UDID=" + telephonyMgr.getDeviceId());
			
			
			InputStream is = u.openStream();
			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
			String s = dis.readUTF();
			is.close();
			dis.close();
			String[] inAppPurchases = s.split(getDataFromConfig(ARRAY_ITEMS_SEPARATOR));
			return inAppPurchases;

		}
		
		//Opens a session
		private synchronized void open()
		{
			// Returns without doing anything unless startSession has set isInitialized and no
			// session is open yet.
			if (!isInitialized || isSessionOpen || isSessionDone)
			{
				return;// Its Already open
				
			}
			DataInputStream dis = null;
			BufferedReader br = null;
			FileInputStream is = null;
			
			try
			{
				// The session is marked open before anything can fail, so a failure reading the
				// file still leaves it open for logging.
				isSessionOpen = true;
				//Creates session ID
				calcSessionID();
				
				System.out.println("Session ID: " + sessionId);
				
				// Records held in memory are dropped here. If the file exists its lines replace
				// the list; otherwise the session starts empty.
				eventData.clear();
				//Readefile
				boolean fileFound = false;
				String[] filenames = mContext.fileList();
				if (filenames != null)
				{
					for (int i = 0; i < filenames.length; i++) 
					{
						if (filenames[i].equals(PREFS_NAME))
						{
							fileFound = true;
							break;
						}
					}
				}
				

			    if (fileFound == false) {return;}
			    // Create an input stream
			    	is = mContext.openFileInput(PREFS_NAME);
			    	dis = new DataInputStream(is);
			    	br = new BufferedReader(new InputStreamReader(dis));
			    	
			    	String s;
			    	ArrayList<String> newData = new ArrayList<String>();
			    	// Each line is one record, matching the one-record-per-line layout that
			    	// writeStringToPersist produces.
			    	while((s = br.readLine()) != null)
			    	{
			    		newData.add(s);
			    		System.out.println(s);
			    		 
			    	}
			    	eventData = newData;
			    
			}
			catch(Exception ex)
			{
		    	ex.printStackTrace();
				//Log error
		    	logError(getDataFromConfig(ERROR_START_SESSION_FAILED), ex);
			}
			finally
			{
				if (dis != null)
				{
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
				if (br != null)
				{
					try {
						br.close();
					} catch (IOException e) {
					}
				}
				if (is != null)
				{
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}

	        
		}
		
		private void calcSessionID()
		{
			
			// The start time serves both as the SESSION record's start field and as the hash
			// input.
			startTime = dateToString(new Date());
			try
			{
				MessageDigest md = MessageDigest.getInstance("SHA-1");
			    // With iso-8859-1 each char becomes one byte, so startTime.length() covers the
			    // whole byte array.
			    md.update(startTime.getBytes("iso-8859-1"), 0, startTime.length());
			    byte[] sha1hash = md.digest();

			    sessionId = convertToHex(sha1hash);

			    
			}
			catch (Exception e)
			{
				sessionId = "Invalid Session ID";
			}
			
		}
		
		private static String convertToHex(byte[] data) 
	    { 
	        StringBuffer buf = new StringBuffer();
	        for (int i = 0; i < data.length; i++) 
	        { 
	            // Each byte gives two lowercase hex digits, high nibble first: 0x3A yields 3 then
	            // a, so the 20-byte SHA-1 becomes a 40-character id. The & 0x0F keeps the nibble
	            // within 0 to 15 even for negative bytes, which are sign-extended before the
	            // shift.
	            int halfbyte = (data[i] >>> 4) & 0x0F;
	            int two_halfs = 0;
	            do 
	            { 
	                if ((0 <= halfbyte) && (halfbyte <= 9)) 
	                    buf.append((char) ('0' + halfbyte));
	                else 
	                    buf.append((char) ('a' + (halfbyte - 10)));
	                halfbyte = data[i] & 0x0F;
	            } while(two_halfs++ < 1);
	        } 
	        return buf.toString();
	    }
		
		//Retrieves the logging values from the server when on WiFi.
		private void assignLoggingValues()
		{
			HttpURLConnection urlConnection = null;
			try
			{
				// Runs only on WiFi; on other networks the current switches stay as they are.
				if (getNetworkConnectionType().equals(getDataFromConfig(CONNECTION_WIFI)))
				{
					URL url = new URL(getDataFromConfig(XGN_SERVER) +
									  getDataFromConfig(LOGGING_VALUES_SCRIPT) +
									  "?appKey=" + (getDataFromConfig(APPLICATION_KEY)));
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.connect();
					

					StringBuilder responseData = new StringBuilder();
					BufferedReader inStream = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String line = null;
					while((line = inStream.readLine()) != null) {
						responseData.append(line);
					}

					inStream.close();
					// The body is split into items on the configured separator, each a key|value
					// pair in which 1 means true; for example, logEvents|0 turns event logging
					// off. Unknown keys are ignored. An item without '|' or a non-numeric
					// noEventsToSend throws and ends the loop, with earlier items already applied.
					String[] keyValues = responseData.toString().split(getDataFromConfig(ARRAY_ITEMS_SEPARATOR));
					
					for (int i = 0; i < keyValues.length; i++) {
	
						String[] result = keyValues[i].split("\\|");
						String key = result[0];
						String value = result[1];

						if (key.equals("logEvents")){logEvents = value.equals("1");}
						else if (key.equals("logErrors")){logErrors = value.equals("1");}
						else if (key.equals("logUserPaths")){logUserPath = value.equals("1");}
						else if (key.equals("sendData")){setSendData(value.equals("1"));}
						else if (key.equals("noEventsToSend")){setNumEventsToSend(Integer.parseInt(value));}
						
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}
		
		
		private void setNumEventsToSend(int parseInt) {
			numEventsToSend = parseInt;
		}

		//Converts a date into a string using the specific format
		private String dateToString(Date dateToConvert)
		{
			try
			{
				// Formats with the DateFormat resource, then appends a UTC offset suffix built
				// from the raw offset, so daylight saving is not reflected.
				Locale locale = new Locale(Locale.CANADA.toString());
				SimpleDateFormat sdf = 
				new SimpleDateFormat(getDataFromConfig(DATE_FORMAT), locale);
				String strDate = sdf.format(dateToConvert);
				
				Calendar cal = Calendar.getInstance();
				TimeZone tz = cal.getTimeZone();
				// The hour is the raw offset truncated and negated: for +05:30 the raw offset is
				// 19800000 ms, giving 5 and then -5, written as -05. The minutes, 330 % 60 = 30,
				// give :30, so the suffix is -05:30.
				int offsetHour = (tz.getRawOffset() / 3600000) * -1;

				
				StringBuilder offHourStr = new StringBuilder();
				if (offsetHour >=0){offHourStr.append("+");}
				else			  {offHourStr.append("-");}
				if (offsetHour <=  -10 || offsetHour >= 10){}
				else			  {offHourStr.append("0");}
				offHourStr.append(String.valueOf(Math.abs(offsetHour)));
				
	
				int offsetMinute = Math.abs((tz.getRawOffset() / 60000)) % 60;
				if (offsetMinute == 0)
				{
					offHourStr.append(":00");
				}
				else
				{
					// Non-zero minutes are appended without zero padding.
					offHourStr.append(":" + offsetMinute);
				}
	
				strDate += offHourStr.toString();
		
				return strDate;
			}
			catch (Exception err)
			{
				err.printStackTrace();
				// Callers put this text into records in place of a timestamp.
				return "Invalid Date";
			}
		}
		
		
		//Returns the application version.
		private String getAppVersion()
		{
			try
			{
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			
			// The version is prefixed with v, as in v1.2; an unknown package gives an empty field.
			return "v" + pInfo.versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				return "";
			}
		}
		
		//Return a string with the total size of the external storage.
		private String modelSizeString()
		{
			 File path = Environment.getExternalStorageDirectory();
			 StatFs stat = new StatFs(path.getAbsolutePath());
			 double gb = 1024 * 1024 * 1024;
			 // Total size, not free space: block count times block size divided by 2^30, rounded
			 // to two decimals. For example, 7,500,000 blocks of 4096 bytes give 28.61GB.
			 double sdAvailSize = ((double)stat.getBlockCount()) * (double)stat.getBlockSize() / gb;
			 
			 sdAvailSize = Math.round(sdAvailSize * 100) / 100.0;
			 return String.valueOf(sdAvailSize) + "GB";
		}
		
		private String getNetworkConnectionType()
		{
			// Returns the literal None, WiFi or Data, with None also on any exception. Callers
			// compare the result with the ConnectionWiFi resource, so WiFi is detected only when
			// that resource holds WiFi.
			String netOn = "None";
			
			try
			{
				ConnectivityManager connectivityManager = (ConnectivityManager) 
				mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetInfo == null)
				{
					netOn = "None";
				}
				else if (activeNetInfo.getTypeName().equals("WIFI"))
				{
					netOn = "WiFi";
				}
				else
				{
					netOn = "Data";
				}
			}
			catch(Exception ex)
			{

			}

			return netOn;

		}
		
		private String getDataFromConfig(String key)
		{
			int id = -1;
			try {
				// The key is a resource name, and the id that decode returns for type string is
				// passed to getString; if decode throws, the id stays -1.
				id = RDecoder.instance().decode("string", key);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String data =  mContext.getString(id);
			return data;
		}
		
		public void sendRemoteData()
		{
			String deviceConnectionType = getNetworkConnectionType();

			// Refetches the server switches only on a change from not-WiFi to WiFi, so repeated
			// calls while on WiFi do not repeat the request.
			boolean oldValue = isWifiOn;
			isWifiOn = deviceConnectionType.equals(getDataFromConfig(CONNECTION_WIFI));
			if (isWifiOn != oldValue && isWifiOn)
			{
		    	assignLoggingValues();
			}
			if (isSendData())
			{
				// Posting runs on a new thread so network work stays off the caller's thread. Each
				// call may start another thread, and these run one at a time because
				// sendRemoteDataToServer is synchronized.
				Thread r = new Thread()
				{
				    public void run()
				    {
				    	sendRemoteDataToServer();
				    }
				};
				r.start();
			}
		}
		
		private synchronized void sendRemoteDataToServer()
		{
			// Checked again because an earlier thread may have cleared sendData after this one was
			// started.
			if (isSendData())
			{
				HttpURLConnection urlConnection = null;
				try
				{	
					String deviceConnectionType = getNetworkConnectionType();
					if (deviceConnectionType.equals(getDataFromConfig(CONNECTION_WIFI))) 
					{

						//Send data based on the limit of events.
						for (int i = 0; i < numEventsToSend; i++) 
						{
							
							// A fresh iterator each pass always takes the head record. When the
							// server accepts it, parseResponse removes it; otherwise the next pass
							// posts the same record again.
							ListIterator<String> li = eventData.listIterator();
							String post = "";
							if (li.hasNext())
							{
								// Fields are URL-encoded one by one after splitting, so the '|'
								// separators never reach the body. split drops trailing empty
								// fields, so a record that ends in an empty field yields fewer
								// elements.
								String[] vData = li.next().split("\\|");
								for (int j = 0; j < vData.length; j++)
									vData[j] = URLEncoder.encode(vData[j], "UTF-8");
								
								if (vData[0].equals(LOCAL_EVENT))
								{
									post = buildEventPost(vData);
								}
								else
								{
									post = buildSessionPost(vData);
								}
							}
							else
							{
								break;
							}
							
							//Post the entry to the server
							URL url = new URL(getDataFromConfig(XGN_SERVER) + getDataFromConfig(SENDING_SCRIPT));
							urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setRequestMethod("POST");
							urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
							// The length in chars equals the length in bytes here because
							// URL-encoded text is ASCII, and writeBytes writes one byte per char.
							urlConnection.setRequestProperty("Content-Length", "" + post.length());
							urlConnection.setDoOutput(true);
							urlConnection.setDoInput(true);
							DataOutputStream printOut = new DataOutputStream(urlConnection.getOutputStream() );
							printOut.writeBytes(post);
							printOut.flush();
							printOut.close();
							urlConnection.connect();
							//Parse Response and remove on Success.
							parseResponse(urlConnection, li);
							
							urlConnection.disconnect();


						}
						//Write any changes to the persistent file
						writeStringToPersist(eventData);
					}
					else
					{
						//Not on WiFi, keep the events for later.
						writeStringToPersist(eventData);
					}
					
				}
				catch (Exception ex)
				{
					// The error event is added to eventData before the list is written out, and
					// sending stays off until assignLoggingValues receives sendData|1.
					logError(getDataFromConfig(ERROR_SENDING_DATA), ex);
					setSendData(false);
					//Keep the entries that were not sent for later.
					writeStringToPersist(eventData);
				}
			}
		}
		
		//Builds a string for the session POST request
		private String buildSessionPost(String[] vData) {
			String post = "";
			try
			{
				// Indexes follow the SESSION record layout from logSession; a record with fewer
				// than 13 fields throws, and the post becomes empty but is still sent.
				post += "aid=" + vData[1] + "&";
				post += "sd=" + vData[2] + "&";
				post += "ed=" + vData[3] + "&";
				post += "sid=" + vData[4] + "&";
				post += "di=" + vData[5] + "&";
				post += "do=" + vData[6] + "&";
				post += "ds=" + vData[7] + "&";
				post += "dt=" + vData[8] + "&";
				post += "cn=" + vData[9] + "&";
				post += "la=" + vData[10] + "&";
				post += "dc=" + vData[11] + "&";
				post += "av=" + vData[12];
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				post = "";
			}

			return post;
		}

		//Builds a string for the event POST request
		private String buildEventPost(String[] vData) {
			String event_name = vData[1];
			String event_parameter = vData[2];
			String event_value = vData[3];
			String event_timestamp = vData[4];
			
			String post = "";
			post += "en=" + event_name + "&";
			post += "ep=" + event_parameter + "&";
			post += "ev=" + event_value + "&";
			post += "ts=" + event_timestamp + "&";
			// sid is the current session's id, not a stored value, so events loaded from the file
			// are posted with the id of the session doing the sending.
			post += "sid=" + sessionId;
			
			return post;
		}

		//Parses the response of the server.
		private void parseResponse(HttpURLConnection urlConnection,
				ListIterator<String> li) throws IOException {
			StringBuilder responseData = new StringBuilder();
			BufferedReader inStream = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line = null;
			while((line = inStream.readLine()) != null) {
				responseData.append(line);
			}
			
			inStream.close();
			String result = responseData.toString();

			// A 200 response removes the record even when the body is ERROR, which is only logged;
			// any other status keeps the record for a later pass.
			if (urlConnection.getResponseCode() == 200){
				if (result.contentEquals("ERROR"))
				{
					logError("Error sending: " + result, new Exception());
				}
				li.remove();
			}
			else
			{
				logError("Error sending: " + result, new Exception());
			}
		}
		
		//Writes a string to persistant file.
		private void writeStringToPersist(ArrayList<String> data)
		{
			DataOutputStream dis = null;
			BufferedWriter bw = null;
			FileOutputStream os = null;
			try
			{
				try
				{
					// The file is deleted first so an empty list leaves no file, which open treats
					// as nothing to load.
					mContext.deleteFile(PREFS_NAME);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if (data.isEmpty())
				{
					return;
				}
				else
				{

				    os = mContext.openFileOutput(PREFS_NAME, Context.MODE_PRIVATE);
				    dis = new DataOutputStream(os);
				    bw = new BufferedWriter(new OutputStreamWriter(dis));
				    for (int i = 0; i < data.size(); i++)
				    {
				    	// One record per line, so records must not contain line breaks, since open
				    	// reads them back line by line.
				    	bw.write(data.get(i) + "\n");
				    }
				    bw.flush();

				}
			}
			catch(Exception ex)
			{
		    	ex.printStackTrace();

			}
			finally
			{
				if (dis != null)
				{
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
				if (bw != null)
				{
					try {
						bw.close();
					} catch (IOException e) {
					}
				}
				if (os != null)
				{
					try {
						os.close();
					} catch (IOException ex) {

					}
				}
			}
		}
		
		//Returns the OS of the device.
		private String getDeviceOS()
		{
			
			String os = Build.VERSION.RELEASE;
			// Letters are stripped and dashes turned into dots, so 4.0.3-r1 becomes 4.0.3.1.
			String os_reg = os.replaceAll("[a-zA-Z]", "");
			String osName = os_reg.replaceAll("-", ".");
			
	    	return osName;
		}

		private void setSendData(boolean sendData) {
			this.sendData = sendData;
		}

		private boolean isSendData() {
			return sendData;
		}
}
