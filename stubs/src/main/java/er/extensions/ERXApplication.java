/* Stand-in for Project Wonder's er.extensions.ERXApplication: part of a plain host for this program, no HTTP server, no templates (see README). */
package er.extensions;

import com.webobjects.appserver.WOApplication;

/** Wonder's application base class; here a plain WOApplication. */
public abstract class ERXApplication extends WOApplication {

    public static void main(String[] argv, Class applicationClass) {
        WOApplication.main(argv, applicationClass);
    }
}
