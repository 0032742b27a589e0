/* Stand-in for Project Wonder's er.extensions.ERXUnitAwareDecimalFormat: a small working replacement for this program (see README). */
package er.extensions;

import java.text.DecimalFormat;
import java.text.FieldPosition;

/** A DecimalFormat that scales a number to the largest fitting unit and appends the unit, e.g. "1.5 KB". */
public class ERXUnitAwareDecimalFormat extends DecimalFormat {
    private static final long serialVersionUID = 1L;

    public static final String BYTE = "byte";

    private static final String[] _BYTE_UNITS = { "bytes", "KB", "MB", "GB", "TB" };

    public ERXUnitAwareDecimalFormat(String unitType) {
        super("#,##0.###");
        if (!BYTE.equals(unitType)) {
            throw new IllegalArgumentException("Unknown unit type " + unitType);
        }
    }

    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition position) {
        int unit = 0;
        while (Math.abs(number) >= 1024 && unit < _BYTE_UNITS.length - 1) {
            number /= 1024;
            unit++;
        }
        return super.format(number, toAppendTo, position).append(' ').append(_BYTE_UNITS[unit]);
    }

    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition position) {
        return format((double) number, toAppendTo, position);
    }
}
