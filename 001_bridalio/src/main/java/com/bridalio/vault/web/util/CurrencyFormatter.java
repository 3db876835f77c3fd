/*
 * Formats and parses money amounts as locale currency text. It keeps the parent's caching, parsing
 * and scale handling and changes only how the DecimalFormat is built.
 */
package com.bridalio.vault.web.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class CurrencyFormatter extends NumberFormatter {


	private Currency currency;

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	@Override
	protected NumberFormat createNumberFormat(Locale locale) {
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setParseBigDecimal(true);
		decimalFormat.setMaximumFractionDigits(getFractionDigits());
		decimalFormat.setMinimumFractionDigits(getFractionDigits());
		if (this.roundingMode != null && roundingModeOnDecimalFormat) {
			decimalFormat.setRoundingMode(this.roundingMode);
		}
		// A currency that has been set replaces the locale's default one, while the configured
		// fraction digits stay in force. For example, Locale.US with two digits formats 1234.5 as
		// "$1234.50", since grouping is off.
		if (currency != null) {
			decimalFormat.setCurrency(currency);
		}
		return decimalFormat;
	}
}
