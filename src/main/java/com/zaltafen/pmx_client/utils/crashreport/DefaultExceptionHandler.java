/*
 * Works as the default uncaught-exception handler: it writes a crash report before the app dies,
 * then passes the exception to the handler it replaced. The report, stack trace included, is saved
 * as Gson JSON to a private file named from the current time with a .stacktrace suffix.
 * ExceptionHandler later finds and uploads that file.
 */
package com.zaltafen.pmx_client.utils.crashreport;

import android.content.Context;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		this.defaultExceptionHandler = uncaughtExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Captures the full stack trace text, causes included, in memory.
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		try {
			String stacktraceFileName = String.valueOf(System.currentTimeMillis()) + ".stacktrace";
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(PMXApplication.getInstance().openFileOutput(stacktraceFileName, Context.MODE_PRIVATE));
			outputStreamWriter.write(new Gson().toJson(getCrashReport(result)));
			outputStreamWriter.close();

			DebugLogger.i("CrashReport was saved to report...");

		} catch (Exception ee) {
			ee.printStackTrace();
		}

		// Runs whether or not saving succeeded, so the previous handler's behaviour is kept even
		// when the write fails.
		defaultExceptionHandler.uncaughtException(t, e);
	}

	private CrashReport getCrashReport(StringWriter result) {
		CrashReport report = new CrashReport(PMXApplication.getInstance());
		report.setStacktrace(result.toString());
		return report;
	}
}
