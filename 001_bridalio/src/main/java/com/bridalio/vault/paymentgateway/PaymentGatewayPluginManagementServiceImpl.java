/*
 * Manages payment gateway records and the list of instance URLs that belongs to each one. Create
 * and update first validate every argument. They then build or edit the entity, turning
 * blank-filtered URLs into instances and reusing any instance whose URL already exists. Next they
 * save and flush, and finally ping every instance through the plugin service. Enable, disable and
 * remove load the row through the DAO's write-locked lookup, call the entity's own state method
 * and write it back. The list variants call the single-id methods one by one, and the read methods
 * hand straight off to the DAO.
 */
package com.bridalio.vault.paymentgateway;

import static com.google.common.collect.Lists.newArrayList;
import static com.bridalio.vault.util.Validate.isTrue;
import static com.bridalio.vault.util.Validate.notBlank;
import static com.bridalio.vault.util.Validate.notNull;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.IllegalInputException;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class PaymentGatewayPluginManagementServiceImpl implements PaymentGatewayPluginManagementService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentGatewayPluginManagementServiceImpl.class);

    private PaymentGatewayDao paymentGatewayDao;
    private PaymentGatewayPluginService paymentGatewayPluginService;

    @Autowired
    PaymentGatewayPluginManagementServiceImpl(PaymentGatewayDao paymentGatewayDao,
            PaymentGatewayPluginService paymentGatewayPluginService) {
        // Both collaborators are set once, through constructor injection, and are shared by every
        // method.
        this.paymentGatewayDao = paymentGatewayDao;
        this.paymentGatewayPluginService = paymentGatewayPluginService;
    }

    @Override
    public PaymentGateway createPaymentGateway(String name, List<String> urls, String iconUrl,
            PaymentGatewayState state, String termsAndConditions, boolean showTermsAndConditions,
            BigDecimal minimumDepositAmount) {
        LOGGER.debug("Attempting to create payment gateway using arguments [name:{}, urls:{}, iconUrl:{}, state:{}, "
                + "minimumDepositAmount:{}]", name, urls, iconUrl, state, minimumDepositAmount);

        // Validation runs before the entity is built, so a bad argument leaves nothing half-made
        // in the persistence context.
        validateCreatePaymentGateway(name, urls, iconUrl, state, termsAndConditions, minimumDepositAmount);

        PaymentGateway newPaymentGateway = new PaymentGateway();
        newPaymentGateway.setName(name);
        // getInstances is handed the new gateway itself, so each instance it creates points back
        // to its owner. A repeated URL is not merged, because the lookup only searches the
        // gateway's current instances.
        newPaymentGateway.setInstances(getInstances(urls, newPaymentGateway));
        newPaymentGateway.setIconUrl(iconUrl);
        newPaymentGateway.setState(state);
        newPaymentGateway.setTermsAndConditions(termsAndConditions);
        newPaymentGateway.setShowTermsAndConditions(showTermsAndConditions);
        newPaymentGateway.setMinimumDepositAmount(minimumDepositAmount);

        try {
            paymentGatewayDao.save(newPaymentGateway);
            // The flush makes the database check its constraints here, inside the try. Without it,
            // a duplicate would only surface at commit, outside this catch, and would not be
            // translated.
            paymentGatewayDao.flush();
            // The ping runs only after the row is stored. Any failure it reports is not caught
            // here, so it reaches the caller unchanged.
            paymentGatewayPluginService.pingIntegration(newPaymentGateway);
        } catch (DataIntegrityViolationException e) {
            // A constraint violation on save or flush is reported to the caller as an input error
            // about a duplicate connection.
            throw new IllegalInputException(e, "Payment gateway connection already exists.",
                    ErrorMessageKey.PAYMENT_GATEWAY_CONNECTION_ALREADY_EXISTS);
        }

        LOGGER.info("Created new payment gateway using arguments [name:{}, urls:{}, iconUrl:{}, state:{}, "
                + "minimumDepositAmount:{}]", name, urls, iconUrl, state, minimumDepositAmount);

        return newPaymentGateway;
    }

    @Override
    public PaymentGateway getPaymentGateway(Long paymentGatewayId) {
        PaymentGateway paymentGateway = paymentGatewayDao.getPaymentGateway(paymentGatewayId);
        // This plain read takes no lock, unlike the lookup that the mutating methods use.
        notNull(paymentGateway, ErrorMessageKey.INVALID_PAYMENT_GATEWAY_ID, "invalid payment gateway id [%d]",
                paymentGatewayId);

        return paymentGateway;
    }

    @Override
    public void updatePaymentGateway(Long paymentGatewayId, String name, List<String> urls,
            String iconUrl, PaymentGatewayState state, String termsAndConditions,
            boolean showTermsAndConditions, BigDecimal minimumDepositAmount) {
        LOGGER.debug("Attempting to updated payment gateway [id:{}] using arguments [name:{}, urls:{}, iconUrl:{}, state:{}, "
                + "minimumDepositAmount:{}]",
                paymentGatewayId, name, urls, iconUrl, state, minimumDepositAmount);

        // This also checks the id, so the unboxing to a primitive long in
        // getWriteLockedPaymentGateway never sees a null.
        validateUpdatePaymentGateway(paymentGatewayId, name, urls, iconUrl, state, minimumDepositAmount,
                showTermsAndConditions, termsAndConditions);

        // The row is locked before any field changes, so concurrent edits to the same gateway are
        // serialised.
        PaymentGateway paymentGateway = getWriteLockedPaymentGateway(paymentGatewayId);
        paymentGateway.setName(name);
        // Instances are changed by their difference from the old set rather than replaced
        // outright. Unchanged URLs keep their existing instance objects.
        updateInstances(urls, paymentGateway);
        paymentGateway.setIconUrl(iconUrl);
        paymentGateway.setState(state);
        paymentGateway.setTermsAndConditions(termsAndConditions);
        paymentGateway.setShowTermsAndConditions(showTermsAndConditions);
        paymentGateway.setMinimumDepositAmount(minimumDepositAmount);

        try {
            paymentGatewayDao.update(paymentGateway);
            paymentGatewayDao.flush();
            paymentGatewayPluginService.pingIntegration(paymentGateway);
        } catch (DataIntegrityViolationException e) {
            throw new IllegalInputException(e, "Payment gateway connection already exists.", ErrorMessageKey.PAYMENT_GATEWAY_CONNECTION_ALREADY_EXISTS);
        }

        LOGGER.info("Updated payment gateway [id:{}] using arguments [name:{}, urls:{}, iconUrl:{}, state:{}, "
                + "minimumDepositAmount:{}]", paymentGatewayId, name, urls, iconUrl, state, minimumDepositAmount);
    }

    @Override
    public void removePaymentGateway(Long paymentGatewayId) {
        LOGGER.debug("Attempting to remove payment gateway [id:{}]", paymentGatewayId);

        // This must run before the lookup below, whose primitive long parameter would throw a
        // NullPointerException on unboxing a null id.
        validatePaymentGatewayId(paymentGatewayId);

        PaymentGateway paymentGateway = getWriteLockedPaymentGateway(paymentGatewayId);
        // The entity's remove() sets its state, and update() persists it. No delete is issued
        // here.
        paymentGateway.remove();
        paymentGatewayDao.update(paymentGateway);

        LOGGER.info("Removed payment gateway [id:{}, name:{}]", paymentGatewayId, paymentGateway.getName());
    }

    @Override
    public List<PaymentGateway> getEnabledPaymentGateways() {
        return paymentGatewayDao.getEnabledPaymentGateways();
    }

    @Override
    public int getEnabledPaymentGatewayCount() {
        return paymentGatewayDao.getEnabledPaymentGatewayCount();
    }

    @Override
    public FilterResult<PaymentGateway> getActivePaymentGateways(BaseFilter filter) {
        return paymentGatewayDao.getActivePaymentGateways(filter);
    }

    @Override
    public void enablePaymentGateway(Long paymentGatewayId) {
        LOGGER.debug("Attempting to enable payment gateway [id:{}]", paymentGatewayId);

        validatePaymentGatewayId(paymentGatewayId);

        PaymentGateway paymentGateway = getWriteLockedPaymentGateway(paymentGatewayId);
        paymentGateway.enable();
        paymentGatewayDao.update(paymentGateway);

        LOGGER.info("Enabled payment gateway [id:{}, name:{}]", paymentGatewayId, paymentGateway.getName());
    }

    @Override
    public void disablePaymentGateway(Long paymentGatewayId) {
        LOGGER.debug("Attempting to disable payment gateway [id:{}]", paymentGatewayId);

        validatePaymentGatewayId(paymentGatewayId);

        PaymentGateway paymentGateway = getWriteLockedPaymentGateway(paymentGatewayId);
        paymentGateway.disable();
        paymentGatewayDao.update(paymentGateway);

        LOGGER.info("Disabled payment gateway [id:{}, name:{}]", paymentGatewayId, paymentGateway.getName());
    }

    @Override
    public void enablePaymentGateways(List<Long> paymentGatewayIds) {
        LOGGER.debug("Attempting to enable payment gateways with ids [{}]", paymentGatewayIds);

        // Only the list itself is checked here. Each element is checked again by the single-id
        // method.
        notNull(paymentGatewayIds, ErrorMessageKey.INVALID_VALUE, "paymentGatewayIds cannot be null");

        // The self-calls go straight to the target object, so the whole list runs inside this
        // method's single transaction. The loop stops at the first id that fails.
        paymentGatewayIds.forEach(this::enablePaymentGateway);
    }

    @Override
    public void disablePaymentGateways(List<Long> paymentGatewayIds) {
        LOGGER.debug("Attempting to disable payment gateways with ids [{}]", paymentGatewayIds);

        notNull(paymentGatewayIds, ErrorMessageKey.INVALID_VALUE, "paymentGatewayIds cannot be null");

        paymentGatewayIds.forEach(this::disablePaymentGateway);
    }

    @Override
    public void removePaymentGateways(List<Long> paymentGatewayIds) {
        LOGGER.debug("Attempting to remove payment gateways with ids [{}]", paymentGatewayIds);

        notNull(paymentGatewayIds, ErrorMessageKey.INVALID_VALUE, "paymentGatewayIds cannot be null");

        paymentGatewayIds.forEach(this::removePaymentGateway);
    }

    private void updateInstances(List<String> urls, PaymentGateway paymentGateway) {
        // The current instances are copied first, because deleteInstance changes the gateway's
        // list while this method is still comparing against it.
        List<PaymentGatewayInstance> oldInstances = newArrayList(paymentGateway.getInstances());
        List<PaymentGatewayInstance> newInstances = getInstances(urls, paymentGateway);

        // Comparison uses contains, meaning equals. This works because getInstances hands back the
        // same existing object for a URL that is still present. For example, old instances [a, b]
        // and URLs [b, c] delete a, keep b, and add c.
        oldInstances.stream().filter(oldInstance -> !newInstances.contains(oldInstance))
                .forEach(paymentGateway::deleteInstance);

        newInstances.stream().filter(newInstance -> !oldInstances.contains(newInstance))
                .forEach(instance -> {
                    // Only instances that are truly new are saved explicitly before being attached
                    // to the gateway.
                    paymentGatewayDao.save(instance);
                    paymentGateway.addInstance(instance);
                });
    }

    private List<PaymentGatewayInstance> getInstances(List<String> urls, PaymentGateway paymentGateway) {
        // Blank entries are dropped, so the validators and this method see the same set of URLs.
        return urls.stream()
                .filter(StringUtils::isNotBlank)
                .map(url -> {
                    Optional<PaymentGatewayInstance> existingInstance = paymentGateway.getInstances().stream()
                        .filter(instance -> instance.getUrl().equals(url))
                        .findFirst();
                    // An existing instance with exactly the same URL string is reused. Otherwise a
                    // new one is made and tied to this gateway, but it is not saved here.
                    return existingInstance.orElseGet(() -> new PaymentGatewayInstance(url, paymentGateway));
                })
                .collect(Collectors.toList());
    }

    private void validateCreatePaymentGateway(String name, List<String> urls, String iconUrl,
            PaymentGatewayState state, String termsAndConditions, BigDecimal minimumDepositAmount) {
        notBlank(name, ErrorMessageKey.BLANK_ARGUMENT, "name cannot be blank");
        // On create the terms are always required. Update only requires them when they are shown.
        notBlank(termsAndConditions, ErrorMessageKey.BLANK_ARGUMENT, "terms and conditions cannot be blank");
        notNull(urls, ErrorMessageKey.NULL_ARGUMENT, "urls cannot be null");
        List<String> urlsNonEmpty = urls.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // The list must hold at least one non-blank URL. For example, ["", "  "] fails this check,
        // and so does an empty list.
        isTrue(urlsNonEmpty.size() >= 1, ErrorMessageKey.INVALID_VALUE, "urls has to contain at least 1 url");
        for (String url : urlsNonEmpty) {
            validateUrl(url);
        }

        // The icon URL goes through the same parse check, so it cannot be left blank.
        validateUrl(iconUrl);

        notNull(state, ErrorMessageKey.INVALID_VALUE, "state cannot be null");
        // REMOVED can only be reached through removePaymentGateway, never set directly.
        isTrue(state != PaymentGatewayState.REMOVED, ErrorMessageKey.INVALID_VALUE, "state cannot be REMOVED");
        // The amount is optional, but when present it must be strictly positive. For example, null
        // and 0.01 pass, while 0 and -5 fail.
        isTrue(minimumDepositAmount == null || minimumDepositAmount.compareTo(BigDecimal.ZERO) > 0,
                ErrorMessageKey.INVALID_VALUE, "minimumDepositAmount cannot be negative or zero");
    }

    private void validateUpdatePaymentGateway(Long paymentGatewayId, String name, List<String> urls,
            String iconUrl, PaymentGatewayState state, BigDecimal minimumDepositAmount,
            boolean showTermsAndConditions, String termsAndConditions) {
        validatePaymentGatewayId(paymentGatewayId);
        notBlank(name, ErrorMessageKey.BLANK_ARGUMENT, "name cannot be blank");
        notNull(urls, ErrorMessageKey.NULL_ARGUMENT, "urls cannot be null");

        List<String> urlsNonEmpty = urls.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        isTrue(urlsNonEmpty.size() >= 1, ErrorMessageKey.INVALID_VALUE, "urls has to contain at least 1 url");
        for (String url : urlsNonEmpty) {
            validateUrl(url);
        }

        validateUrl(iconUrl);

        if (showTermsAndConditions) {
            notBlank(termsAndConditions, ErrorMessageKey.BLANK_ARGUMENT, "terms and conditions cannot be blank");
        }

        notNull(state, ErrorMessageKey.INVALID_VALUE, "state cannot be null");
        isTrue(state != PaymentGatewayState.REMOVED, ErrorMessageKey.INVALID_VALUE, "state cannot be REMOVED");
        isTrue(minimumDepositAmount == null || minimumDepositAmount.compareTo(BigDecimal.ZERO) > 0,
                ErrorMessageKey.INVALID_VALUE, "minimumDepositAmount cannot be negative or zero");
    }

    /**
     * Guards the unboxing in getWriteLockedPaymentGateway, which takes a primitive long.
     */
    private void validatePaymentGatewayId(Long paymentGatewayId) {
        notNull(paymentGatewayId, ErrorMessageKey.INVALID_VALUE, "id cannot be null");
    }

    private PaymentGateway getWriteLockedPaymentGateway(long paymentGatewayId) {
        // A missing row comes back as null and is reported as an invalid id.
        PaymentGateway paymentGateway = paymentGatewayDao.getWriteLockedPaymentGateway(paymentGatewayId);
        notNull(paymentGateway, ErrorMessageKey.INVALID_PAYMENT_GATEWAY_ID, "Invalid payment gateway id [%d]",
                paymentGatewayId);
        return paymentGateway;
    }

    private void validateUrl(String url) {
        try {
            // The URL object is built only to test the syntax. It is thrown away, and nothing is
            // opened.
            new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalInputException("invalid url", ErrorMessageKey.INVALID_VALUE, url);
        }
    }

}
