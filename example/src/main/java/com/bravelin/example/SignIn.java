package com.bravelin.example;

import com.bravelin.whd.ui.Application;
import com.bravelin.whd.ui.DBConfigPanel;
import com.bravelin.whd.ui.DBUpdateProgress;
import com.bravelin.whd.ui.Main;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

/**
 * Plays the browser for the web UI: starts the application with the settings file named by
 * -DWHDconfig, opens a session, shows the login page, signs in with the user name and password
 * given as arguments and prints the page it lands on. On a new database it first clicks
 * "Continue" on the connection panel that the login page shows, which sets the database up.
 *
 *     java -DWHDconfig=whd.properties -cp ... com.bravelin.example.SignIn admin admin
 */
public class SignIn {

    public static void main(String[] args) throws InterruptedException {
        System.setProperty("WOApplication.main.returns", "true");
        Application.main(new String[0]);
        WOApplication application = WOApplication.application();
        WOContext context = application.createContextForRequest(new WORequest("GET", "/", "HTTP/1.1", null, null, null));
        Main main = (Main) application.pageWithName("Main", context);

        if (main.showDBConfig && "3".equals(main.dbConfigCurrentStep)) {
            DBConfigPanel panel = (DBConfigPanel) main.pageWithName("DBConfigPanel");
            panel._setParent(main, null, null);
            WOComponent page = panel.step3Continue();
            page.generateResponse();
            while (page instanceof DBUpdateProgress) {
                Thread.sleep(1000);
                page = ((DBUpdateProgress) page).refresh();
            }
            main = (Main) page;
        }

        main.loginId = args[0];
        main.password = args[1];
        WOComponent landed = main.authenticate();
        if (landed == null) {
            landed = main;
            System.out.println(main.showDBConfig ? main.dbConfigMessage : main.dialogMessage);
        }
        System.out.println(landed.getClass().getName());
        System.out.println(landed.generateResponse().contentString());
        application.saveSessionForContext(context);
        System.exit(0);
    }
}
