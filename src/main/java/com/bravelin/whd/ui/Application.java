package com.bravelin.whd.ui;

import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.daemon.DaemonDBManager;
import com.bravelin.whd.report.ReportRegistry;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver.WOSession;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * The web UI application. Its constructor sets up logging, the labels and the report plug-ins;
 * the database is checked when the first page asks for it.
 */
public class Application extends MDSApplication {
	private static Logger _logger;

	/** The folder on the class path that holds one folder (or jar) per report plug-in. */
	public static final String REPORT_PLUGINS_FOLDER = "reports";

	private final DaemonDBManager _dbManager = new DaemonDBManager();

	private String _activeSessionId = null;

	private BBCodeFormatter _bbCodeFormatter = null;

	public Application() {
		super();

		_logger = rootLogger();
		LoggerUtils.initLoggersForApplication(_logger, application());
		_logger.info("Welcome to " + name() + "!");

		if (!AppProperties.isVersionValid()) {
			_logger.error("Invalid application version " + AppProperties.appVersion() + ". Terminating.");
			terminate();
		}
		if (AppProperties.isHosted() && !AppProperties.isValidHosted()) {
			_logger.error("Invalid hosted configuration. Terminating.");
			terminate();
		}
		setAllowsConcurrentRequestHandling(AppProperties.isConcurrentRequestsAllowed());

		LocalizationUtils.defaultTranslationDictionary();

		URL pluginFolder = Application.class.getClassLoader().getResource(REPORT_PLUGINS_FOLDER);
		if (pluginFolder != null) {
			File pluginDir;
			try {
				pluginDir = new File(pluginFolder.toURI());
			} catch (URISyntaxException | IllegalArgumentException e) {
				pluginDir = new File(pluginFolder.getFile());
			}
			ReportRegistry.getDefaultInstance().loadReports(pluginDir);
		} else {
			_logger.warn("No report plug-ins folder '" + REPORT_PLUGINS_FOLDER + "' on the class path.");
		}
	}

	public static void main(String argv[]) {
		WOApplication.main(argv, Application.class);
	}

	protected Class _sessionClass() {
		return HelpdeskSession.class;
	}

	/**
	 * A null page name falls back to the login page.
	 */
	public WOComponent pageWithName(String name, WOContext context) {
		if (name == null) {
			name = "com.bravelin.whd.ui.Main";
		}
		return super.pageWithName(name, context);
	}

	public WOResponse dispatchRequest(WORequest aRequest) {
		LoggerUtils.initNdcIfNecessary();
		NDC.push(aRequest.applicationNumber() + " (" + aRequest.sessionID() + ")");
		try {
			return super.dispatchRequest(aRequest);
		} finally {
			NDC.pop();
		}
	}

	/**
	 * True once the saved connection works, the models are loaded and the database is up to
	 * date; checked again whenever the saved connection changes.
	 */
	public boolean isDatabaseConnectionValidated() {
		return _dbManager.isOkayToUseDatabase();
	}

	/**
	 * A licence for a single tech allows one tech session at a time: the session of the tech who
	 * signed in before is ended. Null when the tech signs out.
	 */
	public synchronized void setActiveSessionId(String sessionId) {
		if (_activeSessionId != null && sessionId != null && !_activeSessionId.equals(sessionId)) {
			WOContext context = createContextForRequest(new WORequest("GET", "/", "HTTP/1.0", null, null, null));
			WOSession previousSession = restoreSessionWithID(_activeSessionId, context);
			if (previousSession != null) {
				_logger.info("Ending session " + _activeSessionId + ": another tech signed in.");
				previousSession.terminate();
				saveSessionForContext(context);
			}
		}
		_activeSessionId = sessionId;
	}

	public boolean isDemoMode() {
		return AppProperties.isDemo();
	}

	public static boolean sqlDebug() {
		return AppProperties.isSqlDebugMode();
	}

	public BBCodeFormatter bbCodeFormatter() {
		if (_bbCodeFormatter == null) {
			_bbCodeFormatter = new BBCodeFormatter();
		}
		return _bbCodeFormatter;
	}
}
