/*
 * Sends HTTP requests to one fixed URL and returns the reply body as text, or streams a download
 * into a file. Each call builds a Basic Authorization header from a credential pair in string
 * resources. All calls except the domain lookup also send the device's Android ID, an Android
 * version text from Utils and, when the tasks database holds a station record, its device token.
 * GET, DELETE, POST, PUT with JSON text and PUT with bytes each use a fresh DefaultHttpClient that
 * is shut down when the call ends, while the download uses HttpURLConnection. The only shared
 * state is the context and URL, so calls may come in any order.
 */
package com.alnozo.confirm821.network;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

/**
 * Performs authenticated HTTP requests against the configured URL.
 */
public final class HTTPHelper {
	/**
	 * Size of both download buffers, 8 * 1024 = 8192 bytes; the copy loop moves one byte per call,
	 * and the buffers keep each of those calls off the network and the file.
	 */
	private static final int IO_BUFFER_SIZE = 8 * 1024;

	/**
	 * Used for the credential string resources, for the content resolver that yields the Android
	 * ID, and to open the tasks database for the station record, so it must stay usable for as
	 * long as requests are made.
	 */
	private Context context;

	/**
	 * Every request method targets this one address, so another endpoint needs another helper
	 * instance.
	 */
	private String url;

	/**
	 * Nothing is checked or opened here; a malformed url only shows up once a request method
	 * parses it.
	 */
	public HTTPHelper(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	/**
	 * Download the content of the URL and write it to an output stream.
	 * 
	 * @param file
	 *            The output stream to write the file
	 * @return true if successful, false otherwise
	 */
	public boolean downloadUrlToStream(FileOutputStream file) {

        // The "user:password" pair is Base64-encoded for HTTP Basic authentication; for example
        // "u" and "p" give "u:p", sent as "Basic dTpw". NO_WRAP matters because Android's default
        // flags end the output with a newline, which would break the header value.
        final String prefix = context.getString(R.string.basic_auth_user) + ":"
                + context.getString(R.string.basic_auth_pass);
		final String authorisation = Base64.encodeToString(prefix.getBytes(),
                Base64.NO_WRAP);
		String android_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		// Declared outside the try so the finally block can release whatever was opened before a
		// failure; each stays null if its step was never reached.
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		InputStream in = null;

		try {
			final URL url = new URL(this.url);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Authorization",
					"Basic " + authorisation);
						
			urlConnection
					.setRequestProperty("Device-uuid", android_id);
			urlConnection
					.setRequestProperty("Device-description", Utils.getAndroidVersion());
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			
            // The station record is read from the database on every call; when there is none, the
            // request goes out without a Device-Token header.
            Station station = DBManager.getInstance()
    				.getTasksDbAdapter(this.context).getStation();
            
            if (station != null) {
            	urlConnection.setRequestProperty("Device-Token", station.mDeviceToken);
            } 
            
            in = new BufferedInputStream(
                    urlConnection.getInputStream(), IO_BUFFER_SIZE);
            // Asking for gzip by hand turns off the connection's own decompression, so a gzip
            // answer is unpacked here, as the request methods below do.
            if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding())) {
            	in = new GZIPInputStream(in);
            }
            
			// Wrapping the caller's stream means closing out below also closes the given
			// FileOutputStream, so the caller gets it back closed however the method ends.
			out = new BufferedOutputStream(file, IO_BUFFER_SIZE);

			int b;
			// Copies the decoded body until read returns -1 at end of stream, so for a gzip reply
			// the file receives the unpacked bytes, not the compressed ones.
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			// This true is not yet final: the finally block still runs, and if closing either
			// stream throws, its return false replaces it.
			return true;
		} catch (final IOException e) {
			// An HTTP error status also ends here, because getInputStream throws for 4xx and 5xx
			// replies; after the finally block the method returns false.
			Log.e("Confirm8", "Error in downloadBitmap - " + e);
		} finally {
			// out is closed before in, so its buffered bytes are flushed into the file before the
			// input side is released.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
				return false;
			}
		}
		// Reached only after the IOException handler, since a successful copy already returned
		// inside the try.
		return false;
	}

	/**
	 * Returns the GET reply body as one string, or null on any status other than 200 or on an I/O
	 * or protocol failure; a 200 reply with an empty body gives "" rather than null.
	 */
	public String makeGetRequest() {
		String jsonResponse = null;
		StringBuilder builder = new StringBuilder();
		// A new client is created per call, so no connection is reused between requests; it is
		// shut down, closing its connection, when the call ends.
		HttpClient client = new DefaultHttpClient();

		// The credential and header values are rebuilt on every call, because the class keeps
		// nothing but the context and URL.
		final String prefix = context.getString(R.string.basic_auth_user) + ":"
				+ context.getString(R.string.basic_auth_pass);

		final String authorisation = Base64.encodeToString(
				prefix.getBytes(), Base64.NO_WRAP);

		String android_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Authorization", "Basic " + authorisation);
		httpGet.addHeader("Device-uuid", android_id);
		httpGet.addHeader("Device-description", Utils.getAndroidVersion());
		httpGet.addHeader("Accept-Encoding", "gzip");
		
		/*
		 * Add Device-Token to the http header 
		 */
        Station station = DBManager.getInstance()
				.getTasksDbAdapter(this.context).getStation();

        if (station != null) {
        	httpGet.addHeader("Device-Token", station.mDeviceToken);
        }
        
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only exactly 200 counts as success: a 201 or 204 returns null just as a 404 does, so
			// the result cannot tell these cases apart.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();

				BufferedReader reader = null;
				// Only the first Content-Encoding header is checked, matched case-insensitively,
				// so "GZIP" also picks the decompressing reader; DefaultHttpClient does not unpack
				// gzip itself, so without this branch the caller would get compressed bytes read
				// as text.
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					Log.d("Confirm8",
							"Http Get Response With GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(content)));
				} else {
					Log.d("Confirm8",
							"Http Get Response WithOUT GZIP : len["
									+ entity.getContentLength() + "]");
					// InputStreamReader with no charset uses the platform default, which on
					// Android is UTF-8.
					reader = new BufferedReader(new InputStreamReader(content));
				}
					
				String line;
				// readLine drops line terminators, so a body "{\"a\":1}\n{\"b\":2}" comes back as
				// "{\"a\":1}{\"b\":2}"; JSON spread over lines still parses, since newlines
				// between its tokens are only whitespace.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				Log.d("Http Get Response:", response.toString());
				Log.i("Confirm8", "Response Json [" + builder.toString()
						+ "]");
			} else {
				Log.e("Confirm8", "Failed to download file");
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every exit, including the early null returns, so the client's connection is
			// released whether or not the body was read.
			client.getConnectionManager().shutdown();
		}
		jsonResponse = builder.toString();
		return jsonResponse;
	}

	/**
	 * Works step for step like the GET above, only with the DELETE verb: same headers, same
	 * 200-only rule, and the joined body or null as the result.
	 */
	public String makeDeleteRequest() {
		String jsonResponse = null;
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();

		final String prefix = context.getString(R.string.basic_auth_user) + ":"
				+ context.getString(R.string.basic_auth_pass);

		final String authorisation = Base64.encodeToString(
				prefix.getBytes(), Base64.NO_WRAP);

		String android_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		HttpDelete httpDelete = new HttpDelete(url);
		httpDelete.addHeader("Authorization", "Basic " + authorisation);
		httpDelete.addHeader("Device-uuid", android_id);
		httpDelete.addHeader("Device-description", Utils.getAndroidVersion());
		httpDelete.addHeader("Accept-Encoding", "gzip");
		
		/*
		 * Add Device-Token to the http header 
		 */
        Station station = DBManager.getInstance()
				.getTasksDbAdapter(this.context).getStation();

        if (station != null) {
        	httpDelete.addHeader("Device-Token", station.mDeviceToken);
        }
        
		try {
			HttpResponse response = client.execute(httpDelete);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// As with GET, any status other than 200 is logged and turned into null without
			// reading the reply body.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();

				BufferedReader reader = null;
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					Log.d("Confirm8",
							"Http Delete Response With GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(content)));
				} else {
					Log.d("Confirm8",
							"Http Delete Response WithOUT GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(content));
				}
				
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				Log.d("Http Delete Response:", response.toString());
				Log.i("Confirm8", "Response Json [" + builder.toString()
						+ "]");
			} else {
				Log.e("Confirm8", "Failed to download file");
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		jsonResponse = builder.toString();
		return jsonResponse;
	}

	// Get Domain Name
	public String makeGetDomainRequest() {
		// Unlike the other requests, this one authenticates with the separate domain credential
		// pair and sends no Device-uuid, Device-description or Device-Token header, so it never
		// reads the Android ID or the database.
		String jsonResponse = null;
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();

		final String prefix = context.getString(R.string.basic_auth_domain_user) + ":"
				+ context.getString(R.string.basic_auth_domain_pass);

		final String authorisation = Base64.encodeToString(
				prefix.getBytes(), Base64.NO_WRAP);

		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Authorization", "Basic " + authorisation);
		httpGet.addHeader("Accept-Encoding", "gzip");
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Same 200-only rule and gzip handling as the other text requests; the joined body is
			// returned.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();

				BufferedReader reader = null;
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					Log.d("Confirm8",
							"Http Get Response With GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(content)));
				} else {
					Log.d("Confirm8",
							"Http Get Response WithOUT GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(content));
				}
					
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				Log.d("Http Get Response:", response.toString());
				Log.i("Confirm8", "Response Json [" + builder.toString()
						+ "]");
			} else {
				Log.e("Confirm8", "Failed to download file");
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		jsonResponse = builder.toString();
		return jsonResponse;
	}
	
	/**
	 * Sends jsonString as the POST body and returns the reply text, or null on a non-200 status or
	 * an I/O or protocol failure.
	 */
	public String makePostRequest(String jsonString) {
		String jsonResponse = null;
		StringBuilder builder = new StringBuilder();

		final String prefix = context
				.getString(R.string.basic_auth_user)
				+ ":"
				+ context.getString(R.string.basic_auth_pass);

		final String authorisation = Base64.encodeToString(
				prefix.getBytes(), Base64.NO_WRAP);

		String android_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Authorization", "Basic " + authorisation);
		httpPost.addHeader("Device-uuid", android_id);
		httpPost.addHeader("Device-description", Utils.getAndroidVersion());
		httpPost.addHeader("Accept-Encoding", "gzip");

		/*
		 * Add Device-Token to the http header 
		 */
        Station station = DBManager.getInstance()
				.getTasksDbAdapter(this.context).getStation();

        if (station != null) {
        	httpPost.addHeader("Device-Token", station.mDeviceToken);
        }
        
		// A null jsonString sends the POST with no body at all; otherwise the text is encoded as
		// UTF-8 bytes whatever the platform default is.
		if (jsonString != null) {
			Log.d("Confirm8", "Json [" + jsonString + "]");
			try {
				StringEntity entity=new StringEntity(jsonString, HTTP.UTF_8);
				httpPost.setEntity(entity); 
			} catch (java.nio.charset.UnsupportedCharsetException e1) {
				e1.printStackTrace();
				return null;
			}
		}

		try {
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Unlike GET and DELETE, a failure here logs the actual status code, for example
			// "Error HTTP [500]", before returning null.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = null;
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					Log.d("Confirm8",
							"Http Post Response With GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(content)));
				} else {
					Log.d("Confirm8",
							"Http Post Response With GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(content));
				}

				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				Log.d("Http Post Response:", response.toString());
				Log.d("Json Response:", builder.toString());
			} else {
				Log.e("Confirm8", "Error HTTP [" + statusCode + "]");
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		jsonResponse = builder.toString();
		return jsonResponse;
	}

	/**
	 * Same flow as the POST above, with PUT as the verb: optional UTF-8 JSON body, 200-only
	 * success, and the joined reply text or null.
	 */
	public String makePutRequest(String jsonString) {
		String jsonResponse = null;
		StringBuilder builder = new StringBuilder();

		final String prefix = context
				.getString(R.string.basic_auth_user)
				+ ":"
				+ context.getString(R.string.basic_auth_pass);

		final String authorisation = Base64.encodeToString(
				prefix.getBytes(), Base64.NO_WRAP);

		String android_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		HttpClient client = new DefaultHttpClient();
		HttpPut httpPut = new HttpPut(url);
		httpPut.addHeader("Authorization", "Basic " + authorisation);
		httpPut.addHeader("Device-uuid", android_id);
		httpPut.addHeader("Device-description", Utils.getAndroidVersion());
		httpPut.addHeader("Accept-Encoding", "gzip");

		/*
		 * Add Device-Token to the http header 
		 */
        Station station = DBManager.getInstance()
				.getTasksDbAdapter(this.context).getStation();

        if (station != null) {
        	httpPut.addHeader("Device-Token", station.mDeviceToken);
        }
        
		// A null jsonString sends a PUT with no body; the request still carries every
		// authentication and device header.
		if (jsonString != null) {
			Log.d("Confirm8", "Json [" + jsonString + "]");
			try {
				StringEntity entity=new StringEntity(jsonString, HTTP.UTF_8);
				httpPut.setEntity(entity); 
			} catch (java.nio.charset.UnsupportedCharsetException e1) {
				e1.printStackTrace();
				return null;
			}
		}

		try {
			HttpResponse response = client.execute(httpPut);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = null;
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					Log.d("Confirm8",
							"Http Put Response With GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(content)));
				} else {
					Log.d("Confirm8",
							"Http Put Response With GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(content));
				}

				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				Log.d("Http Put Response:", response.toString());
				Log.d("Json Response:", builder.toString());
			} else {
				Log.e("Confirm8", "Error HTTP [" + statusCode + "]");
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		jsonResponse = builder.toString();
		return jsonResponse;
	}

	/**
	 * Uploads raw bytes with PUT under a fixed Content-Type of application/jpg and returns the
	 * reply text, or null on a non-200 status or an I/O or protocol failure.
	 */
	public String makePutBinaryRequest(byte data[]) {
		String jsonResponse = null;
		StringBuilder builder = new StringBuilder();

		final String prefix = context
				.getString(R.string.basic_auth_user)
				+ ":"
				+ context.getString(R.string.basic_auth_pass);

		final String authorisation = Base64.encodeToString(
				prefix.getBytes(), Base64.NO_WRAP);

		String android_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		HttpClient client = new DefaultHttpClient();
		HttpPut httpPut = new HttpPut(url);
		httpPut.addHeader("Authorization", "Basic " + authorisation);
		httpPut.addHeader("Device-uuid", android_id);
		httpPut.addHeader("Device-description", Utils.getAndroidVersion());
		httpPut.addHeader("Accept-Encoding", "gzip");
		// The Content-Type is set as a plain header here, while the text requests leave it to
		// their StringEntity.
		httpPut.addHeader("Content-Type", "application/jpg");
		
		/*
		 * Add Device-Token to the http header 
		 */
        Station station = DBManager.getInstance()
				.getTasksDbAdapter(this.context).getStation();

        if (station != null) {
        	httpPut.addHeader("Device-Token", station.mDeviceToken);
        }
		
		// A null array sends the PUT with no body, but with every header including the
		// Content-Type above.
		if (data != null) {
			httpPut.setEntity(new ByteArrayEntity(data));
		}

		try {
			HttpResponse response = client.execute(httpPut);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// The reply is read as text just like the JSON requests, gzip-decoded when marked,
			// with its lines joined without separators.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = null;
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					Log.d("Confirm8",
							"Http Put Response With GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(content)));
				} else {
					Log.d("Confirm8",
							"Http Put Response With GZIP : len["
									+ entity.getContentLength() + "]");
					reader = new BufferedReader(new InputStreamReader(content));
				}

				String line=null;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				Log.d("Http Put Response:", response.toString());
				Log.d("Json Response:", builder.toString());
			} else {
				Log.e("Confirm8", "Error HTTP [" + statusCode + "]");
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		// Reached only after a 200 reply was fully read, so a null result always means failure and
		// never an empty body.
		jsonResponse = builder.toString();
		return jsonResponse;
	}
}
