/*
 * Installs the crash-saving handler and uploads crash reports left from earlier runs. register
 * does both on a new background thread. It wraps the current default handler in a
 * DefaultExceptionHandler unless one is already installed, then calls submitStackTraces. That
 * method lists every .stacktrace file in the app's files directory, reads each one and POSTs its
 * JSON to CrashReport.getExceptionUrl(). A file is deleted only after a 200 response, so failed
 * uploads are sent again on a later call.
 */
package com.zaltafen.pmx_client.utils.crashreport;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ExceptionHandler {

	private static final String FILE_EXTENSION = ".stacktrace";

	public static void register() {
		new Thread() {
			@Override
			public void run() {
				// The handler goes in first, so a crash while the reports upload is still recorded.
				UncaughtExceptionHandler currentExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
				// This check stops repeated register calls from wrapping the custom handler inside
				// itself again.
				if (!(currentExceptionHandler instanceof DefaultExceptionHandler)) {
					DefaultExceptionHandler customExceptionHandler = new DefaultExceptionHandler(currentExceptionHandler);
					Thread.setDefaultUncaughtExceptionHandler(customExceptionHandler);
				}

				submitStackTraces();
			}
		}.start();
	}

	public static void submitStackTraces() {
		try {
			String[] list = searchForStackTraces();
			// dir.list returns null when the files directory cannot be listed.
			if ((list != null) && (list.length > 0)) {
				// One try surrounds the whole loop, so an exception on one file skips every file
				// after it until the next call.
				for (String stackTraceFileName : list) {
					sendPostRequestForFile(stackTraceFileName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String[] searchForStackTraces() {
		File dir = PMXApplication.getInstance().getFilesDir();

		return dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.endsWith(FILE_EXTENSION));
			}
		});
	}

	private static void sendPostRequestForFile(String fileName) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(CrashReport.getExceptionUrl());

		httpPost.setEntity(new StringEntity(getCrashReport(fileName)));
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setHeader("Accept", "application/json");

		deleteFileOnRequestSuccess(fileName, httpClient.execute(httpPost));
	}

	private static void deleteFileOnRequestSuccess(String fileName, HttpResponse response) {
		// Any status other than 200, including other 2xx codes, keeps the file.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			DebugLogger.i("CrashReport was send...");
			PMXApplication.getInstance().deleteFile(fileName);
		}
	}

	private static String getCrashReport(String stackTraceFileName) throws IOException {
		InputStream inputStream = PMXApplication.getInstance().openFileInput(stackTraceFileName);
		StringBuilder builder = new StringBuilder();

		if (inputStream != null) {
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			// Line breaks are dropped, which leaves the JSON unchanged because Gson's default
			// output is one line with newlines inside strings escaped.
			while ((line = buffreader.readLine()) != null) {
				builder.append(line);
			}

			inputStream.close();
		}

		return builder.toString();
	}
}
