/*
 * Page component that shows one report under three tabs (individual, group, billing) and tracks
 * the name of the nested component to display. The type code passed to setReportType sets the type
 * label and the tab captions built from it, so set it before the labels render. Each tab action
 * resets the inherited tab flags, raises one flag, switches the component name and sets
 * defaultAction. The constructor opens the individual tab.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ReportContainer extends DetailComponent
{

    public int reportType;
    public String typeString;
    public String componentName;
    public boolean defaultAction;
    public boolean containerReset;
    public String individualBg;
    public String groupBg;

    public String tab1Label;
    public String tab2Label;
    public String tab3label;

    /**
     * Report type codes read by setReportType; SURVEY_REPORT has no case there.
     */
    public static final int TECHNICIAN_REPORT = 1;
    public static final int LOCATION_REPORT = 2;
    public static final int DEPARTMENT_REPORT = 3;
    public static final int PROBLEM_TYPE_REPORT = 4;
    public static final int TECH_GROUP_REPORT = 5;
    public static final int LOCATION_GROUP_REPORT = 6;
    public static final int SURVEY_REPORT = 7;

    public ReportContainer(WOContext context) 
    {
        super(context);
        // Starts every new instance on the individual tab, so componentName is set before the
        // first render.
        goIndividual();
    }


    public int reportType()
    {
        return reportType;
    }


    public void setReportType(int newReportType)
    {
        reportType = newReportType;

        // Maps the code to a singular label; any unmatched code, SURVEY_REPORT included, keeps the
        // previous typeString.
        switch (reportType) {
            case TECHNICIAN_REPORT:
                setTypeString("Technician");
                break;
            case LOCATION_REPORT:
                setTypeString("Location");
                break;
            case DEPARTMENT_REPORT:
                setTypeString("Department");
                break;
            case TECH_GROUP_REPORT:
                setTypeString("Tech Group");
                break;
            case PROBLEM_TYPE_REPORT:
                setTypeString("Problem Type");
                break;
            case LOCATION_GROUP_REPORT:
                setTypeString("Location Group");
                break;
        }
        // The labels contain &nbsp; markup, so they must be rendered unescaped. The plural is made
        // by adding "s".
        tab1Label = "Individual&nbsp;" + typeString;
        // For LOCATION_REPORT this gives "All&nbsp;Locations".
        tab2Label = "All&nbsp;" + typeString + "s";
        tab3label = "Billing";
    }


    public String typeString()
    {
        return typeString;
    }


    public void setTypeString(String newTypeString)
    {
        typeString = newTypeString;
    }


    public WOComponent goIndividual()
    {
        resetTabs();
        tab1 = true;
        setComponentName("IndividualReport");
        setDefaultAction(true);
        // Returning null keeps the response on the current page, which is redrawn with the new
        // tab.
        return null;
    }


    public WOComponent goGroup()
    {
        resetTabs();
        tab2 = true;
        setComponentName("GroupReport");
        setDefaultAction(true);
        return null;
    }


    public WOComponent goBilling()
    {
        resetTabs();
        tab3 = true;
        setComponentName("BillingReport");
        setDefaultAction(true);
        return null;
    }


    public String componentName()
    {
        return componentName;
    }


    public void setComponentName(String newComponentName)
    {
        componentName = newComponentName;
    }


    public boolean defaultAction()
    {
        return defaultAction;
    }


    public void setDefaultAction(boolean newDefaultAction)
    {
        defaultAction = newDefaultAction;
    }


    public boolean containerReset()
    {
        return containerReset;
    }


    public void setContainerReset(boolean newContainerReset)
    {
        containerReset = newContainerReset;
        // Acts as a one-shot trigger: a true value sets defaultAction, then clears itself through
        // the recursive call, which stops because false skips this branch.
        if (containerReset) {
            setDefaultAction(true);
            setContainerReset(false);
        }
    }

}
