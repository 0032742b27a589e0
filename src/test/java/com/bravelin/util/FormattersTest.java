/*
 * Checks the text formatters on fixed inputs: TSV quoting and parsing, the CSV reader, BBCode to
 * HTML and to plain text, minute durations, and word breaking.
 */
package com.bravelin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.webobjects.appserver.WOApplication;
import com.webobjects.foundation.NSArray;

import java.io.StringReader;
import java.text.ParseException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text rules that exports, imports and ticket notes rest on. */
public class FormattersTest {

    /** The BBCode rules are read through the application's resource manager. */
    @BeforeClass
    public static void startApplication() {
        // Set before main so it is in effect when the application starts.
        System.setProperty("WOApplication.main.returns", "true");
        WOApplication.main(new String[0], WOApplication.class);
    }

    @Test
    public void tsvFieldsAreQuotedOnlyWhereTheyMustBeAndParseBack() throws Exception {
        TSVFormatter tsv = new TSVFormatter();
        assertEquals("plain", tsv.format("plain"));
        // A tab inside a field forces quotes, a quote inside is doubled, and parsing undoes both.
        assertEquals("\"a\tb\"", tsv.format("a\tb"));
        assertEquals("\"say \"\"hi\"\"\"", tsv.format("say \"hi\""));
        assertEquals("say \"hi\"", tsv.parseObject("\"say \"\"hi\"\"\""));
    }

    @Test(expected = ParseException.class)
    public void anUnclosedQuoteIsRefused() throws Exception {
        new TSVFormatter().parseObject("\"open");
    }

    @Test
    public void csvReaderKeepsQuotedSeparatorsAndFillsShortRows() throws Exception {
        // With a tab separator and three columns, the first row holds two quoted fields, one with
        // a tab and one with a doubled quote, and is padded with an empty third. The unterminated
        // last row becomes last plus two empties, and then null marks the end.
        CSVReader reader = new CSVReader(new StringReader("\"a\tb\"\t\"x\"\"y\"\r\nlast"), '\t', 3);
        assertEquals(new NSArray(new Object[] {"a\tb", "x\"y", ""}), new NSArray(reader.getLine()));
        assertEquals(new NSArray(new Object[] {"last", "", ""}), new NSArray(reader.getLine()));
        assertNull(reader.getLine());
    }

    @Test
    public void bbCodeBecomesHtmlWithoutScripts() {
        BBCodeFormatter html = new BBCodeFormatter();
        assertEquals("<b>B</b>", html.format("[b]B[/b]"));
        assertEquals("<a href=\"http://example.com\" target=\"_blank\">site</a>", html.format("[url=http://example.com]site[/url]"));
        // A javascript target loses its href but keeps its text, and attributes on raw HTML tags
        // are dropped.
        assertEquals("<a target=\"_blank\">bad</a>", html.format("[url=javascript:alert(1)]bad[/url]"));
        assertEquals("<b>", html.format("<b onclick=\"x()\">"));
    }

    @Test
    public void bbCodeBecomesPlainTextForMail() {
        assertEquals("site (http://example.com)", new BBCodeTextFormatter().format("[url=http://example.com]site[/url]"));
    }

    @Test
    public void minutesAreWrittenInWorkDaysAndParsedBack() throws Exception {
        MDSMinutesFormatter minutes = new MDSMinutesFormatter(480);
        // With 480 minutes to a day, 1110 is 2 × 480 + 150, and 150 is 2 hrs 30 mins.
        assertEquals("2 days 2 hrs 30 mins", minutes.format(1110));
        assertEquals(1110, minutes.parse("2 days 2 hrs 30 mins").intValue());
    }

    @Test
    public void longWordsAreBrokenButTagsAreNot() {
        // Width 10 splits the 26-letter run into 10, 10 and 6, while short words and the b tag
        // stay whole.
        assertEquals("short <b>words</b> abcdefghij klmnopqrst uvwxyz",
                new WordBreakerFormatter(10).format("short <b>words</b> abcdefghijklmnopqrstuvwxyz"));
    }
}
