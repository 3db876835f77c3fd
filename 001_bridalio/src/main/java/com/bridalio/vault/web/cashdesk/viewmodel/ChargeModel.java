/*
 * Wraps a cashdesk Charge as a read-only view object whose getters each forward to the wrapped
 * charge. The shared TO_CHARGE_MODEL function maps charges into models one by one, for example
 * with Guava's transform helpers.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.google.common.base.Function;
import com.bridalio.vault.domain.cashdesk.Charge;

import java.math.BigDecimal;

import org.apache.commons.lang3.Validate;
import org.joda.time.DateTime;

public class ChargeModel {
	
	public static final Function<Charge, ChargeModel> TO_CHARGE_MODEL = new Function<Charge, ChargeModel>() {

		@Override
		public ChargeModel apply(Charge input) {
			return new ChargeModel(input);
		}
	};

	private final Charge charge;

	public ChargeModel(Charge charge) {
		// Fails at construction with a NullPointerException, so no getter can later meet a null
		// charge.
		Validate.notNull(charge, "'charge' cannot be null");
		this.charge = charge;
	}

	public Long getId() {
		return charge.getId();
	}

	public DateTime getDate() {
		return charge.getDate();
	}

	public BigDecimal getAmount() {
		return charge.getAmount();
	}
	
	public BigDecimal getAmountAlreadyRefunded() {
		return charge.getAmountAlreadyRefunded();
	}

	public String getDetails() {
		return charge.getDetails();
	}

	public boolean isRefundable() {
		return charge.isRefundable();
	}

	/**
	 * Exposed to views as isInDebt but answered by the charge's hasDebt.
	 */
	public boolean isInDebt() {
		return charge.hasDebt();
	}

}
