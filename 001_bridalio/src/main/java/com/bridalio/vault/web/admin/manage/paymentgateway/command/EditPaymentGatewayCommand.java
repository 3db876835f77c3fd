package com.bridalio.vault.web.admin.manage.paymentgateway.command;

import com.bridalio.vault.paymentgateway.PaymentGatewayState;

import java.math.BigDecimal;
import java.util.List;

public class EditPaymentGatewayCommand {
    private String name;
    private List<String> urls;
    private String iconUrl;
    private PaymentGatewayState state;
    private String termsAndConditions;
    private boolean showTermsAndConditions;
    private BigDecimal minimumDepositAmount;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(final List<String> urls) {
        this.urls = urls;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public PaymentGatewayState getState() {
        return state;
    }

    public void setState(final PaymentGatewayState state) {
        this.state = state;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(final String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public boolean isShowTermsAndConditions() {
        return showTermsAndConditions;
    }

    public void setShowTermsAndConditions(final boolean showTermsAndConditions) {
        this.showTermsAndConditions = showTermsAndConditions;
    }

    public BigDecimal getMinimumDepositAmount() {
        return minimumDepositAmount;
    }

    public void setMinimumDepositAmount(final BigDecimal minimumDepositAmount) {
        this.minimumDepositAmount = minimumDepositAmount;
    }
}
