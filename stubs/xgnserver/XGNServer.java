/*
 * Stand-in for XGN's analytics server (the maker's, not rebuilt here).
 * A small HTTP server on this machine, at the address of the app's ServerURL
 * string, answering the three scripts XGN calls:
 *  - the logging values script: the values it was set up with, as key|value
 *    items joined by the item separator;
 *  - the sending script: keeps each posted entry and answers 200;
 *  - the cross-promotion script: for a UDID, the list it holds of the asked
 *    type, items joined by the separator, written with DataOutputStream.writeUTF.
 */
package xgnserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XGNServer
{
	private final HttpServer mServer;
	private final String mSeparator;
	private final Map<String, String> mLoggingValues = new LinkedHashMap<String, String>();
	private final Map<String, String> mLists = new HashMap<String, String>();
	private final List<String> mPosts = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * @param serverUrl the app's ServerURL, e.g. http://127.0.0.1:18321/xgn/
	 * @param separator the app's ScriptArrayItemSeparator
	 */
	public XGNServer(String serverUrl, String separator, String loggingValuesScript,
			String sendingScript, String crossPromotionScript) throws IOException
	{
		URL url = new URL(serverUrl);
		mSeparator = separator;
		mServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		mServer.createContext(url.getPath() + loggingValuesScript, this::answerLoggingValues);
		mServer.createContext(url.getPath() + sendingScript, this::receive);
		mServer.createContext(url.getPath() + crossPromotionScript, this::answerList);
	}

	public void start()
	{
		mServer.start();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	public synchronized void setLoggingValue(String key, String value)
	{
		mLoggingValues.put(key, value);
	}

	/** Holds a list of the given type (e.g. games) for a device. */
	public synchronized void setList(String udid, String type, String... items)
	{
		mLists.put(udid + "/" + type, String.join(mSeparator, items));
	}

	/** The entries posted so far, in the order they came. */
	public List<String> getPosts()
	{
		synchronized (mPosts)
		{
			return new ArrayList<String>(mPosts);
		}
	}

	private synchronized void answerLoggingValues(HttpExchange exchange) throws IOException
	{
		List<String> items = new ArrayList<String>();
		for (Map.Entry<String, String> value : mLoggingValues.entrySet())
			items.add(value.getKey() + "|" + value.getValue());
		answer(exchange, String.join(mSeparator, items).getBytes(StandardCharsets.UTF_8));
	}

	private void receive(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		mPosts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		answer(exchange, "OK".getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void answerList(HttpExchange exchange) throws IOException
	{
		// query: <type>=<attribute>&UDID=<device id>
		String type = "", udid = "";
		for (String param : exchange.getRequestURI().getQuery().split("&"))
		{
			String[] keyValue = param.split("=", 2);
			if (keyValue[0].equals("UDID"))
				udid = keyValue.length > 1 ? keyValue[1] : "";
			else if (type.isEmpty())
				type = keyValue[0];
		}
		String list = mLists.get(udid + "/" + type);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(list == null ? "" : list);
		answer(exchange, bytes.toByteArray());
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
