/*
 * Wraps a merchant API user for the merchant choice, exposing only its id and name.
 * TO_MERCHANT_MODEL turns lists of users into these models.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.vault.apiuser.ApiUser;
import com.google.common.base.Function;

/**
 * A merchant to choose for a virtual account.
 */
public class MerchantAccountModel {

    public static final Function<ApiUser, MerchantAccountModel> TO_MERCHANT_MODEL = MerchantAccountModel::new;

    private final ApiUser merchant;

    public MerchantAccountModel(final ApiUser merchant) {
        this.merchant = merchant;
    }

    public Long getId() {
        return merchant.getId();
    }

    public String getName() {
        return merchant.getName();
    }
}
