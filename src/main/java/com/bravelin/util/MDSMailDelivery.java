package com.bravelin.util;

import com.bravelin.whd.util.MDSMimeMessage;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;

/**
 * Builds MDSMimeMessage objects with headers and plain-text or HTML content; these methods do not
 * send anything.
 */
public class MDSMailDelivery
{
  protected static Logger _logger = LoggerUtils.getLogger(MDSMailDelivery.class);

  /** Exception class to indicate a general failure to send mail.  **/
  public static class MailDeliveryException extends Exception
  {
    public MailDeliveryException(String msg)
    {
      super(msg);
    }

    public MailDeliveryException()
    {
      super();
    }
  }

  /** Sets a unique Message-ID mail header.
   * @param message the message
   * @param hostName the host
   * @throws MessagingException if there is erroneous information passed in the message
   */
  private static void _setMessageId(MimeMessage message, String hostName) throws MessagingException
  {
    // saveChanges runs first because MimeMessage header updating assigns its own Message-ID; the
    // header set next replaces that one.
    message.saveChanges();
    // The value is "<" + current millis + "." + random UUID + ".webhelpdesk@" + host + ">"; the
    // UUID keeps IDs distinct for messages built in the same millisecond for the same host.
    message.setHeader("Message-ID", "<" + (new java.util.Date()).getTime() + "." +
    java.util.UUID.randomUUID() + ".webhelpdesk@" +
    MDSUtils.stripPortFromHostName(hostName) + ">");
  }

  /**
   * Composes an HTML-formatted email message.  The plain text version must be
   * provided for recipients unable to view HTML-formattd email.
   * @param from from address
   * @param friendlyFrom the friendly from
   * @param replyTo the address to send a reply
   * @param toAddresses to addresses array
   * @param ccAddresses cc addresses array
   * @param bccAddresses bcc addresses array
   * @param subject the subject
   * @param htmlString the string content
   * @param plainTextVersion the plain text version
   * @param charset the character set
   * @param contentTransferEncodingForPlainText the string to require for plain text transfer encoding
   * @param contentTransferEncodingForHtml the string to require for byte encoding
   * @param hostName the host name
   * @param mailSession the delivery session
   * @param usePrecedenceBulk "Precedence: bulk" switch
   * @param templateName the name of the template to use
   * @return a composed html formated email message
   * @throws MailDeliveryException If a mail delivery error occurs
   **/

  public static MDSMimeMessage composeHtmlEmail(String from, String friendlyFrom, String replyTo,
  NSArray toAddresses, NSArray ccAddresses, NSArray bccAddresses, String subject, String htmlString, 
                                                String plainTextVersion, String charset, 
                                                String contentTransferEncodingForPlainText, 
                                                String contentTransferEncodingForHtml, 
                                                String hostName, Session mailSession, 
                                                boolean usePrecedenceBulk, String templateName, 
                                                EmbeddedResourceRegistry embeddedResourceRegistry) throws MDSMailDelivery.MailDeliveryException
  {
    // In this overload the address arrays hold Strings, which are parsed and checked before any
    // content is added.
    MDSMimeMessage message = MDSMailDelivery.createMimeMessageWithEmptyContent(from, friendlyFrom,
    replyTo, toAddresses, ccAddresses, bccAddresses, subject, charset, hostName, mailSession, 
    usePrecedenceBulk, templateName);

    return MDSMailDelivery.composeHtmlEmail(htmlString, plainTextVersion, charset,
    contentTransferEncodingForPlainText, contentTransferEncodingForHtml, hostName, message, 
    embeddedResourceRegistry);
  }

  /**
   * Composes an HTML-formatted email message.  The plain text version must be
   * provided for recipients unable to view HTML-formattd email.
   * @param from from address
   * @param replyTo the address to send a reply
   * @param toAddresses to addresses array
   * @param ccAddresses cc addresses array
   * @param bccAddresses bcc addresses array
   * @param subject the subject
   * @param htmlString the string content
   * @param plainTextVersion the plain text version
   * @param charset the character set
   * @param contentTransferEncodingForPlainText the string to require for plain text transfer encoding
   * @param contentTransferEncodingForHtml the string to require for byte encoding
   * @param hostName the host name
   * @param mailSession the delivery session
   * @param usePrecedenceBulk "Precedence: bulk" switch
   * @param templateName the name of the template to use
   * @return a composed html formated email message
   * @throws MailDeliveryException If a mail delivery error occurs
   **/

  public static MDSMimeMessage composeHtmlEmail(InternetAddress from, InternetAddress replyTo, 
                                                NSArray toAddresses, NSArray ccAddresses, 
                                                NSArray bccAddresses, String subject, 
                                                String htmlString, String plainTextVersion, 
                                                String charset, String contentTransferEncodingForPlainText, 
                                                String contentTransferEncodingForHtml, 
                                                String hostName, Session mailSession, 
                                                boolean usePrecedenceBulk, String templateName, 
                                                EmbeddedResourceRegistry embeddedResourceRegistry) throws MDSMailDelivery.MailDeliveryException
  {
    // In this overload the address arrays must already hold InternetAddress objects; they are
    // copied without any parsing.
    MDSMimeMessage message = MDSMailDelivery.createMimeMessageWithEmptyContent(from, replyTo,
    toAddresses, ccAddresses, bccAddresses, subject, charset, hostName, mailSession, 
    usePrecedenceBulk, templateName);

    return MDSMailDelivery.composeHtmlEmail(htmlString, plainTextVersion, charset,
    contentTransferEncodingForPlainText, contentTransferEncodingForHtml, hostName, message, 
    embeddedResourceRegistry);
  }

  /**
   * Composes an HTML-formatted email message.  The plain text version must be
   * provided for recipients unable to view HTML-formattd email.
   * @param htmlString the string content
   * @param plainTextVersion the plain text version
   * @param charset the character set
   * @param contentTransferEncodingForPlainText the string to require for plain text transfer encoding
   * @param contentTransferEncodingForHtml the string to require for byte encoding
   * @param hostName the host name
   * @param message the message
   * @return a composed html formated email message
   * @throws MailDeliveryException If a mail delivery error occurs
   **/

  public static MDSMimeMessage composeHtmlEmail(String htmlString, String plainTextVersion, 
                                                String charset, 
                                                String contentTransferEncodingForPlainText, 
                                                String contentTransferEncodingForHtml, 
                                                String hostName, MDSMimeMessage message, 
                                                EmbeddedResourceRegistry embeddedResourceRegistry) throws MDSMailDelivery.MailDeliveryException
  {
    try
    {
      String invalidMailClientWarning = "\nThis is a multi-part message in MIME format.\n" + 
        "If you can read this line, your email software does not support this format.\n";
      message.addHeaderLine(invalidMailClientWarning);
      
      // In multipart/alternative, parts go from least to most preferred, so plain text is added
      // before HTML and clients show the last part they can render.
      MimeMultipart mp = new MimeMultipart("alternative");

      MimeBodyPart plainPart = new MimeBodyPart();
      plainPart.setText(plainTextVersion, charset);
      plainPart.addHeaderLine("Content-Type: text/plain; charset=" + charset);
      plainPart.addHeaderLine("Content-Transfer-Encoding: " + contentTransferEncodingForPlainText);
      mp.addBodyPart(plainPart);

      MimeBodyPart htmlPart = new MimeBodyPart();
      htmlPart.setText(htmlString, charset);
      htmlPart.addHeaderLine("Content-Type: text/html; charset=" + charset);
      htmlPart.addHeaderLine("Content-Transfer-Encoding: " + contentTransferEncodingForHtml);

      try
      {
        // With embedded resources, the HTML and its images are wrapped in multipart/related, which
        // becomes the second alternative; otherwise the bare HTML part is used.
        if (embeddedResourceRegistry != null && embeddedResourceRegistry.count() > 0)
        {
          MimeMultipart relatedPart = new MimeMultipart("related");
          relatedPart.addBodyPart(htmlPart);
          MDSMailDelivery._addEmbeddedImageParts(relatedPart, embeddedResourceRegistry);
          
          MimeBodyPart relatedBodyPart = new MimeBodyPart();
          relatedBodyPart.setContent(relatedPart);
          mp.addBodyPart(relatedBodyPart);
        }
        else
        {
          mp.addBodyPart(htmlPart);
        }
      }
      catch (MessagingException e)
      {
        // If the images cannot be added, the message falls back to HTML without them instead of
        // failing.
        MDSMailDelivery._logger.error("Error while adding embbeded images: " + e, e);
        mp.addBodyPart(htmlPart);
      }

      message.setContent(mp);
      
      // Setting the mail.debug system property to "true" in any case dumps the whole message,
      // recipients and content included, to standard output.
      String debugStr = System.getProperty("mail.debug");
      if (debugStr != null && debugStr.toLowerCase().equals("true"))
      {
        MDSMailDelivery._logger.info("Attempting to send mail message:");
        message.writeTo(System.out);
      }

      // saveChanges is called again inside _setMessageId; the Message-ID must be set last so
      // nothing replaces it.
      message.saveChanges();
      MDSMailDelivery._setMessageId(message, hostName);
      return message;
    }
    catch (Exception e)
    {
      MDSMailDelivery._logger.error("Caught exception while attempting to compose HTML email:", e);
      // Every failure, including I/O from the debug dump, reaches callers only as
      // MailDeliveryException carrying the cause's text; the stack trace goes only to the log.
      throw new MDSMailDelivery.MailDeliveryException(e.toString());
    }
  }

  /**
   * Adds one inline part per registry entry; resource IDs are the indexes 0 to count()-1.
   */
  private static void _addEmbeddedImageParts(MimeMultipart relatedPart, 
                                             EmbeddedResourceRegistry embeddedResourceRegistry) throws MessagingException
  {
    for (int i = 0; i < embeddedResourceRegistry.count(); i++)
    {
      String name = embeddedResourceRegistry.nameForResourceId(i);
      MimeBodyPart resourcePart = new MimeBodyPart();
      NSData data = embeddedResourceRegistry.dataForResourceId(i);
      // The name parameter and the filename are just the index, e.g. the first resource gets
      // name="0"; the part is found through its Content-Id, not its file name.
      String contentType = embeddedResourceRegistry.contentTypeForResourceId(i) +
      "; x-unix-mode=0666; name=\"" + i + "\"";
      DataSource ds = new ByteArrayDataSource(data.bytes(), contentType);
      resourcePart.setDataHandler(new DataHandler(ds));
      // The Content-Id is set exactly as the registry returns it.
      resourcePart.setHeader("Content-Id", name);
      resourcePart.setHeader("Content-Disposition", 
                             "inline; filename=\"" + i + "\"");
      relatedPart.addBodyPart(resourcePart);
    }
  }

  public static MDSMimeMessage composePlainTextEmail(String from, String friendlyFrom, 
                                                     String replyTo, NSArray toAddresses, 
                                                     NSArray ccAddresses, NSArray bccAddresses, 
                                                     String subject, String contentString, 
                                                     String charset, 
                                                     String contentTransferEncoding, 
                                                     String hostName, Session mailSession, 
                                                     boolean usePrecedenceBulk, String templateName) throws MDSMailDelivery.MailDeliveryException
  {
    MDSMimeMessage message = MDSMailDelivery.createMimeMessageWithEmptyContent(from, friendlyFrom,
    replyTo, toAddresses, ccAddresses, bccAddresses, subject, charset, hostName, mailSession, 
    usePrecedenceBulk, templateName);

    return MDSMailDelivery.composePlainTextEmail(contentString, charset, 
                                                 contentTransferEncoding, hostName, message);
  }

  public static MDSMimeMessage composePlainTextEmail(InternetAddress from, InternetAddress replyTo, 
                                                     NSArray toAddresses, NSArray ccAddresses, 
                                                     NSArray bccAddresses, String subject, 
                                                     String contentString, String charset, 
                                                     String contentTransferEncoding, 
                                                     String hostName, Session mailSession, 
                                                     boolean usePrecedenceBulk, String templateName) throws MDSMailDelivery.MailDeliveryException
  {
    MDSMimeMessage message = MDSMailDelivery.createMimeMessageWithEmptyContent(from, replyTo,
    toAddresses, ccAddresses, bccAddresses, subject, charset, hostName, mailSession, 
    usePrecedenceBulk, templateName);

    return MDSMailDelivery.composePlainTextEmail(contentString, charset, 
                                                 contentTransferEncoding, hostName, message);
  }

  /** Composes a plain text message to be sent as an email message.
   * @param contentString the string to put in the message
   * @param charset the character set to use
   * @param contentTransferEncoding the transfer encoding to use
   * @param hostName the host name
   * @param message the message to send as an empty MDSMimeMessage
   * @return a composed plain text email message
   * @throws MailDeliveryException If a mail delivery error occurs
   **/
  public static MDSMimeMessage composePlainTextEmail(String contentString, String charset, 
                                                     String contentTransferEncoding, 
                                                     String hostName, MDSMimeMessage message) throws MDSMailDelivery.MailDeliveryException
  {
    try
    {
      // setText makes the message a single text part in the given charset; no HTML alternative is
      // created.
      message.setText(contentString, charset);
      message.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
      
      String debugStr = System.getProperty("mail.debug");
      if (debugStr != null && debugStr.toLowerCase().equals("true"))
      {
        MDSMailDelivery._logger.info("Attempting to send mail message:");
        message.writeTo(System.out);
      }

      message.saveChanges();
      MDSMailDelivery._setMessageId(message, hostName);
      return message;

    }
    catch (Exception e)
    {
      // Unlike the HTML path, this failure is not logged here; only the exception text is passed
      // on.
      throw new MDSMailDelivery.MailDeliveryException(e.toString());
    }
  }

  // Returns null if the NSArray is null or empty.
  private static javax.mail.internet.InternetAddress[] validAddressesFromNSArray(NSArray toAddresses) throws MailDeliveryException
  {
    // Null or empty input gives null, but input holding only blank entries gives an empty array.
    if (toAddresses == null || toAddresses.count() == 0)
    {
      return null;
    }

    com.webobjects.foundation.NSMutableArray validAddresses = new com.webobjects.foundation.NSMutableArray();
    java.util.Enumeration objEnum = toAddresses.objectEnumerator();
    javax.mail.internet.InternetAddress anAddress;

    while (objEnum.hasMoreElements())
    {
      try
      {
        // Entries must be Strings; anything else throws ClassCastException, which is not caught
        // and reaches the caller unwrapped.
        String addressStr = (String) objEnum.nextElement();
        if (addressStr == null || "".equals(addressStr.trim()))
        {
          // Null or blank addresses are skipped with a log entry and do not stop the message.
          MDSMailDelivery._logger.error("ERROR: Attempt to send to null or empty e-mail address.");
          continue;
        }
        else
        {
          anAddress = new javax.mail.internet.InternetAddress(addressStr);
        }
        validAddresses.addObject(anAddress);
      }
      catch (javax.mail.internet.AddressException e)
      {
        String msg = "ERROR: Attempt to send to invalid internet address: " + e;
        // A single malformed address fails the whole message rather than being dropped.
        throw new MDSMailDelivery.MailDeliveryException(msg);
      }
    }
    javax.mail.internet.InternetAddress[] addresses = new javax.mail.internet.InternetAddress[validAddresses.count()];
    for (int i = 0; i < validAddresses.count(); i++)
    {
      addresses[i] = (javax.mail.internet.InternetAddress) validAddresses.objectAtIndex(i);
    }
    return addresses;
  }

  // Returns an empty mime message with just the headers set.
  private static MDSMimeMessage createMimeMessageWithEmptyContent(String from, String friendlyFrom,
         String replyTo, NSArray toAddr, NSArray ccAddr, NSArray bccAddr, String subject, 
                                                                  String charset, String hostName, 
                                                                  Session mailSession, 
                                                                  boolean usePrecedenceBulk, 
                                                                  String templateName) throws MDSMailDelivery.MailDeliveryException
  {
    InternetAddress[] addresses = MDSMailDelivery.validAddressesFromNSArray(toAddr);
    InternetAddress[] ccAddresses = MDSMailDelivery.validAddressesFromNSArray(ccAddr);
    InternetAddress[] bccAddresses = MDSMailDelivery.validAddressesFromNSArray(bccAddr);
    InternetAddress fromAddr;
    
    // The From address is built from replyTo when present and from "from" otherwise, so no
    // separate Reply-To header is written.
    if (replyTo == null) replyTo = from;
    
    try
    {
      // friendlyFrom becomes the display name, encoded with charset; an unsupported charset or bad
      // address ends up as MailDeliveryException.
      fromAddr = new InternetAddress(replyTo, friendlyFrom, charset);
    }
    catch (Exception e)
    {
      throw new MDSMailDelivery.MailDeliveryException(e.toString());
    }

    return MDSMailDelivery.createMimeMessageWithEmptyContent(fromAddr, addresses, ccAddresses, 
                                                             bccAddresses, subject, charset, 
                                                             hostName, mailSession, 
                                                             usePrecedenceBulk, templateName);
  }

  /**
   * Null or empty input gives null; elements must be InternetAddress objects, or System.arraycopy
   * throws an unchecked ArrayStoreException.
   */
  private static javax.mail.internet.InternetAddress[] _convertToAddressArray(NSArray nsArray)
  {
    javax.mail.internet.InternetAddress[] addresses = null;
    
    if (nsArray != null && nsArray.count() > 0)
    {
      addresses = new InternetAddress[nsArray.count()];
      
      System.arraycopy(nsArray.objects(), 0, addresses, 0, nsArray.count());
    }
    
    return addresses;
  }
  
  private static MDSMimeMessage createMimeMessageWithEmptyContent(javax.mail.internet.InternetAddress from, 
                                                                  javax.mail.internet.InternetAddress replyTo, 
                                                                  NSArray toAddr, NSArray ccAddr, 
                                                                  NSArray bccAddr, String subject, 
                                                                  String charset, String hostName, 
                                                                  Session mailSession, 
                                                                  boolean usePrecedenceBulk, 
                                                                  String templateName) throws MDSMailDelivery.MailDeliveryException
  {
    InternetAddress[] addresses = _convertToAddressArray(toAddr);
    InternetAddress[] ccAddresses = _convertToAddressArray(ccAddr);
    InternetAddress[] bccAddresses = _convertToAddressArray(bccAddr);
    
    // A replyTo without an address counts as missing; the chosen address becomes the From header.
    if (replyTo == null || replyTo.getAddress() == null) replyTo = from;

    return MDSMailDelivery.createMimeMessageWithEmptyContent(replyTo, addresses, ccAddresses, 
                                                             bccAddresses, subject, charset, 
                                                             hostName, mailSession, 
                                                             usePrecedenceBulk, templateName);
  }

  /**
   * Builds a message with headers and recipients but no content; callers must set content and call
   * saveChanges.
   */
  private static MDSMimeMessage createMimeMessageWithEmptyContent(javax.mail.internet.InternetAddress from, 
                                                                  javax.mail.internet.InternetAddress[] addresses, 
                                                                  javax.mail.internet.InternetAddress[] ccAddresses, 
                                                                  javax.mail.internet.InternetAddress[] bccAddresses, 
                                                                  String subject, String charset, 
                                                                  String hostName, Session mailSession, 
                                                                  boolean usePrecedenceBulk, 
                                                                  String templateName) throws MDSMailDelivery.MailDeliveryException
  {
    MDSMimeMessage message = null;

    try
    {
      message = new MDSMimeMessage(mailSession);

      // SMS messages are those built from the TicketUpdateTechSMSMessage template (plain or HTML)
      if (templateName != null)
        message.setIsSms("TicketUpdateTechSMSMessage".equals(templateName.replaceAll("HTML", "")));
      else
        message.setIsSms(false);

      // The portless host name is shared by the Message-ID and X-Loop headers.
      String hostNameWithoutPort = MDSUtils.stripPortFromHostName(hostName);

      // Preliminary Message-ID; replaced by _setMessageId() once the content is composed.
      message.addHeaderLine("Message-ID: " + 
                            (new java.util.Date()).getTime() + ".webhelpdesk@" + hostNameWithoutPort);
      message.setSentDate(new com.webobjects.foundation.NSTimestamp());
      message.setFrom(from);

      // Null or empty recipient arrays are skipped, so a message with no recipients at all can
      // still be built.
      if (addresses != null && addresses.length > 0)
        message.addRecipients(javax.mail.Message.RecipientType.TO, addresses);
      if (ccAddresses != null && ccAddresses.length > 0)
        message.addRecipients(javax.mail.Message.RecipientType.CC, ccAddresses);
      if (bccAddresses != null && bccAddresses.length > 0)
        message.addRecipients(javax.mail.Message.RecipientType.BCC, bccAddresses);

      if (subject == null)
      {
        // A null subject becomes an empty subject, not a missing header.
        subject = "";
      }
      else
      {
        // Newlines would break the Subject header across lines, so they become spaces before
        // encoding.
        subject = MDSUtils.replaceNewlinesWithSpaces(subject);
        // MimeUtility.encodeText only encodes the subject (RFC 2047) when it holds non-ASCII
        // characters, and then uses the given charset.
        subject = MimeUtility.encodeText(subject, charset, null);
      }

      message.setSubject(subject);

      message.addHeaderLine("X-Mailer: Web Help Desk");
      // These headers mark the mail as automated, so auto-responders and loop checks can recognise
      // it; "Precedence: bulk" is added only on request.
      message.addHeaderLine("X-Auto-Generated: Web Help Desk");
      if (usePrecedenceBulk)
        message.addHeaderLine("Precedence: bulk");
      message.addHeaderLine("X-Loop: WebHelpDesk-" + hostNameWithoutPort);
    }
    catch (Exception e)
    {
      // Any failure while building headers is logged with its stack trace and passed on as
      // MailDeliveryException.
      _logger.error(e.toString(), e);
      
      throw new MDSMailDelivery.MailDeliveryException(e.toString());
    }

    return message;
  }
}
