/*
 * Computes the VAT contained in a gross amount as amount * vat / (100 + vat). The result is
 * rounded to the configured fraction digits and rounding mode.
 */
package com.bridalio.vault.util;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.util.configuration.ApplicationConfiguration;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The VAT contained in an amount, with the VAT rate (in percent) of the configuration.
 */
@Component
public class TaxUtil {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    @Autowired
    private ConfigurationService configuration;
    @Autowired
    private ApplicationConfiguration applicationConfiguration;

    public BigDecimal countTax(final BigDecimal amount) {
        BigDecimal vat = configuration.getProperty(ConfigurationProperties.VAT);
        // A missing or zero rate returns zero at once, without any division.
        if (vat == null || vat.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Example: 121 at a 21 % rate gives 121 * 21 / 121 = 21.00 with two fraction digits,
        // leaving 100 net.
        return amount.multiply(vat).divide(HUNDRED.add(vat), applicationConfiguration.getFractionDigits(),
                applicationConfiguration.getRoundingMode());
    }
}
