/* Stand-in for WebObjects' com.webobjects.appserver.WOApplication: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation._NSUtilities;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The application: made by main(argv, applicationClass), it hands out sessions, contexts and pages and
 * answers requests given to dispatchRequest. There is no HTTP server: whoever plays the browser calls
 * these methods. System properties: WOApplicationName (default: the class's simple name),
 * WOApplicationPath (default: ./Name.woa), WOCGIAdaptorURL (default: http://localhost/cgi-bin/WebObjects),
 * WOApplication.main.returns=true (main returns after the launch instead of waiting for terminate()).
 */
public class WOApplication implements NSKeyValueCodingAdditions {
    public static final String ApplicationWillFinishLaunchingNotification = "ApplicationWillFinishLaunchingNotification";
    public static final String ApplicationDidFinishLaunchingNotification = "ApplicationDidFinishLaunchingNotification";

    private static WOApplication _application;

    private final Map<String, WOSession> _sessions = new ConcurrentHashMap<>();
    private final Object _requestLock = new Object();
    private final CountDownLatch _terminated = new CountDownLatch(1);
    private boolean _allowsConcurrentRequestHandling;
    private WOResourceManager _resourceManager;

    public WOApplication() {
        _application = this;
    }

    public static WOApplication application() {
        return _application;
    }

    /**
     * Makes the application, posts the launch notifications and runs it until terminate(). Short class
     * names resolve in the application's package first, then in the other packages beside it.
     */
    public static void main(String[] argv, Class applicationClass) {
        _NSUtilities.registerPackage(applicationClass.getPackage().getName());
        _registerPackagesBeside(applicationClass);
        WOApplication application;
        try {
            application = (WOApplication) applicationClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new NSForwardException(e, "Cannot create the application " + applicationClass.getName());
        }
        NSNotificationCenter.defaultCenter().postNotification(ApplicationWillFinishLaunchingNotification, application);
        NSNotificationCenter.defaultCenter().postNotification(ApplicationDidFinishLaunchingNotification, application);
        if (!Boolean.getBoolean("WOApplication.main.returns")) {
            application.run();
        }
    }

    /** Waits until terminate(). */
    public void run() {
        try {
            _terminated.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void terminate() {
        _terminated.countDown();
    }

    public String name() {
        return System.getProperty("WOApplicationName", getClass().getSimpleName());
    }

    /** The application's folder (its .woa). */
    public String path() {
        return System.getProperty("WOApplicationPath", new File(System.getProperty("user.dir"), name() + ".woa").getAbsolutePath());
    }

    /** The web server's URL of the WebObjects adaptor (property WOCGIAdaptorURL). */
    public String cgiAdaptorURL() {
        return System.getProperty("WOCGIAdaptorURL", "http://localhost/cgi-bin/WebObjects");
    }

    public WOResourceManager resourceManager() {
        if (_resourceManager == null) {
            _resourceManager = new WOResourceManager();
        }
        return _resourceManager;
    }

    public String componentRequestHandlerKey() {
        return "wo";
    }

    public String directActionRequestHandlerKey() {
        return "wa";
    }

    public void setAllowsConcurrentRequestHandling(boolean allows) {
        _allowsConcurrentRequestHandling = allows;
    }

    /** A new page of the named component class (full or short name; null means "Main"), awake in the context. */
    public WOComponent pageWithName(String name, WOContext context) {
        Class<?> componentClass = _classNamed(name == null ? "Main" : name);
        if (componentClass == null || !WOComponent.class.isAssignableFrom(componentClass)) {
            throw new IllegalArgumentException("pageWithName(): no component named " + name);
        }
        WOComponent page = (WOComponent) _newInstance(componentClass, WOContext.class, context);
        page._awakeInContext(context);
        return page;
    }

    protected Class _sessionClass() {
        return WOSession.class;
    }

    public WOSession createSessionForRequest(WORequest request) {
        return (WOSession) _newInstance(_sessionClass(), null, null);
    }

    public WOContext createContextForRequest(WORequest request) {
        return new WOContext(request);
    }

    /** The stored session of that ID, awake in the context; null if there is none or it has timed out. */
    public WOSession restoreSessionWithID(String sessionID, WOContext context) {
        _removeTimedOutSessions();
        WOSession session = sessionID == null ? null : _sessions.get(sessionID);
        if (session == null) {
            return null;
        }
        context._setSession(session);
        session._awakeInContext(context);
        return session;
    }

    /** Ends the context's cycle: its components and session sleep, the page is kept, a terminated session is dropped. */
    public void saveSessionForContext(WOContext context) {
        for (WOComponent component : context._awakeComponents().immutableClone()) {
            component._sleepInContext(context);
        }
        if (!context.hasSession()) {
            return;
        }
        WOSession session = context.session();
        if (context.page() != null && !session.isTerminating()) {
            session.savePage(context.page());
        }
        session._sleepInContext(context);
        if (session.isTerminating()) {
            _sessions.remove(session.sessionID());
        }
    }

    /**
     * Answers a request: ".../wa/[Class/]action" runs a direct action (class by short name, default
     * "DirectAction"); ".../wo/sessionID/contextID.senderID" restores that page and runs
     * takeValuesFromRequest and invokeAction on it; no key shows pageWithName(null). If the cycle has a
     * session, the response carries the cookie "wosid" and the header "x-webobjects-context-id" naming
     * the page it shows.
     */
    public WOResponse dispatchRequest(WORequest request) {
        if (_allowsConcurrentRequestHandling) {
            return _dispatchRequest(request);
        }
        synchronized (_requestLock) {
            return _dispatchRequest(request);
        }
    }

    public WOResponse handleException(Exception exception, WOContext context) {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        System.err.print(trace);
        WOResponse response = new WOResponse();
        response.setStatus(500);
        response.appendContentString("<html><body><h1>" + WOMessage.stringByEscapingHTMLString(String.valueOf(exception)) + "</h1><pre>"
                + WOMessage.stringByEscapingHTMLString(trace.toString()) + "</pre></body></html>");
        return response;
    }

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }

    public Object valueForKeyPath(String keyPath) {
        return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
    }

    public void takeValueForKeyPath(Object value, String keyPath) {
        NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
    }

    void _newSessionInContext(WOContext context) {
        _removeTimedOutSessions();
        WOSession session = createSessionForRequest(context.request());
        _sessions.put(session.sessionID(), session);
        context._setSession(session);
        session._awakeInContext(context);
    }

    /** A timed-out session is dropped, and terminated unless it is still serving a request. */
    private void _removeTimedOutSessions() {
        for (WOSession session : _sessions.values()) {
            if (session._isTimedOut() && _sessions.remove(session.sessionID()) != null && session.context() == null) {
                session.terminate();
            }
        }
    }

    private WOResponse _dispatchRequest(WORequest request) {
        WOContext context = createContextForRequest(request);
        WOResponse response;
        try {
            WOActionResults results;
            if (componentRequestHandlerKey().equals(request.requestHandlerKey())) {
                results = _componentAction(request, context);
            } else if (request.requestHandlerKey() == null) {
                results = pageWithName(null, context);
            } else {
                results = _directAction(request, context);
            }
            response = results == null ? new WOResponse() : results.generateResponse();
        } catch (Exception e) {
            response = handleException(e, context);
        }
        saveSessionForContext(context);
        if (context.hasSession() && !context.session().isTerminating()) {
            response.addCookie(new WOCookie("wosid", context.session().sessionID(), "/", null, -1, false));
            response.setHeader(context.contextID(), "x-webobjects-context-id");
        }
        return response;
    }

    private WOActionResults _componentAction(WORequest request, WOContext context) {
        String sessionID = request.sessionID();
        WOSession session = restoreSessionWithID(sessionID, context);
        if (session == null) {
            throw new IllegalStateException("No session " + sessionID + " (it has ended or timed out)");
        }
        String path = request.requestHandlerPath();
        String ids = path.substring(path.indexOf('/') + 1);
        String contextID = ids.indexOf('.') < 0 ? ids : ids.substring(0, ids.indexOf('.'));
        WOComponent page = session.restorePageForContextID(contextID);
        if (page == null) {
            throw new IllegalStateException("No page for context " + contextID + " in session " + sessionID);
        }
        context._setPage(page);
        page.ensureAwakeInContext(context);
        session.takeValuesFromRequest(request, context);
        WOActionResults results = session.invokeAction(request, context);
        return results == null ? page : results;
    }

    private WOActionResults _directAction(WORequest request, WOContext context) {
        String path = request.requestHandlerPath();
        String[] parts = path.length() == 0 ? new String[0] : path.split("/");
        Class<?> actionClass = parts.length > 0 ? _directActionClass(parts[0]) : null;
        String actionName = parts.length > 1 ? parts[1] : "default";
        if (actionClass == null) {
            actionClass = _directActionClass("DirectAction");
            actionName = parts.length > 0 ? parts[0] : "default";
        }
        if (actionClass == null) {
            throw new IllegalArgumentException("No direct action class for " + path);
        }
        WODirectAction action = (WODirectAction) _newInstance(actionClass, WORequest.class, request);
        return action.performActionNamed(actionName);
    }

    private Class<?> _directActionClass(String name) {
        Class<?> found = _classNamed(name);
        return found != null && WODirectAction.class.isAssignableFrom(found) ? found : null;
    }

    /** A short name is looked for in the application's package first. */
    private Class<?> _classNamed(String name) {
        if (name.indexOf('.') < 0) {
            Class<?> found = _NSUtilities.classWithName(getClass().getPackage().getName() + "." + name);
            if (found != null) {
                return found;
            }
        }
        return _NSUtilities.classWithName(name);
    }

    private static Object _newInstance(Class<?> type, Class<?> argumentType, Object argument) {
        try {
            if (argumentType == null) {
                return type.getDeclaredConstructor().newInstance();
            }
            return type.getDeclaredConstructor(argumentType).newInstance(argument);
        } catch (InvocationTargetException e) {
            throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new NSForwardException(e, "Cannot create an instance of " + type.getName());
        }
    }

    /** Like the classes of an application bundle: the packages in the class folder or jar of the application class. */
    private static void _registerPackagesBeside(Class<?> applicationClass) {
        TreeSet<String> packages = new TreeSet<>();
        try {
            Path root = Paths.get(applicationClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(f -> f.toString().endsWith(".class") && !f.getParent().equals(root))
                            .forEach(f -> packages.add(root.relativize(f.getParent()).toString().replace(File.separatorChar, '.')));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && n.indexOf('/') > 0)
                            .forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
                }
            }
        } catch (Exception e) {
            return; // no class folder or jar to read: short names resolve in the application's package only
        }
        packages.forEach(_NSUtilities::registerPackage);
    }
}
