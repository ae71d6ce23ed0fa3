/*
 * Runs an HTTP GET off the main thread against the address in the first execute argument and turns
 * the server's JSON envelope into a RemoteResult. The body is read whole and parsed as an object,
 * and its Status field decides the outcome: a case-insensitive success returns Data, and anything
 * else returns ErrorMessage. Every exception, including network and parse errors, becomes a
 * failure carrying the exception message.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import app.util.ConnectivityUtil;

public abstract class RemoteGetTask<T> extends AsyncTask<String, Void, RemoteResult>
{

	protected Context context;

	public RemoteGetTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected final RemoteResult doInBackground(String... params)
	{
		final String url = params[0];
		Log.e("RemoteGetTask", "url = " + url);
		HttpURLConnection con = null;
		try
		{
			// Checked before any connection is opened, so con stays null and the finally block has
			// nothing to close.
			if (!ConnectivityUtil.isConnected(context))
			{
				return RemoteResult.failure("Please activate the data connection and try again");
			}
			java.net.URL realURL = new java.net.URL(ConnectivityUtil.server(url));
			con = (HttpURLConnection) realURL.openConnection();
			con.setDoInput(true);
			con.setConnectTimeout(1000 * 60);
			con.setReadTimeout(1000 * 60);
			// A non-2xx reply makes getInputStream throw, and the catch turns that into a failure.
			InputStream is = new BufferedInputStream(con.getInputStream());
			String result = "";
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line = "";
			// Lines are joined without separators, which leaves JSON intact because raw line
			// breaks can only fall between its tokens.
			while ((line = rd.readLine()) != null)
			{
				result += line;
			}
			is.close();
			Log.e("RemoteGetTask", "result = " + result);
			final JSONObject jo = new JSONObject(result);
			String status = jo.optString("Status");
			// optString gives an empty string when Status is missing, so that case is reported as
			// an invalid response.
			if (TextUtils.isEmpty(status))
			{
				return RemoteResult.failure("Invalid Response from server.");
			}
			if (status.equalsIgnoreCase("success"))
			{
				return RemoteResult.success(jo.opt("Data"));
			}
			else
			{
				return RemoteResult.failure(jo.optString("ErrorMessage"));
			}
		}
		catch (Exception e)
		{
			Log.e("RemoteGetTask", "error = " + e.getMessage(), e);
			return RemoteResult.failure(e.getMessage());
		}
		finally
		{
			if (con != null)
			{
				con.disconnect();
			}
		}
	}

}
