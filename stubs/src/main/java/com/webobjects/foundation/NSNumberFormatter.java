/* Stand-in for WebObjects' com.webobjects.foundation.NSNumberFormatter: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats and parses numbers with patterns such as "#,##0.00", "0.#" or "$#,##0.00;-$#,##0.00" (positive;negative, or
 * positive;zero;negative). "$" stands for the currency symbol. Parsing gives a BigDecimal.
 */
public class NSNumberFormatter extends Format {
    private static final long serialVersionUID = 1L;

    public static final String DefaultPattern = "#,##0.##";

    private String _pattern;
    private String _currencySymbol = "$";

    public NSNumberFormatter() {
        this(DefaultPattern);
    }

    public NSNumberFormatter(String pattern) {
        _pattern = pattern;
    }

    public String pattern() {
        return _pattern;
    }

    public void setPattern(String pattern) {
        _pattern = pattern;
    }

    public void setCurrencySymbol(String symbol) {
        _currencySymbol = symbol == null ? "" : symbol;
    }

    /** Throws IllegalArgumentException for null or a non-number. */
    public String stringForObjectValue(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Cannot format a null number.");
        }
        return format(value);
    }

    public StringBuffer format(Object value, StringBuffer toAppendTo, FieldPosition position) {
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Cannot format " + value + " as a number.");
        }
        double d = ((Number) value).doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return toAppendTo.append(_javaFormat(_javaPattern(false)).format(d));
        }
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        return toAppendTo.append(_javaFormat(_javaPattern(number.signum() == 0)).format(number));
    }

    /** A BigDecimal, or null with the error index set; the pattern's currency symbol may be left out. */
    public Object parseObject(String text, ParsePosition position) {
        DecimalFormat format = _javaFormat(_javaPattern(false));
        format.setParseBigDecimal(true);
        int start = position.getIndex();
        Number result = format.parse(text, position);
        if (result == null) {
            int offset = start;
            while (offset < text.length() && Character.isWhitespace(text.charAt(offset))) {
                offset++;
            }
            if (_currencySymbol.length() > 0 && text.startsWith(_currencySymbol, offset)) {
                offset += _currencySymbol.length();
            }
            DecimalFormat plain = new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(Locale.US));
            plain.setParseBigDecimal(true);
            ParsePosition plainPosition = new ParsePosition(offset);
            result = plain.parse(text, plainPosition);
            if (result == null) {
                position.setErrorIndex(start);
                return null;
            }
            position.setErrorIndex(-1);
            position.setIndex(plainPosition.getIndex());
        }
        return result;
    }

    /** The DecimalFormat pattern: positive;negative, or the zero section of a three-section pattern. */
    private String _javaPattern(boolean zero) {
        String[] sections = _pattern.split(";", -1);
        if (sections.length < 3) {
            return _pattern;
        }
        return zero ? sections[1] : sections[0] + ";" + sections[2];
    }

    private DecimalFormat _javaFormat(String pattern) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setCurrencySymbol(_currencySymbol);
        DecimalFormat format = new DecimalFormat(pattern.replace("$", "\u00A4"), symbols);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }
}
