/*
 * Exposes remote operations reached through a MessagingClient (authentication, user and group
 * lookups, card registration, payment configuration and licensed features) as blocking method
 * calls. setMessagingClient must inject the client before the @PostConstruct initialize runs,
 * because initialize uses it to build one prepared RequestHelper per remote operation. Each public
 * method adds its parameters to a prepared helper and passes it to sendRequest. sendRequest waits
 * on the returned future and turns messaging, cancellation, interrupt and execution failures into
 * facade exceptions. ping is the only call that goes to the client directly.
 */
package com.bridalio.vault.service.sos;

import com.bridalio.messaging.MessagingException;
import com.bridalio.messaging.client.MessagingClient;
import com.bridalio.messaging.client.RequestHelper;
import com.bridalio.messaging.util.TypeToken;
import com.bridalio.vault.domain.usermanagement.PagedResponse;
import com.bridalio.vault.domain.usermanagement.PaginationData;
import com.bridalio.vault.util.monitoring.Monitor;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class SafeQOpenServicesFacade
{

    private static Logger logger = LoggerFactory.getLogger(SafeQOpenServicesFacade.class);

    private MessagingClient messagingClient;

    /**
     * This helper and the ones below stay null until initialize runs. After that, each public
     * method reuses the same prepared helper on every call.
     */
    private RequestHelper<AuthenticationResult> preparedAuthenticationRequest;

    private RequestHelper<UserInfo> preparedUserInfoRequest;

    private RequestHelper<Set<UserGroup>> preparedUserGroupsRequest;

    private RequestHelper<UserInfoList> preparedUsersByIdRequest;

    private RequestHelper<List<UserInfo>> preparedUsersInGroupRequest;

    private RequestHelper<List<UserInfo>> preparedUsersInCostCenterRequest;

    /**
     * Uses the same address as preparedUsersInCostCenterRequest. It differs only in the result
     * type it is decoded into and the parameters callers add.
     */
    private RequestHelper<PagedResponse<UserInfo>> preparedPagedUsersInCostCenterRequest;

    private RequestHelper<UserInfo> preparedUserInfoByIdRequest;

    private RequestHelper<CardRegistrationStatus> preparedCardRegistrationRequest;

    private RequestHelper<Set<ConfigurationItem>> preparedPaymentSystemConfigurationRequest;

    private RequestHelper<Set<String>> preparedLicenseFeaturesRequest;

    @PostConstruct
    public void initialize()
    {
        preparedAuthenticationRequest = messagingClient.requestFor(AuthenticationResult.class,
                "AuthenticationService.authenticateUser");
        preparedUserInfoRequest = messagingClient.requestFor(UserInfo.class, "UserService.loadUserByLogin");
        // Generic result types are passed as anonymous TypeToken subclasses. The subclass keeps
        // the full type argument in its superclass signature, which a Class literal such as
        // UserInfo.class cannot carry.
        preparedUserGroupsRequest = messagingClient.requestFor(new TypeToken<Set<UserGroup>>()
        {
        }, "UserService.loadUserGroupsForUser");
        preparedUsersByIdRequest = messagingClient.requestFor(new TypeToken<UserInfoList>()
        {
        }, "UserService.loadUsersByIds");
        preparedUsersInGroupRequest = messagingClient.requestFor(new TypeToken<List<UserInfo>>()
        {
        }, "UserService.loadUsersInGroupByObjectIdentifier");
        preparedUsersInCostCenterRequest = messagingClient.requestFor(new TypeToken<List<UserInfo>>()
        {
        }, "UserService.loadUsersInCostCenter");
        preparedPagedUsersInCostCenterRequest = messagingClient.requestFor(new TypeToken<PagedResponse<UserInfo>>()
        {
        }, "UserService.loadUsersInCostCenter");
        preparedUserInfoByIdRequest = messagingClient.requestFor(UserInfo.class, "UserService.loadUserById");
        preparedCardRegistrationRequest = messagingClient.requestFor(CardRegistrationStatus.class,
                "UserService.registerCredential");
        preparedPaymentSystemConfigurationRequest = messagingClient.requestFor(new TypeToken<Set<ConfigurationItem>>()
        {
        }, "ConfigurationService.getConfiguration");
        preparedLicenseFeaturesRequest = messagingClient.requestFor(new TypeToken<Set<String>>()
        {
        }, "LicenseService.getLicensedFeatures");
    }

    @Monitor
    public AuthenticationResult authenticateByUsernamePassword(final String username, final String password)
    {
        // All four authentication methods send to the same address under the parameter name
        // "command". Only the credential object's type tells the remote side which login method is
        // meant.
        return sendRequest(preparedAuthenticationRequest.withParam("command",
                new UsernamePasswordCredentials(username, password)));
    }

    @Monitor
    public AuthenticationResult authenticationByCardNumber(final String cardNumber)
    {
        return sendRequest(preparedAuthenticationRequest.withParam("command", new CardCredentials(cardNumber)));
    }

    @Monitor
    public AuthenticationResult authenticationByPin(final String pin)
    {
        return sendRequest(preparedAuthenticationRequest.withParam("command", new PinCredentials(pin)));
    }

    @Monitor
    public AuthenticationResult authenticationByCardAndPin(final String cardNumber, final String pin)
    {
        return sendRequest(preparedAuthenticationRequest.withParam("command",
                new CardAndPinCredentials(cardNumber, pin)));
    }

    @Monitor
    public UserInfo getUserByLogin(final String login)
    {
        // The login is always sent together with a terminalId of 0.
        return sendRequest(preparedUserInfoRequest.withParams("terminalId", 0, "userName", login));
    }

    @Monitor
    public Set<UserGroup> getUserGroupsByLogin(final String login)
    {
        return sendRequest(preparedUserGroupsRequest.withParam("userName", login));
    }

    @Monitor
    public UserInfo getUserByExternalId(final Long externalId)
    {
        return sendRequest(preparedUserInfoByIdRequest.withParam("userId", externalId));
    }

    @Monitor
    public UserInfoList getUsersByExternalIds(final List<String> externalIds)
    {
        return sendRequest(preparedUsersByIdRequest.withParam("userIds", externalIds));
    }

    @Monitor
    public List<UserInfo> getUsersInGroup(final long groupId)
    {
        return sendRequest(preparedUsersInGroupRequest.withParam("objectIdentifier", groupId));
    }

    @Monitor
    public PagedResponse<UserInfo> loadUsersInCostCenter(final long costCenterNumber,
            final PaginationData paginationData)
    {
        // The paged variant names its key costCenterNumber and also sends paginationData. The
        // deprecated variant below sends costCenterId to the same address.
        return sendRequest(preparedPagedUsersInCostCenterRequest.withParams("costCenterNumber", costCenterNumber,
                "paginationData", paginationData));
    }

    @Monitor
    @Deprecated
    public List<UserInfo> getUsersInCostCenter(final long costCenterId)
    {
        return sendRequest(preparedUsersInCostCenterRequest.withParam("costCenterId", costCenterId));
    }

    @Monitor
    public CardRegistrationStatus activateCardByCAC(final String cardType, final String cardUin, final String cac)
    {
        // Both card-registration methods share one address and the "command" parameter. The
        // registration object type chooses between activation by code and activation by username
        // and password.
        return sendRequest(preparedCardRegistrationRequest.withParam("command",
                new CardByCacRegistration(cardUin, cac)));
    }

    @Monitor
    public CardRegistrationStatus activateCardByLogin(final String cardType, final String cardUin,
            final String username, final String password)
    {
        return sendRequest(preparedCardRegistrationRequest.withParam("command",
                new CardByUsernamePasswordRegistration(cardUin, username, password)));
    }

    @Monitor
    public Set<ConfigurationItem> getPaymentSystemConfiguration()
    {
        // Always requests the same fixed subsystem identifier, so callers cannot choose which
        // configuration set is returned.
        return sendRequest(preparedPaymentSystemConfigurationRequest.withParam("subsystemId", "YPS"));
    }

    @Monitor
    public Set<String> getLicensedFeatures()
    {
        // The prepared helper is sent with no parameters added.
        return sendRequest(preparedLicenseFeaturesRequest);
    }

    public boolean ping(long timeout, TimeUnit unit)
    {
        // Delegates directly to the client, so it skips sendRequest's exception mapping and
        // carries no @Monitor annotation.
        return messagingClient.sendPing(timeout, unit);
    }

    /**
     * Blocks the caller until the future completes, since get() is called with no timeout of its
     * own. MessagingException becomes SOSFacadeExecutionException. CancellationException,
     * InterruptedException and ExecutionException become SOSFacadeException. Each failure is
     * logged at debug with the request address before it is rethrown.
     */
    private <T> T sendRequest(RequestHelper<T> request)
    {
        try
        {
            return messagingClient.sendRequest(request).get();
        }
        catch (MessagingException e)
        {
            logger.debug("Exception from SafeQ Open Services server for [" + request.getAddress() + "]", e);
            throw new SOSFacadeExecutionException(e.getMessage(), e);
        }
        catch (CancellationException e)
        {
            logger.debug("Request timeout for [" + request.getAddress() + "]", e);
            throw new SOSFacadeException(e.getMessage(), e);
        }
        catch (InterruptedException | ExecutionException e)
        {
            logger.debug("Unknown request execution exception for [" + request.getAddress() + "]", e);
            throw new SOSFacadeException(e.getMessage(), e);
        }
    }

    @Required
    public void setMessagingClient(MessagingClient messagingClient)
    {
        this.messagingClient = messagingClient;
    }

}
