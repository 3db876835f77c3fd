/*
 * Exposes the tax amount that an audit event recorded.
 */
package com.bridalio.vault.domain.audit;

import java.math.BigDecimal;

public interface Taxed {

    BigDecimal getTax();
}
