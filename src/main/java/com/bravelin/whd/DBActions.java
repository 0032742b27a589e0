/*
 * Web direct action that regenerates the application's EOModel files into a fixed temporary
 * directory and zips that directory in memory. The zip is returned as a download named models.zip.
 * When any step fails, the exception is logged and a DownloadErrorPage carrying the exception text
 * is returned instead.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSFileUtils;
import com.bravelin.whd.ui.DownloadErrorPage;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class DBActions extends WODirectAction
{
        // Logger
    protected static Logger _logger = LoggerUtils.getLogger( DBActions.class );


        // Constructors
    public DBActions( WORequest aRequest ) { super( aRequest ); }


        /**
        **  Generates the EOModel files required for this application
        **  and archives them in a zip file for the user to download.
        */
    public synchronized WOActionResults generateModelFilesAction()
    {
        String filename = "models.zip";
        String charset = "UTF-8";
        String contentType = "application/zip";
        WOActionResults results = null;
        try
        {
            String tmpFilePath = System.getProperty( "java.io.tmpdir" );
            // The output directory is the same on every call, so it is deleted first to keep files
            // from an earlier run out of the zip.
            String outputDir = tmpFilePath + File.separator + "whd_models";
            MDSFileUtils.deleteDir( new File( outputDir ) );
            HelpDeskDBLoader.generateModelFiles( outputDir );

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream( baos );
            try
            {
                MDSFileUtils.zipDir( outputDir, zos, false, new NSArray( ".fspec" ) );

                WOResponse response = new WOResponse();
                // The zip stream must be closed before the bytes are read, so that the end of the
                // archive is written. Closing both streams again in the finally block has no
                // further effect.
                zos.close();
                baos.close();
                if ( !filename.equals( "" ) )
                {
                    // filename is a non-empty constant, so this always runs and gives
                    // "application/zip; charset=UTF-8; name=\"models.zip\"".
                    contentType += ( "; charset=" + charset
                                    + "; name=\"" + filename + "\"" );
                }
                response.setContentEncoding( charset );
                response.setContent( new NSData( baos.toByteArray() ) );

                String contentDisposition = "attachment";
                if ( !filename.equals( "" ) )
                {
                    contentDisposition += ( "; filename=\"" + filename + "\"" );
                }
                // WOResponse.setHeader takes the value first and the header name second.
                response.setHeader( contentType, "content-type" );
                response.setHeader( contentDisposition, "content-disposition" );
                response.disableClientCaching();
                response.removeHeadersForKey( "cache-control" );
                response.removeHeadersForKey( "pragma" );
                response.setHeader( "private", "cache-control" );

                results = response;
            }
            finally
            {
                zos.close();
                baos.close();
            }
        }
        catch ( Exception e )
        {
            _logger.error( e, e );
            // Any exception, including one from model generation or zipping, leads to this page
            // instead of a partial download.
            DownloadErrorPage nextPage = (DownloadErrorPage) pageWithName( "DownloadErrorPage" );
            nextPage.headingMessage = "Error while generating model files";
            nextPage.errorMessage = "We're sorry, the following error occured while"
                                      + "generating the model files:" + e;
            results = nextPage;
        }

        return results;
    }
}
