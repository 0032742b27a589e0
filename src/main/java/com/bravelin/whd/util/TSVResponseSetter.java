package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

/**
 * Sets up a <code>WOResponse</code> so that its content is downloaded as a spreadsheet attachment
 * (content type <code>application/vnd.ms-excel</code>).
 */
public class TSVResponseSetter {

	/** Holds the value of the fileName for the attachment download */
	private String _filename = "";

	/**
	 * Public constructor using an empty filename.
	 */
	public TSVResponseSetter() {
		this("");
	}

	/**
	 * Public constructor with a filename.
	 * 
	 * @param filename the <code>String</code> filename to use for the attachment
	 */
	public TSVResponseSetter(String filename) {
		_filename = filename;
	}

	/**
	 * The fun "setter" method.
	 * 
	 * @param filename the <code>String</code> name of the downloadable file
	 */
	public void setFilename(String filename) {
		_filename = filename;
	}

	/**
	 * Public getter method for the filename.
	 * 
	 * @return the <code>String</code> name of the downloadable file (empty string if none)
	 */
	public String filename() {
		// A null filename, including one passed to the setter, reads as empty.
		return (_filename == null ? "" : _filename);
	}

	/**
	 * Sets all values for the attachment on the response.
	 * 
	 * @param response the <code>WOResponse</code> to set up
	 * @param context the <code>WOContext</code> whose session holds the preferences used for the charset
	 */
	public void setResponse(WOResponse response, WOContext context) {
		String contentType = "application/vnd.ms-excel";
		String charset = "ISO-8859-1";

		// Use the charset from the session's preferences; for UTF-8, switch to the
		// BOM charset when it is available.
		Object prefObject = context.session().valueForKey("aPreference");
		// Without a preference in the session, the charset stays ISO-8859-1.
		if (prefObject != null) {
			charset = ((Preference)prefObject).charset();
			if ("UTF-8".equals(charset) && MDSUtils.availableCharsets().containsObject(AppProperties.UTF_16LE_BOM_CHARSET_NAME)) {
				charset = AppProperties.UTF_16LE_BOM_CHARSET_NAME;
			}
		}

		// Charset and name are added to the content type only when a filename is set; otherwise
		// the bare type is sent.
		if (!"".equals(filename())) {
			contentType += "; charset=" + charset + "; name=\"" + filename() + "\"";
		}
		// The body encoding follows the chosen charset whether or not a filename is set.
		response.setContentEncoding(charset);

		String contentDisposition = "attachment";
		if (!"".equals(filename())) {
			contentDisposition += "; filename=\"" + filename() + "\"";
		}

		// setHeader takes the value first and the header name second.
		response.setHeader(contentType, "content-type");
		response.setHeader(contentDisposition, "content-disposition");

		// Disable client caching, then replace the cache headers WebObjects set with "cache-control: private".
		response.disableClientCaching();
		// The cache headers set by disableClientCaching are removed, so that only "cache-control:
		// private" remains on the download.
		response.removeHeadersForKey("cache-control");
		response.removeHeadersForKey("pragma");

		response.setHeader("private", "cache-control");
	}
}
