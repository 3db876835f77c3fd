/*
 * Spring number formatter that turns text into BigDecimal and back, with fraction digits read from
 * configuration on every call. parse lets the parent parse through getNumberFormat and then forces
 * the result to the configured scale. getNumberFormat keeps one template format for the last
 * locale and digit count, rebuilds it through createNumberFormat when either changes, and hands
 * out clones. Subclasses override only createNumberFormat.
 */
package com.bridalio.vault.web.util;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.format.number.AbstractNumberFormatter;
import org.springframework.util.ClassUtils;

public class NumberFormatter extends AbstractNumberFormatter {

	/**
	 * True when this JVM's DecimalFormat offers setRoundingMode; both format builders check it
	 * before applying the rounding mode.
	 */
	protected static final boolean roundingModeOnDecimalFormat = ClassUtils.hasMethod(DecimalFormat.class,
			"setRoundingMode", new Class[] { RoundingMode.class });


	protected RoundingMode roundingMode;

	private ConfigurationService configuration;

	private Locale locale;

	private Integer fractionDigits;

	private NumberFormat decimalFormat;

	@Override
	public BigDecimal parse(String text, Locale locale) throws ParseException {
		BigDecimal parsed = (BigDecimal) super.parse(text, locale);
		if (parsed != null) {
			// With two fraction digits and HALF_UP, "1.234" becomes 1.23. With no rounding mode,
			// the plain setScale throws ArithmeticException for that input, while "1.2" becomes
			// 1.20 either way.
			if (this.roundingMode != null) {
				parsed = parsed.setScale(getFractionDigits(), this.roundingMode);
			}
			else {
				parsed = parsed.setScale(getFractionDigits());
			}
		}
		return parsed;
	}

	protected synchronized NumberFormat getNumberFormat( Locale locale)
	{
		if ((fractionDigits == null ||  fractionDigits!= getFractionDigits())|| this.locale == null || !this.locale.equals(locale))
		{
			decimalFormat = createNumberFormat(locale);
			this.locale = locale;
			this.fractionDigits = getFractionDigits();
		}
		// Callers get a copy because DecimalFormat is not thread-safe, so the cached template is
		// never shared.
		return (NumberFormat) decimalFormat.clone();
	}

	protected NumberFormat createNumberFormat(Locale locale) {
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(locale);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setParseBigDecimal(true);
		decimalFormat.setMaximumFractionDigits(getFractionDigits());
		decimalFormat.setMinimumFractionDigits(getFractionDigits());
		if (this.roundingMode != null && roundingModeOnDecimalFormat) {
			decimalFormat.setRoundingMode(this.roundingMode);
		}
		return decimalFormat;
	}

	protected int getFractionDigits() {
		return configuration.getProperty(ConfigurationProperties.FRACTION_DIGITS);
	}

	@Required
	public void setConfiguration(ConfigurationService configuration) {
		this.configuration = configuration;
	}

	public void setRoundingMode(RoundingMode roundingMode) {
		this.roundingMode = roundingMode;
	}
}
