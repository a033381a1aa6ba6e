/*
 * Runs downloads one at a time on the IntentService worker thread, while cancel requests are
 * recorded at once on the main thread in a shared concurrent map. Each download checks that map
 * before it starts and after every read, so a cancel stops it between buffers. Every broadcast
 * carries all the extras of the request that caused it. The target file is deleted unless the
 * download completes.
 */
package com.norverex.kesayangankusamudracinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService
{
	/**
	 * The TIMESTAMP of the last CANCEL for each URI. A download of that URI requested at or
	 * before it is cancelled.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/*
	 * A CANCEL is handled here on the main thread, so it reaches a download that is running on
	 * the worker thread as well as one still in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(null != intent && "com.norverex.kesayangankusamudracinta.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// A cancel without TIMESTAMP uses the current time, covering every download of that
			// URI requested so far; a later cancel for the same URI overwrites the earlier time.
			cancelTimes.put(intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI"), intent.getLongExtra("com.norverex.kesayangankusamudracinta.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel intent is still queued, and onHandleIntent drops it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent intent)
	{
		Long cancel_time = cancelTimes.get(intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI"));
		// Example: a cancel stamped 1000 stops requests stamped 1000 or earlier, while one stamped
		// 1001 still runs; a request without TIMESTAMP counts as 0, so any recorded cancel for its
		// URI stops it.
		return null != cancel_time && intent.getLongExtra("com.norverex.kesayangankusamudracinta.extra.TIMESTAMP", 0) <= cancel_time;
	}

	private void broadcast(Intent broadcast_intent, Intent request, String name)
	{
		broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast." + name);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras put on broadcast_intent beforehand, such as progress or an error message, are
		// kept, and the request's extras are added on top.
		broadcast_intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(null == intent || "com.norverex.kesayangankusamudracinta.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// cancel requests are handled in onStartCommand
			return;
		}
		// Checked before connecting, so a request cancelled while queued never opens a connection.
		if(isCancelled(intent))
		{
			broadcast(new Intent(), intent, "CANCELLED");
			return;
		}
		broadcast(new Intent(), intent, "DOWNLOADING");
		File to_file = new File(intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.TO_PATH"));
		Intent result_intent = new Intent();
		String result = "DOWNLOADED";
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.ACCEPT_HEADER");
			if(null != accept)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// Any code but 200, for example 206 or 404, becomes an ERROR whose message has the
			// code and reason.
			if(HttpURLConnection.HTTP_OK != connection.getResponseCode())
			{
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String content_type = connection.getContentType();
			ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra("com.norverex.kesayangankusamudracinta.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, so "text/html; charset=UTF-8"
			// is checked as "text/html", matched exactly against the list.
			if(null != content_type && null != unacceptable_mime_types && unacceptable_mime_types.contains(content_type.split(";")[0].trim()))
			{
				throw new IOException("Unacceptable content type " + content_type);
			}
			// getContentLength is -1 when the length is unknown, and receivers get that -1 as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long progress = 0;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to_file))
			{
				byte[] buffer = new byte[8192];
				int count;
				while(-1 != (count = in.read(buffer)))
				{
					// Checked after each read and before writing, so a cancel takes effect within
					// one 8192-byte buffer and the partial file is deleted below.
					if(isCancelled(intent))
					{
						result = "CANCELLED";
						break;
					}
					out.write(buffer, 0, count);
					progress += count;
					Intent progress_intent = new Intent();
					progress_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.PROGRESS_BYTES", progress);
					progress_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.TOTAL_BYTES", total);
					// One PROGRESS broadcast per buffer, carrying the running byte count.
					broadcast(progress_intent, intent, "PROGRESS");
				}
			}
		}
		catch(IOException e)
		{
			result = "ERROR";
			result_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.ERROR_MESSAGE", e.toString());
		}
		finally
		{
			if(null != connection)
			{
				// finally disconnects even when the response code or content type check throws.
				connection.disconnect();
			}
		}
		if(!"DOWNLOADED".equals(result))
		{
			// Any result but DOWNLOADED removes the target; when the failure came before the file
			// was opened, delete just returns false.
			to_file.delete();
		}
		// The final broadcast goes out after all PROGRESS ones, with ERROR_MESSAGE present only on
		// an error.
		broadcast(result_intent, intent, result);
	}
}
