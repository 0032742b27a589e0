package com.bravelin.whd;

import com.bravelin.util.MDSProgressStatus;
import com.bravelin.whd.ui.Application;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSDictionary;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Plays the browser for the tests. The web application is started once per test JVM (surefire
 * forks one for each test class) against its own MariaDB database, and each TestHost is one
 * browser with its own session.
 */
public final class TestHost {

    private static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/";

    /**
     * Creates the database of that name anew (a name starting with whd, the databases of user
     * whd), then starts the application of that class through its main with a settings file
     * holding the given lines.
     */
    public static synchronized void start(Class<?> applicationClass, String database, String settings) throws Exception {
        recreateDatabase(database);
        File config = new File(Files.createTempDirectory("whd").toFile(), "whd.properties");
        try (FileWriter writer = new FileWriter(config)) {
            writer.write(settings);
        }
        System.setProperty(AppProperties.CONFIG_FILE_PROPERTY, config.getPath());
        System.setProperty("WOApplication.main.returns", "true");
        System.setProperty("java.awt.headless", "true");
        applicationClass.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    }

    /** The program's MySQL settings, pointing at the database of that name. */
    public static String mysqlSettings(String database) {
        return "whd.db.subprotocol=mysql\nwhd.db.host=127.0.0.1\nwhd.db.port=3306\nwhd.db.name=" + database
                + "\nwhd.db.username=whd\nwhd.db.password=whd\nwhd.db.embedded=NO\n";
    }

    /** The database set up through the program's own setup path. */
    public static void setUpDatabase() throws Throwable {
        HelpDeskDBLoader.updateDatabase(new MDSProgressStatus("Setting up the test database", 0, 0));
    }

    /** The web application on a new database of that name, set up through the program's own setup path. */
    public static synchronized WOApplication startWithNewDatabase(String database) throws Throwable {
        if (WOApplication.application() == null) {
            start(Application.class, database, mysqlSettings(database));
            setUpDatabase();
        }
        return WOApplication.application();
    }

    public static void recreateDatabase(String database) throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB_URL, "whd", "whd");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP DATABASE IF EXISTS " + database);
            statement.executeUpdate("CREATE DATABASE " + database + " CHARACTER SET utf8mb4");
        }
    }

    private final WOApplication _application = WOApplication.application();
    private String _sessionID;
    private WOContext _context;

    /** A browser with a new session. */
    public TestHost() {
        _context = _application.createContextForRequest(request("/"));
        _sessionID = _context.session().sessionID();
    }

    public static WORequest request(String path) {
        return new WORequest("GET", "/cgi-bin/WebObjects/Helpdesk.woa" + path, "HTTP/1.1", null, null, null);
    }

    /** Ends the cycle under way and starts the next one in this browser's session. */
    public WOContext nextCycle() {
        _application.saveSessionForContext(_context);
        _context = _application.createContextForRequest(request("/wo/" + _sessionID));
        _application.restoreSessionWithID(_sessionID, _context);
        return _context;
    }

    public WOContext context() {
        return _context;
    }

    /** The page of that name, shown in a new cycle. */
    public WOComponent page(String name) {
        nextCycle();
        return _application.pageWithName(name, _context);
    }

    /** Signs in on the login page (Main) with that login and password, and returns the page it lands on. */
    public WOActionResults signIn(String loginId, String password) {
        WOComponent main = page("Main");
        main.takeValueForKey(loginId, "loginId");
        main.takeValueForKey(password, "password");
        return click(main, "authenticate");
    }

    /** Makes child a subcomponent of parent, as the parent's template would, with bindings to parent keys. */
    public static <T extends WOComponent> T embed(T child, WOComponent parent, NSDictionary<String, ?> bindings) {
        child._setParent(parent, bindings, null);
        return child;
    }

    /** Calls the component's action in a new cycle, as a click on it would, and returns the page it answers. */
    public WOActionResults click(WOComponent component, String action) {
        nextCycle();
        return (WOActionResults) component.valueForKey(action);
    }

    /** What the page writes into its response. */
    public static String render(WOActionResults results) {
        return results.generateResponse().contentString();
    }
}
