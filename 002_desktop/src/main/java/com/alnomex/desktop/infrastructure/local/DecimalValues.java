/*
 * Checks a BigDecimal against a column's precision and scale without rounding. It then binds
 * either the checked value or a DECIMAL null to a statement.
 */
package com.alnomex.desktop.infrastructure.local;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/** Exact decimal values without rounding during local storage. */
public final class DecimalValues {
	private DecimalValues() {
	}

	public static BigDecimal exact(BigDecimal value, int precision, int scale) {
		// The column definition is checked first, so a bad definition fails even for a null value.
		if (precision < 1 || scale < 0 || scale > precision)
			throw new IllegalArgumentException("Invalid decimal column definition.");
		if (value == null)
			return null;
		final BigDecimal fitted;
		try {
			// UNNECESSARY only pads or drops trailing zeros: 12.340 at scale 2 becomes 12.34,
			// while 12.345 throws.
			fitted = value.setScale(scale, RoundingMode.UNNECESSARY);
		} catch (ArithmeticException exception) {
			throw new IllegalArgumentException(
					"This amount has more decimal places than its storage field supports.", exception);
		}
		// Precision counts all digits after fitting: 1234.56 has precision 6 and fails a column of
		// precision 5, scale 2.
		if (fitted.precision() > precision)
			throw new IllegalArgumentException("This amount exceeds its storage field's precision.");
		return fitted;
	}

	public static void bind(PreparedStatement statement, int index, BigDecimal value, int precision, int scale)
			throws SQLException {
		BigDecimal exact = exact(value, precision, scale);
		if (exact == null)
			statement.setNull(index, Types.DECIMAL);
		else
			statement.setBigDecimal(index, exact);
	}
}
