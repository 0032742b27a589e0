/*
 * Exposes the application version, Java runtime, operating system and memory figures as display
 * strings, with path lists split and rejoined using HTML line breaks. It also flips a flag that
 * shows or hides the system property table.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSNumberFormatter;

import java.io.File;

public class JavaSystemProperties extends DetailComponent {

	public JavaSystemProperties(WOContext context) {
		super(context);
	}

	public boolean isSysParamTableVisible = false;

	public Preference aPreference;
	public DialogMessage dialogMessage;

    public String version() {return AppProperties.appVersion();}

    public String javaExtDirs() {
        String res = System.getProperty("java.ext.dirs");
        // The delimiter set covers both ':' and ';', and rejoining with "<br>:" puts each entry
        // after the first on a new line.
        String[] tokens = MDSUtils.readTokens(res, ":;");
        res = MDSUtils.joinStringArrayWithToken(tokens, "<br>:");
        return res;
    }

    public String javaVersion() {
        return System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")";
    }

    public String javaClasspath() {
        String res = System.getProperty("java.class.path");
        String[] tokens = MDSUtils.readTokens(res, File.pathSeparator);
        res = MDSUtils.joinStringArrayWithToken(tokens, "<br>" + File.pathSeparator);
        return res;
    }

    public String javaOSInfo() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (user '" + System.getProperty("user.name") + "')";
    }

    public String javaHome() {
        return System.getProperty("java.home");
    }

    public String javaMemoryUsage() {
        final NSNumberFormatter fmt = new NSNumberFormatter("#,##0.0");
        final Runtime rt = Runtime.getRuntime();
        // Megabytes here are decimal: 200,000,000 bytes free and 500,000,000 total give "300.0MB
        // used, 500.0MB total (60%)".
        float freeMem = rt.freeMemory() / 1000000f;
        float totalMem = rt.totalMemory() / 1000000f;
        float usedMem = totalMem - freeMem;
        String usedMemStr = fmt.stringForObjectValue(new Float(usedMem));
        String totalMemStr = fmt.stringForObjectValue(new Float(totalMem));
        // The int cast truncates, so 59.9 percent shows as 59.
        String percentUsedStr = String.valueOf((int)(usedMem/totalMem*100));
        return usedMemStr + "MB used, " + totalMemStr + "MB total (" + percentUsedStr + "%)";
    }

    public String javaGraphics() {
        // Headless is reported only when the property equals "true" ignoring case, so an unset
        // property reads as not headless.
        return System.getProperty("java.awt.graphicsenv") + (("true".equalsIgnoreCase(System.getProperty("java.awt.headless"))) ? " (headless)" : " (not headless)");
    }

    public WOComponent toggleSysParamTableVisible() {
        isSysParamTableVisible = !isSysParamTableVisible;
        // Returning null keeps the current page, which is redrawn with the table flag flipped.
        return null;
    }

}
