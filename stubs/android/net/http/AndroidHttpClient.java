/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from Android: httpclient's
 * DefaultHttpClient with the given User-Agent.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public class AndroidHttpClient extends DefaultHttpClient
{
	public static AndroidHttpClient newInstance(String userAgent)
	{
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	public void close()
	{
		getConnectionManager().shutdown();
	}
}
