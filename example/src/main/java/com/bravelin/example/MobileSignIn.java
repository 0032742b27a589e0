package com.bravelin.example;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.mobile.Application;
import com.bravelin.whd.mobile.DirectAction;
import com.bravelin.whd.mobile.MobileMain;
import com.bravelin.whd.ui.TicketSearch;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

/**
 * Plays the browser for the mobile UI: starts the mobile application with the settings file named
 * by -DWHDconfig (a database the web UI has set up, e.g. by SignIn), opens the default direct
 * action, signs in with the tech's user name and password given as arguments and prints the
 * tech's tickets and the tech's groups' tickets.
 *
 *     java -DWHDconfig=whd.properties -cp ... com.bravelin.example.MobileSignIn admin admin
 */
public class MobileSignIn {

    public static void main(String[] args) {
        System.setProperty("WOApplication.main.returns", "true");
        Application.main(new String[0]);
        WOApplication application = WOApplication.application();
        WOContext context = application.createContextForRequest(new WORequest("GET", "/wa/", "HTTP/1.1", null, null, null));
        MobileMain main = (MobileMain) new DirectAction(context.request()).defaultAction();
        main.loginId = args[0];
        main.password = args[1];
        WOComponent home = main.authenticate();
        if (home == null) {
            System.out.println(main.dialogMessage);
            System.exit(1);
        }
        System.out.println(home.getClass().getName());
        for (String list : new String[] {"MobileMyTickets", "MobileGroupTickets"}) {
            TicketSearch page = (TicketSearch) application.pageWithName(list, context);
            System.out.println(list + ": " + page.ticketDG.allObjects().count() + " tickets");
            for (Object ticket : page.ticketDG.displayedObjects()) {
                System.out.println("  " + ((JobTicket) ticket).jobTicketId() + " " + ((JobTicket) ticket).subject());
            }
        }
        System.exit(0);
    }
}
