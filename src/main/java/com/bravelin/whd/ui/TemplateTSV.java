package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;

/***
 * <br><b>TemplateTSV makes templates for upload
 * <br>nb We use this class so people can download samples for the various
 * <br>import options. When the page loads, setTemplateType() must be called
 * <br>with one of the the constants in this class. We set the TSV header 
 * <br>string based on that value.
 */
public class TemplateTSV extends TSVComponent {

	public String headerString;
	/**
	 * Defaults to 0, which matches no case in buildHeaderString.
	 */
	public int templateType;
	
	/**
	 * These values are what callers pass to setTemplateType. Changing one changes which template
	 * an existing caller receives.
	 */
	public static final int PART_TEMPLATE = 1;
	public static final int INVENTORY_TEMPLATE = 2;
	public static final int CLIENT_TEMPLATE = 3;
	public static final int ASSET_TEMPLATE = 4;
	public static final int TICKET_TEMPLATE = 5;
	
	/**
	 * standard constructor:
	 *@param aContext WOContext, current context
	 */
	public TemplateTSV(WOContext aContext) {
		super(aContext);
	}
	
	/**
	 * <br>Valid template types are:
	 * <br> = 1 = PART_TEMPLATE
	 * <br> = 2 = INVENTORY_TEMPLATE
	 * <br> = 3 = CLIENT_TEMPLATE
	 * <br> = 4 = ASSET_TEMPLATE
	 * <br> = 5 = TICKET_TEMPLATE;
	 * <br> If new template types are added, the constants above should
	 * <br> be updated as well as this doc.
	 * 
	 * @param newTemplateType int - the type of template (described above)
	 */
	public void setTemplateType(int newTemplateType) {
		templateType = newTemplateType;
	}
	
	/**
	 * buildHeaderString - creates a header of tab separated column names
	 * for a templateType set externally using setTemplateType.
	 * <br> Sets the filename for the retuned file and the contents.
	 * @see setTemplateType()
	 */
	public void buildHeaderString() {
		// An unknown type, including the default 0, leaves headerString and the filename
		// unchanged.
		switch (templateType) {
			case PART_TEMPLATE:
				// The note sits in an extra trailing tab-separated column of the header row. The
				// client and asset templates carry no note.
				headerString = "PART NUMBER"+"\t"+"MANUFACTURER"+"\t"+"DESCRIPTION"+"\t"+"OUR COST"+"\t"+"CUSTOMER COST"+"\t"+"NOTE: All columns are required. Make sure to save the import list as TAB SEPARATED VALUES.";
				setFilename("Part_Import_Template.txt");
			break;
			case INVENTORY_TEMPLATE:
				headerString = "PART NUMBER"+"\t"+"INVENTORY LOCATION"+"\t"+"COUNT"+"\t"+"NOTE: Part numbers with no match will be skipped. Make sure to save the import list as TAB SEPARATED VALUES.";
				setFilename("Inventory_Import_Template.txt");
			break;
			case CLIENT_TEMPLATE:
				headerString = "FIRST_NAME"+"\t"+"LAST_NAME"+"\t"+"USER_NAME"+"\t"+"EMAIL"+"\t"+"PASSWORD"+"\t"+"PHONE"+"\t"+"PHONE_2"+"\t"+"LOCATION"+"\t"+"ROOM"+"\t"+"DEPARTMENT"+"\t"+"ADDRESS"+"\t"+"CITY"+"\t"+"STATE"+"\t"+"ZIP"+"\t"+"CUSTOM_1"+"\t"+"CUSTOM_2"+"\t"+"CUSTOM_3"+"\t"+"CUSTOM_4";
				setFilename("Client_Import_Template.txt");
			break;
			case ASSET_TEMPLATE:
				headerString =  "ASSET NUMBER"+"\t"+"ASSET TYPE"+"\t"+"MANUFACTURER"+"\t"+"MODEL"+"\t"+"LOCATION"+"\t"+"ROOM"+"\t"+"DEPARTMENT"+"\t"+"CLIENT E-MAIL"+"\t"+"STATUS TYPE"+"\t"+"SERIAL NO."+"\t"+"VERSION"+"\t"+"NETWORK ADDRESS"+"\t"+"NETWORK NAME"+"\t"+"MAC ADDRESS"+"\t"+"NOTES"+"\t"+"SERVICE CONTRACT(Y/N)"+"\t"+"WARRANTY TYPE NAME"+"\t"+"PURCHASE DATE (yyyy-mm-dd)"+"\t"+"AUDIT DATE (yyyy-mm-dd)"+"\t"+"CUSTOM 1"+"\t"+"CUSTOM 2"+"\t"+"CUSTOM 3"+"\t"+"CUSTOM 4";
				setFilename("Asset_Import_Template.txt");
			break;
			case TICKET_TEMPLATE:
				// Only this template reads session state. It needs a current tech whose resolved
				// business zone has a date format. Columns starting with an asterisk are the
				// required ones.
				headerString = "TICKET_ID"+"\t"+"*OPEN_DATE"+"\t"+"DUE_DATE"+"\t"+"CLOSE_DATE"+"\t"+"STATUS_TYPE"+"\t"
				+"CLIENT_KEY"+"\t"+"LOCATION"+"\t"+"ROOM"+"\t"+"DEPARTMENT"+"\t"+"*PROBLEM_TYPE"+"\t"+"PROBLEM_SUBTYPE"
				+"\t"+"PRIORITY_TYPE"+"\t"+"SUBJECT"+"\t"+"*PROBLEM_REPORT"+"\t"+"*TECH_USERNAME"+"\t"+"JOB_TIME_IN_MINUTES"
				+"\t"+"TECH_NOTE"+"\t"+"CUSTOM_1"+"\t"+"CUSTOM_2"+"\t"+"CUSTOM_3"+"\t"+"CUSTOM_4"+"\t"+"NOTE: Asterisk (*) indicates required fields. Dates should be in " + ((Session)session()).currentTech().resolvedBusinessZone().dateformat().displayString() + " format."
				+" Make sure to save the import file as TAB SEPARATED VALUES. Tech notes should be merged into a single field.";
				setFilename("Ticket_Import_Template.txt");
			break;
			default:
			break;
		}
		return;
	}

}// end class
