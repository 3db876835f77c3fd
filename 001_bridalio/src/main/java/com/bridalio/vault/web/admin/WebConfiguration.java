/*
 * Holds the admin web UI settings, which are injected through setters and read back as flags that
 * mostly just return a field. Some answers are worked out on each call instead. The currency comes
 * from the configuration service and early access from the license service. The SSO and cash-desk
 * remember-me flags compare the configured strings with fixed constants. Remember-me
 * authentication is read from the cookies of the current servlet request.
 */
package com.bridalio.vault.web.admin;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.quota.system.license.LicenseService;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.util.Currency;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class WebConfiguration {

    /**
     * The SSO and remember-me checks compare the configured strings to these exact values with
     * String.equals, so case and spelling must match.
     */
    private static final String SSO_SIGN_ON_TYPE = "sso-sign-on";
    private static final String CASHDESK_REMEMBER_ME = "remember-me-cashdesk";

    private String signOnType;
    private String rememberMeSupport;
    private String rememberMeCookieName;
    private ConfigurationService configuration;
    private LicenseService quotaLicenseService;
    /**
     * These two flags and the two private flags below all default to true, so each feature stays
     * on unless its setter is called with false.
     */
    public boolean showLogoutButton = true;
    public boolean logoLinkEnabled = true;
    private boolean holdsMoneyAccountBalance = true;
    private boolean usesExternalUserManagement = true;

    public String getWildcardGroupId() {
        return "*";
    }

    public Currency getCurrency() {
        // The property is read again on every call. Currency.getInstance throws
        // IllegalArgumentException when the value is not a supported ISO 4217 code, and
        // NullPointerException when it is null.
        return Currency.getInstance(configuration.getProperty(ConfigurationProperties.CURRENCY));
    }

    public boolean isHoldsMoneyAccountBalance() {
        return holdsMoneyAccountBalance;
    }

    public boolean isSsoSignOnUsed() {
        // Calls equals on the configured value, so setSignOnType must have run first; an unset
        // type throws NullPointerException rather than returning false.
        return signOnType.equals(SSO_SIGN_ON_TYPE);
    }

    public boolean isEarlyAccessEnabled() {
        return quotaLicenseService.isActivated();
    }

    public boolean isShowLogoutButton() {
        return showLogoutButton;
    }

    public boolean isLogoLinkEnabled() {
        return logoLinkEnabled;
    }

    public boolean getUsesExternalUserManagement() {
        return usesExternalUserManagement;
    }

    public boolean isCashDeskRememberMeUsed() {
        // Like the SSO check, this needs setRememberMeSupport to have been called, or equals on
        // null throws NullPointerException.
        return rememberMeSupport.equals(CASHDESK_REMEMBER_ME);
    }

    public boolean isRememberMeAuthenticated() {
        // Only works on a thread bound to a servlet request; outside one the holder returns null
        // and this line throws NullPointerException.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request has no cookies, so a null array and an empty
        // one both end in false.
        if (cookies != null && cookies.length != 0) {
            for (Cookie cookie : cookies) {
                // The comparison is made on the configured name, so once any cookie is present
                // rememberMeCookieName must be set; the first cookie with that name returns true.
                if (rememberMeCookieName.equals(cookie.getName())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // Setters ----------------------------
    @Required
    public void setConfiguration(ConfigurationService configuration) {
        this.configuration = configuration;
    }

    /**
     * With Spring's required-annotation processing active, bean creation fails if this setter or
     * setConfiguration was not configured.
     */
    @Required
    public void setQuotaLicenseService(LicenseService quotaLicenseService) {
        this.quotaLicenseService = quotaLicenseService;
    }

    public void setHoldsMoneyAccountBalance(boolean holdsMoneyAccountBalance) {
        this.holdsMoneyAccountBalance = holdsMoneyAccountBalance;
    }

    public void setSignOnType(String signOnType) {
        this.signOnType = signOnType;
    }

    public void setShowLogoutButton(boolean showLogoutButton) {
        this.showLogoutButton = showLogoutButton;
    }

    public void setLogoLinkEnabled(boolean logoLinkEnabled) {
        this.logoLinkEnabled = logoLinkEnabled;
    }

    public void setUsesExternalUserManagement(boolean usesExternalUserManagement) {
        this.usesExternalUserManagement = usesExternalUserManagement;
    }

    public void setRememberMeSupport(String rememberMeSupport) {
        this.rememberMeSupport = rememberMeSupport;
    }

    public void setRememberMeCookieName(String rememberMeCookieName) {
        this.rememberMeCookieName = rememberMeCookieName;
    }
}
