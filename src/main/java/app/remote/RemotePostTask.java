/*
 * Sends the parameters set through setParams as a multipart form POST to the address in the first
 * execute argument, then reads the JSON envelope that comes back. doInBackground checks
 * connectivity, writes the body, reads the reply, and maps Status, Data and ErrorMessage into a
 * RemoteResult the same way the GET task does. setParams must be called before execute, because
 * with no parameters the request carries an empty body.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ConnectivityUtil;

public abstract class RemotePostTask<T> extends AsyncTask<String, Void, RemoteResult>
{

	protected Context context;

	/**
	 * Each top-level key becomes one form field, or one field per element when its value is a
	 * JSONArray.
	 */
	private JSONObject parameters;

	public RemotePostTask(Context context)
	{
		this.context = context;
	}

	private void writeRequestBody(HttpURLConnection con) throws IOException, JSONException
	{
		// set timeout and method
		con.setConnectTimeout(1000 * 60);
		con.setReadTimeout(1000 * 60);
		con.setRequestMethod("POST");
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("Cache-Control", "no-cache");
		String boundary = "*****";
		// All request properties are set before getOutputStream, because the connection is
		// committed once the body stream opens.
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		DataOutputStream request = new DataOutputStream(con.getOutputStream());
		// total is the number of keys, which lets the loop tell which key is followed by the
		// closing boundary instead of a separator.
		int total = 0;
		if (parameters != null && parameters.names() != null)
		{
			total = parameters.names().length();
		}
		int current = 1;
		Log.e("RemotePostTask", "parameters = " + parameters);
		// Null parameters give an empty iterator, so nothing is written, not even a closing
		// boundary.
		Iterator<String> keys = parameters != null ? parameters.keys() : Collections.<String>emptyIterator();
		// true until the opening boundary has been written
		boolean openingBoundaryPending = true;
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = parameters.get(key);
			// The opening boundary is written once, before the first part, and only when at least
			// one key exists.
			if (openingBoundaryPending)
			{
				request.writeBytes("--" + boundary + "\r\n");
				openingBoundaryPending = false;
			}
			// Array elements are sent as repeated fields named key[] with the boundary between
			// them, and an empty array writes no part.
			if (value instanceof JSONArray)
			{
				JSONArray joa = (JSONArray) value;
				for (int i = 0; i < joa.length(); i++)
				{
					request.writeBytes("Content-Disposition: form-data; name=\"" + key + "[]\"\r\n");
					request.writeBytes("\r\n");
					request.writeBytes(joa.getString(i).toString());
					request.writeBytes("\r\n");
					if (i < joa.length() - 1)
					{
						request.writeBytes("--" + boundary + "\r\n");
					}
				}
			}
			else
			{
				request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
				request.writeBytes("\r\n");
				// writeBytes sends one byte per char, taking only its low eight bits.
				request.writeBytes(value.toString());
				request.writeBytes("\r\n");
			}
			// Given keys a=1 and b=[x,y], the body is --*****, field a, --*****, b[] x, --*****,
			// b[] y, and then --*****-- with no trailing CRLF, because b is key 2 of 2.
			if (current == total)
			{
				request.writeBytes("--" + boundary + "--");
			}
			else
			{
				request.writeBytes("--" + boundary + "\r\n");
			}
			current++;
		}
		// Closing the stream completes the body, and the response can only be read after this.
		request.flush();
		request.close();
	}

	private JSONObject readResponse(HttpURLConnection con) throws IOException, JSONException
	{
		// get input stream from response
		InputStream is = null;
		// Non-200 replies are read from the error stream, so a server error with a JSON body still
		// reaches the Status check.
		if (con.getResponseCode() == 200)
		{
			is = con.getInputStream();
		}
		else
		{
			is = con.getErrorStream();
		}
		// getErrorStream can be null when there is no error body. That case becomes an exception,
		// which doInBackground reports as a failure.
		if (is == null)
		{
			throw (new RuntimeException("Failed : HTTP error code : " + con.getResponseCode()));
		}
		// read response into response string variable
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String result = "";
		String line = "";
		while ((line = rd.readLine()) != null)
		{
			result += line;
		}
		is.close();
		Log.e("RemotePostTask", "result = " + result);
		return new JSONObject(result);
	}

	@Override
	protected final RemoteResult doInBackground(String... args)
	{
		final String url = args[0];
		Log.e("RemotePostTask", "url = " + url);
		HttpURLConnection con = null;
		try
		{
			if (!ConnectivityUtil.isConnected(context))
			{
				return RemoteResult.failure("Please activate the data connection and try again");
			}
			final URL realURL = new URL(ConnectivityUtil.server(url));
			con = (HttpURLConnection) realURL.openConnection();
			writeRequestBody(con);
			// writeRequestBody must run first, because reading the response code sends the
			// request.
			final JSONObject jo = readResponse(con);
			String status = jo.optString("Status");
			// A missing Status yields an empty string from optString, which is reported as an
			// invalid response.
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
		catch (final Exception e)
		{
			Log.e("RemotePostTask", "error = " + e.getMessage(), e);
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

	public void setParams(JSONObject parameter)
	{
		this.parameters = parameter;
	}

}
