/*
 * Chooses which instance of a payment gateway to use, avoiding instances marked offline. Offline
 * marks live in one static map from gateway ID to offline instance IDs, shared by every object of
 * this class. setOffline adds marks and setOnline removes them; getInstance reads them through
 * isOnline.
 */
package com.bridalio.vault.paymentgateway;

import com.google.common.collect.Sets;
import com.bridalio.vault.exception.ErrorMessageKey;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PaymentGatewayInstanceService {

    /**
     * No key means every instance of that gateway is online. A key is never left with an empty
     * set, because setOnline removes it once the set empties.
     */
    private static volatile Map<Long, Set<Long>> OFFLINE_GATEWAY_INSTANCES = new ConcurrentHashMap<>();


    private PaymentGatewayInstanceService() {
    }


    /**
     * Example: with instances 1, 2 and 3 and only 2 offline, one of 1 or 3 is returned at random.
     * If all three are offline, instance 1 is returned anyway.
     */
    public PaymentGatewayInstance getInstance(PaymentGateway paymentGateway) {
        List<PaymentGatewayInstance> instances = paymentGateway.getInstances();
        if (instances.isEmpty()) {
            // An empty instance list is rejected with an exception rather than answered with null.
            throw new PaymentGatewayPluginException("Payment gateway '%s' does not contain any instance.",
                    ErrorMessageKey.PAYMENT_GATEWAY_INTEGRATION_FAILURE, paymentGateway);
        }

        List<PaymentGatewayInstance> onlineInstances = paymentGateway.getInstances().stream().filter(this::isOnline).collect(Collectors.toList());
        if (onlineInstances.size() == 0) {
            // no online instance - take the first one
            return instances.get(0);
        }

        if (onlineInstances.size() == 1) {
            return onlineInstances.get(0);
        }

        // nextInt(size) gives a uniform index from 0 to size-1 over the online instances only.
        return onlineInstances.get(new Random().nextInt(onlineInstances.size()));
    }

    /**
     * This is a no-op for a gateway with no offline entry. When the last offline instance comes
     * back, the whole key is removed.
     */
    public synchronized void setOnline(PaymentGatewayInstance instance) {
        Long gatewayId = instance.getPaymentGateway().getId();
        Long instanceId = instance.getId();
        if (OFFLINE_GATEWAY_INSTANCES.containsKey(gatewayId)) {
            OFFLINE_GATEWAY_INSTANCES.get(gatewayId).remove(instanceId);
            if (OFFLINE_GATEWAY_INSTANCES.get(gatewayId).isEmpty()) {
                OFFLINE_GATEWAY_INSTANCES.remove(gatewayId);
            }
        }
    }

    /**
     * The set is created on the first offline instance. Marking an instance offline twice changes
     * nothing, since it is a set.
     */
    public synchronized void setOffline(PaymentGatewayInstance instance) {
        Long gatewayId = instance.getPaymentGateway().getId();
        Long instanceId = instance.getId();
        if (OFFLINE_GATEWAY_INSTANCES.containsKey(gatewayId)) {
            OFFLINE_GATEWAY_INSTANCES.get(gatewayId).add(instanceId);
        } else {
            OFFLINE_GATEWAY_INSTANCES.put(gatewayId, Sets.newHashSet(instanceId));
        }
    }

    private boolean isOnline(PaymentGatewayInstance instance) {
        return !isOffline(instance);
    }

    private synchronized boolean isOffline(PaymentGatewayInstance instance) {
        // A transient gateway with a null ID would make containsKey throw NullPointerException,
        // since ConcurrentHashMap rejects null keys.
        Long gatewayId = instance.getPaymentGateway().getId();
        Long instanceId = instance.getId();
        if (OFFLINE_GATEWAY_INSTANCES.containsKey(gatewayId)) {
            return OFFLINE_GATEWAY_INSTANCES.get(gatewayId).contains(instanceId);
        }
        return false;
    }
}
