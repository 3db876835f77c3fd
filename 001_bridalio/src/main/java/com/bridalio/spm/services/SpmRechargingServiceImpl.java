/*
 * Runs the server side of a cash recharging session on a payment machine (SPM). A session is
 * opened for an initialized user session and a money account, and each inserted note or coin is
 * stored as an Income keyed by recharging session id and sequence id. Incomes either arrive
 * already taken (incomeMoney) or are held and then confirmed through commitIncome after the
 * machine carries out the ACCEPT or REFUSE instruction from incomeHeld. finishRechargingSession
 * reconciles counts and totals before paying out; when the link breaks, the session becomes
 * DISCONNECTED and the machine later replays its log through the offline methods, two of which
 * turn every failure into an incident. Money moves mainly through depositAllAcceptedIncome, which
 * turns ACCEPTED incomes into ACCOUNTED ones, so the sweep never pays the same income twice, and
 * each public method runs inside a Spring transaction.
 */
package com.bridalio.spm.services;

import static com.bridalio.spm.domain.ProcessingInstruction.ACCEPT;
import static com.bridalio.spm.domain.ProcessingInstruction.REFUSE;
import static com.bridalio.spm.domain.RefuseReason.OVER_LIMIT;
import static com.bridalio.vault.domain.spm.IncomeState.ACCEPTED;
import static com.bridalio.vault.domain.spm.IncomeState.ACCOUNTED;
import static com.bridalio.vault.domain.spm.IncomeState.CREATED;
import static com.bridalio.vault.domain.spm.IncomeState.ERROR;
import static com.bridalio.vault.domain.spm.IncomeState.REFUSED;
import static com.bridalio.vault.domain.spm.RechargingSessionState.DISCONNECTED;
import static com.bridalio.vault.domain.spm.RechargingSessionState.OPEN;
import static com.bridalio.vault.domain.spm.UserSessionState.INITIALIZED;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_INCOME_ID;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_MONEY_ACCOUNT_ID;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_RECHARGING_SESSION_ID;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_RECHARGING_SESSION_STATE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_STATE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_USER_SESSION_ID;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_VALUE;
import static com.bridalio.vault.util.DateUtil.nowUtc;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAXIMUM_ACCOUNT_BALANCE;
import static com.bridalio.vault.web.util.Metadata.ypsSpmRechargingMetadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.fpb.server.ChannelScope;
import com.bridalio.spm.dao.IncomeDao;
import com.bridalio.spm.dao.RechargingSessionDao;
import com.bridalio.spm.dao.UserSessionDao;
import com.bridalio.spm.domain.CashDescriptor;
import com.bridalio.spm.domain.CashItemState;
import com.bridalio.spm.domain.HeldIncomeProcessingInstruction;
import com.bridalio.spm.domain.IncomeProcessingResult;
import com.bridalio.spm.domain.IncomeResult;
import com.bridalio.spm.domain.LimitsInfo;
import com.bridalio.spm.domain.ProcessingInstructionResult;
import com.bridalio.vault.dao.MoneyAccountDao;
import com.bridalio.vault.domain.MoneyAccount;
import com.bridalio.vault.domain.spm.CreditInfo;
import com.bridalio.vault.domain.spm.Income;
import com.bridalio.vault.domain.spm.IncomeState;
import com.bridalio.vault.domain.spm.MoneyType;
import com.bridalio.vault.domain.spm.OfflineIncomeState;
import com.bridalio.vault.domain.spm.OfflineLogIncome;
import com.bridalio.vault.domain.spm.OfflineProcessingInstructionResult;
import com.bridalio.vault.domain.spm.OfflineRechargingSessionSummary;
import com.bridalio.vault.domain.spm.RechargingSession;
import com.bridalio.vault.domain.spm.RechargingSessionResult;
import com.bridalio.vault.domain.spm.RechargingSessionState;
import com.bridalio.vault.domain.spm.Spm;
import com.bridalio.vault.domain.spm.UserSession;
import com.bridalio.vault.domain.spm.audit.SpmDepositEvent;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.exception.InternalErrorException;
import com.bridalio.vault.incident.IncidentService;
import com.bridalio.vault.incident.IncidentSource;
import com.bridalio.vault.service.paymentsystem.PersonalDepositAndWithdrawalService;
import com.bridalio.vault.service.spm.RechargingSessionParameters;
import com.bridalio.vault.service.spm.UserSessionService;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SpmRechargingServiceImpl implements SpmRechargingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpmRechargingServiceImpl.class);

    /**
     * Maps each stored income state to the offline result the machine should report for it, so
     * contentEquals can check a replayed log entry against what was recorded online. ACCEPTED and
     * ACCOUNTED both map to ACCEPT_OK because the deposit sweep turns the first into the second;
     * ERROR has no entry, so get returns null and only a log entry with a null result would match
     * it.
     */
    private static final Map<IncomeState, OfflineProcessingInstructionResult> OFFLINE_RESULT_MAP =
            ImmutableMap.<IncomeState, OfflineProcessingInstructionResult>builder()
            .put(IncomeState.CREATED, OfflineProcessingInstructionResult.UNKNOWN)
            .put(IncomeState.ACCEPTED, OfflineProcessingInstructionResult.ACCEPT_OK)
            .put(IncomeState.ACCOUNTED, OfflineProcessingInstructionResult.ACCEPT_OK)
            .put(IncomeState.ACCEPT_FAILED, OfflineProcessingInstructionResult.ACCEPT_FAILED)
            .put(IncomeState.REFUSED, OfflineProcessingInstructionResult.REFUSE_OK)
            .put(IncomeState.REFUSE_FAILED, OfflineProcessingInstructionResult.REFUSE_FAILED)
            .build();


    @Autowired
    private UserSessionDao userSessionDao;

    @Autowired
    private MoneyAccountDao moneyAccountDao;

    @Autowired
    private RechargingSessionDao rechargingSessionDao;

    @Autowired
    private IncomeDao incomeDao;

    /**
     * Supplies MAXIMUM_ACCOUNT_BALANCE for the limit data sent with a refusal and CURRENCY for the
     * session currency check.
     */
    @Autowired
    private ConfigurationService configuration;

    @Autowired
    private UserSessionService userSessionService;

    /**
     * Handles the personal account side: limit checks, the balance lookup and the spmDeposit calls
     * that actually move money.
     */
    @Autowired
    private PersonalDepositAndWithdrawalService depositAndWithdrawalService;
    /**
     * Issues error uids and records warnings; createIncident is where this class reports problems
     * through it.
     */
    @Autowired
    private IncidentService incidentService;

    /**
     * Used only to render an offline log entry as JSON inside an incident text.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Validation runs in a set order: the user session must exist before the currency check,
     * because that check reloads it and reads its Spm when the currency does not match; only then
     * are the INITIALIZED state and the money account verified. Any failure stops before anything
     * is saved.
     */
    @Override
    public long startRechargingSession(long userSessionId, long accountId,
            RechargingSessionParameters rechargingSessionParameters) {
        LOGGER.debug("Attempting to start recharging session for user session id [{}] and money account id [{}]",
                userSessionId, accountId);
        UserSession userSession = userSessionDao.get(userSessionId);
        Validate.notNull(userSession, INVALID_USER_SESSION_ID,
                "Invalid user session id [%d]", userSessionId);
        // The configured currency's ISO 4217 numeric code must equal the code sent by the machine;
        // for example a configured EUR gives 978, so a machine sending 978 passes and any other
        // number throws IllegalInputException.
        checkRechargingSessionParameters(userSessionId, rechargingSessionParameters);
        Validate.isTrue(userSession.getState() == INITIALIZED, INVALID_STATE,
                "Invalid user session state. Expected [%s], actual [%s]", INITIALIZED, userSession.getState());

        MoneyAccount moneyAccount = moneyAccountDao.getMoneyAccount(accountId);
        Validate.notNull(moneyAccount, INVALID_MONEY_ACCOUNT_ID,
                "Invalid money account id [%d]", accountId);

        // all is checked, let's create and persist recharging session
        RechargingSession rechargingSession = RechargingSession.of(userSession, moneyAccount, OPEN, nowUtc());
        rechargingSessionDao.save(rechargingSession);
        // Flushing sends the insert to the database inside the transaction before the id is read
        // for the log and the return value.
        rechargingSessionDao.flush();

        LOGGER.info("Started recharging session id [{}] for user session id [{}] and money account id [{}]",
                rechargingSession.getId(), userSessionId, accountId);
        return rechargingSession.getId();
    }

    /**
     * Handles an income the machine has already taken: it is stored straight as ACCEPTED with no
     * commit step, and the limit check comes only after saving. So even when the deposit would
     * exceed the maximum, the income stays recorded for a later deposit sweep; the caller just
     * gets a result carrying the stop flag and a reason.
     */
    @Override
    public IncomeResult incomeMoney(long rechargingSessionId, int sequenceId, BigDecimal value, MoneyType type) {
        LOGGER.debug("Attempting to handle money income [sequenceId:{}, value:{}, moneyType:{}] for recharging session id [{}].",
                sequenceId, value, type, rechargingSessionId);
        // Value and type are checked before any session lookup, so bad input fails without
        // touching the session.
        validateIncomeValueAndType(value, type);

        RechargingSession rechargingSession = getRechargingSessionOrFail(rechargingSessionId);
        ensureRechargingSessionState(rechargingSession, OPEN);

        Income income = getIncome(rechargingSessionId, sequenceId);
        // A sequence id may be used once per recharging session; a second message with the same id
        // fails here whatever its content.
        ensureNonExistingIncome(sequenceId, income);

        income = Income.of(rechargingSession, sequenceId, value, type, ACCEPTED, nowUtc());
        incomeDao.save(income);
        // The new income is also added to the session's in-memory collection, because the finish
        // methods and the deposit sweep iterate that collection rather than querying the DAO.
        rechargingSession.getIncomes().add(income);
        rechargingSessionDao.update(rechargingSession);

        // The limit is checked against the session amount read after the new income was attached;
        // a true answer does not undo the save.
        boolean depositExceedsLimit = depositAndWithdrawalService
                .depositWillExceedMaximumLimit(rechargingSession.getCustomer(), rechargingSession.getAmount());
        if (depositExceedsLimit) {
            LOGGER.info("Handled money income [sequenceId:{}, value:{}, moneyType:{}] for recharging session id [{}]."
                            + " Sending STOP instruction as user exceeded maximum account limit.",
                    sequenceId, value, type, rechargingSessionId);
            return new IncomeResult(IncomeProcessingResult.DONE, true, "Account balance exceeded maximum account balance");
        }
        LOGGER.info("Handled money income [sequenceId:{}, value:{}, moneyType:{}] for recharging session id [{}]."
                        + " Sending CONTINUE instruction.",
                sequenceId, value, type, rechargingSessionId);
        return new IncomeResult(IncomeProcessingResult.DONE);
    }

    /**
     * Handles an income the machine is still holding while it waits for a decision. The decision
     * is made before saving: if the session amount plus this value would exceed the customer's
     * maximum, the income is stored as REFUSED and REFUSE with limit data is returned; otherwise
     * it is stored as CREATED and ACCEPT is returned. In both cases commitIncome is expected to
     * follow with the machine's outcome.
     */
    @Override
    public HeldIncomeProcessingInstruction incomeHeld(long rechargingSessionId, int sequenceId, BigDecimal value, MoneyType type) {
        LOGGER.debug("Attempting to handle held income [sequenceId:{}, value:{}, moneyType:{}] for recharging session id [{}].",
                sequenceId, value, type, rechargingSessionId);
        validateIncomeValueAndType(value, type);

        RechargingSession rechargingSession = getRechargingSessionOrFail(rechargingSessionId);
        ensureRechargingSessionState(rechargingSession, OPEN);

        // check if income is new
        Income income = getIncome(rechargingSessionId, sequenceId);
        ensureNonExistingIncome(sequenceId, income);

        // do our best to refuse or accept on SPM
        BigDecimal amountToAdd = rechargingSession.getAmount().add(value);
        // Example: a session amount of 80 and a value of 50 test a deposit of 130; the service
        // decides from the customer and this total whether it passes the maximum.
        if (depositAndWithdrawalService.depositWillExceedMaximumLimit(rechargingSession.getCustomer(), amountToAdd)) {
            income = Income.of(rechargingSession, sequenceId, value, type, REFUSED, nowUtc());
        } else {
            income = Income.of(rechargingSession, sequenceId, value, type, CREATED, nowUtc());
        }

        incomeDao.save(income);
        rechargingSession.getIncomes().add(income);
        rechargingSessionDao.update(rechargingSession);

        // CREATED is only produced by the non-refusing branch above, so this test selects the
        // ACCEPT path.
        if (income.getState() == CREATED) {
            LOGGER.info("Handled held income [sequenceId:{}, value:{}, moneyType:{}] for recharging session id [{}]."
                            + " Sending ACCEPT instruction.",
                        sequenceId, value, type, rechargingSessionId);
            return HeldIncomeProcessingInstruction.of(ACCEPT);
        }

        BigDecimal maxBalance = configuration.getProperty(MAXIMUM_ACCOUNT_BALANCE);
        BigDecimal balance = depositAndWithdrawalService.getPersonalAccountBalance(rechargingSession.getCustomer(),
                ypsSpmRechargingMetadata(rechargingSessionId));
        // Headroom left under the cap, sent back with the maximum in LimitsInfo: for example a
        // maximum of 1000, a personal balance of 900 and a session amount of 80 give 1000 − 980 =
        // 20. It is negative when balance plus session amount already pass the maximum.
        BigDecimal remainingBalance = maxBalance.subtract(balance.add(rechargingSession.getAmount()));

        LOGGER.info("Handled held income [sequenceId:{}, value:{}, moneyType:{}] for recharging session id [{}]."
                        + " Sending REFUSE instruction as user would exceed maximum account limit.",
                sequenceId, value, type, rechargingSessionId);
        return HeldIncomeProcessingInstruction.of(REFUSE, OVER_LIMIT, LimitsInfo.of(maxBalance, remainingBalance));
    }

    /**
     * Applies the machine's report on a held income, and each outcome requires a specific stored
     * state. ACCEPT_OK and ACCEPT_FAILED need CREATED and move it to ACCEPTED or ACCEPT_FAILED;
     * REFUSE_OK and REFUSE_FAILED need REFUSED, where REFUSE_OK leaves it unchanged and
     * REFUSE_FAILED moves it to REFUSE_FAILED. Repeating an ACCEPT or REFUSE_FAILED commit
     * therefore fails the state check, while REFUSE_OK can be repeated.
     */
    @Override
    public IncomeResult commitIncome(long rechargingSessionId, int sequenceId, ProcessingInstructionResult processingInstructionResult) {
        LOGGER.debug("Attempting to handle commit income [sequenceId:{}] for recharging session id [{}] and result of [{}].",
                sequenceId, rechargingSessionId, processingInstructionResult);
        Validate.notNull(processingInstructionResult, "processingInstructionResult cannot be null");

        RechargingSession rechargingSession = getRechargingSessionOrFail(rechargingSessionId);
        ensureRechargingSessionState(rechargingSession, OPEN);

        Income income = getIncome(rechargingSessionId, sequenceId);
        // Unlike the income handlers, a commit requires an income already stored under this
        // sequence id.
        Validate.notNull(income, INVALID_INCOME_ID,
                "Invalid income for recharing session id [%d] and sequenceId [%d]", rechargingSessionId, sequenceId);

        switch (processingInstructionResult) {
            case ACCEPT_OK:
                ensureIncomeState(income, CREATED);
                updateIncome(income, ACCEPTED);
                LOGGER.info("Handled commit income [sequenceId:{}] for recharging session id [{}] and result of [{}]. Sending instruction CONTINUE",
                        sequenceId, rechargingSessionId, processingInstructionResult);
                return new IncomeResult(IncomeProcessingResult.DONE);
            case ACCEPT_FAILED:
                ensureIncomeState(income, CREATED);
                updateIncome(income, IncomeState.ACCEPT_FAILED);
                LOGGER.info("Handled commit income [sequenceId:{}] for recharging session id [{}] and result of [{}]. Sending instruction STOP",
                        sequenceId, rechargingSessionId, processingInstructionResult);
                // The failed outcomes still return DONE, but with the stop flag set and a message
                // naming the expected and actual results; the log lines call this the STOP
                // instruction.
                return new IncomeResult(IncomeProcessingResult.DONE, true,
                        getCommitErrorMessage(rechargingSessionId, sequenceId, ProcessingInstructionResult.ACCEPT_OK,
                                ProcessingInstructionResult.ACCEPT_FAILED));
            case REFUSE_OK:
                ensureIncomeState(income, REFUSED);
                LOGGER.info("Handled commit income [sequenceId:{}] for recharging session id [{}] and result of [{}]. Sending instruction CONTINUE",
                        sequenceId, rechargingSessionId, processingInstructionResult);
                return new IncomeResult(IncomeProcessingResult.DONE);
            case REFUSE_FAILED:
                ensureIncomeState(income, REFUSED);
                updateIncome(income, IncomeState.REFUSE_FAILED);
                LOGGER.info("Handled commit income [sequenceId:{}] for recharging session id [{}] and result of [{}]. Sending instruction STOP",
                        sequenceId, rechargingSessionId, processingInstructionResult);
                return new IncomeResult(IncomeProcessingResult.DONE, true,
                        getCommitErrorMessage(rechargingSessionId, sequenceId, ProcessingInstructionResult.REFUSE_OK,
                                ProcessingInstructionResult.REFUSE_FAILED));
            // Reached only for an enum constant not handled above.
            default:
                throw new IllegalStateException("Unknown ProcessingInstructionResult [ " + processingInstructionResult + "]");
        }
    }

    /**
     * Reconciles the machine's totals with the stored incomes before paying out. Only ACCEPTED and
     * REFUSED incomes count as processed, and only ACCEPTED values are summed; if the count
     * differs from incomeCount or the sum from totalIncome, an incident is raised and the session
     * stays OPEN with nothing deposited. Example: ACCEPTED 10, REFUSED 5, ACCEPTED 20 and one
     * CREATED 3 give a count of 3 and a sum of 30, so the machine must report 3 and 30.
     */
    @Override
    public void finishRechargingSession(long rechargingSessionId, int incomeCount, BigDecimal totalIncome,
            RechargingSessionResult rechargingSessionResult) {
        LOGGER.debug("Attempting to finish recharging session id [{}].", rechargingSessionId);

        RechargingSession rechargingSession = getRechargingSessionOrFail(rechargingSessionId);
        ensureRechargingSessionState(rechargingSession, OPEN);

        BigDecimal amount = BigDecimal.ZERO;
        int correctlyProcessedItems = 0;
        for (Income income : rechargingSession.getIncomes()) {
            if (income.getState() == ACCEPTED || income.getState() == REFUSED) {
                correctlyProcessedItems++;
            }

            if (income.getState() == ACCEPTED) {
                amount = amount.add(income.getValue());
            }
        }

        if (correctlyProcessedItems != incomeCount) {
            // SUM(ACCEPTED + REFUSED) != totalIncomeCount -> mismatch, report error
            createIncident("Failed to process finish recharging session",
                    "Total items count does not match ACCEPTED, REFUSED or ACCOUNTED items for recharging session id [{}]",
                    rechargingSessionId);
        } else if (amount.compareTo(totalIncome) != 0) {
            // SUM(ACCEPTED) != totalIncome -> mismatch, report error
            createIncident("Failed to process finish recharging session", "Total income does not match accounted income for recharging session id [{}]",
                    rechargingSessionId);
        } else {
            // everything is fine, deposit money to personal account
            if (rechargingSessionResult != RechargingSessionResult.SESSION_OK) {
                // A non-OK session result only raises an incident; matching totals still lead to
                // the deposit and the CLOSED state below.
                createIncident("Failed to process finish recharging session",
                        "SPM reported that session was not successful for recharging session id [{}]", rechargingSessionId);
            }

            // all accepted incomes become ACCOUNTED
            depositAllAcceptedIncome(rechargingSession, null);

            // Once CLOSED, later online calls on this session fail their OPEN check and the
            // offline finish ignores it.
            rechargingSession.setState(RechargingSessionState.CLOSED);
            rechargingSessionDao.update(rechargingSession);
        }
        LOGGER.info("Finished recharging session id [{}]. Added [{}] to moneyAccountId [{}]",
                rechargingSessionId, amount, rechargingSession.getMoneyAccount().getId());
    }

    /**
     * Only confirms that the session exists through the write-locked lookup; no state changes, and
     * an unknown id fails through Validate rather than raising an incident.
     */
    @Override
    public void startOfflineRechargingSession(long rechargingSessionId) {
        getRechargingSessionOrFail(rechargingSessionId);
        LOGGER.info("Starting offline recharging session id [{}].", rechargingSessionId);
    }

    /**
     * Replays one entry from the machine's offline log. Any exception inside, including validation
     * and state failures, is turned into an incident that carries the entry as JSON, so the caller
     * hears of a failure only if that serialization itself throws.
     */
    @Override
    public void processOfflineLogIncome(OfflineLogIncome offlineLogIncome) {
        BigDecimal value = offlineLogIncome.getValue();
        MoneyType type = offlineLogIncome.getMoneyType();
        long rechargingSessionId = offlineLogIncome.getRechargingSessionId();
        int sequenceId = offlineLogIncome.getSequenceId();

        LOGGER.debug("Attempting to handle offline money income [sequenceId:{}, value:{}, moneyType:{}] for recharging session id [{}].",
                sequenceId, value, type, rechargingSessionId);

        try {
            validateIncomeValueAndType(value, type);
            RechargingSession rechargingSession = getRechargingSessionOrFail(rechargingSessionId);
            Income income = getIncome(rechargingSessionId, sequenceId);

            // An OPEN session that receives an offline entry is first moved to DISCONNECTED, which
            // lets the new-income branch below pass its DISCONNECTED check in the same call.
            if (rechargingSession.getState() == OPEN) {
                String errId = incidentService.generateErrorMessageUid();
                createIncident("Received OfflineLogIncome for 'OPEN' recharging session",
                        "Received OfflineLogIncome for recharging session '{}', which is still in 'OPEN' state. This will mark that session as 'DISCONNECTED' " +
                                "because it seems that SPM died and waked up in a short time.", rechargingSessionId, errId);
                rechargingSession.setState(RechargingSessionState.DISCONNECTED);
                rechargingSessionDao.update(rechargingSession);
            }

            // An income already stored online is not saved again; its value, type and
            // state-derived result must match the log entry, or the
            // OfflineIncomeValidationException ends up as an incident.
            if (income != null) {
                checkExistingIncome(offlineLogIncome, value, type, rechargingSessionId, sequenceId, income);
                LOGGER.info("Offline money income [sequenceId:{}, value:{}, moneyType:{}] for recharging session id [{}] checked, it has already been processed before.",
                        sequenceId, value, type, rechargingSessionId);
            } else {
                // A new entry is stored only while the session is DISCONNECTED; a CLOSED session
                // fails here and the failure becomes an incident.
                ensureRechargingSessionState(rechargingSession, DISCONNECTED);
                insertNewOfflineIncome(offlineLogIncome, rechargingSession);
                // The sweep deposits any incomes still ACCEPTED from the online phase; the income
                // inserted just above is ACCOUNTED or ERROR, so the sweep does not count it.
                depositAllAcceptedIncome(rechargingSession, "OFFLINE INCOME");
            }
            LOGGER.info("Handled offline money income [sequenceId:{}, value:{}, moneyType:{}] for recharging session id [{}].",
                    sequenceId, value, type, rechargingSessionId);
        } catch (Exception e) {
            // serializeForErrorMessage runs inside the handler, so a serialization failure escapes
            // as InternalErrorException.
            createIncident("Failed to process offline log income", "Request:\n{}\nReason:\n{}\n",
                    serializeForErrorMessage(offlineLogIncome), e.getMessage());
        }
    }

    /**
     * Final reconciliation after an offline replay. A CLOSED session is ignored after an incident;
     * an OPEN one gets an incident but is still processed. ACCEPTED, REFUSED and ACCOUNTED count
     * as processed, ACCEPTED plus ACCOUNTED values form the total, and the total is checked before
     * the count.
     */
    @Override
    public void finishOfflineRechargingSession(long rechargingSessionId, BigDecimal totalIncome, int totalItems,
            int incompleteCount, OfflineRechargingSessionSummary result, long timestamp) {
        LOGGER.debug("Attempting to finish offline recharging session id [{}].", rechargingSessionId);

        try {
            RechargingSession rechargingSession = getRechargingSessionOrFail(rechargingSessionId);

            if (rechargingSession.getState() == RechargingSessionState.CLOSED) {
                String errId = incidentService.generateErrorMessageUid();
                createIncident("Received OfflineLogIncome for 'CLOSED' recharging session",
                        "Received OfflineLogIncome for recharging session '{}', which is already 'CLOSED'. Ignoring ...", rechargingSessionId, errId);
                return;
            }

            if (rechargingSession.getState() == RechargingSessionState.OPEN) {
                String errId = incidentService.generateErrorMessageUid();
                createIncident("Received OfflineLogIncome for 'OPEN' recharging session",
                        "Received OfflineLogIncome for recharging session '{}', which is still in 'OPEN' state. " +
                        "It seems that SPM died and waked up in a short time during recharging session.", rechargingSessionId, errId);
            }

            BigDecimal acceptedAmount = BigDecimal.ZERO;
            BigDecimal totalAmount = BigDecimal.ZERO;

            int correctlyProcessedItems = 0;
            int incorrectlyProcessedItems = 0;

            // Example: ACCOUNTED 10, ACCEPTED 20, REFUSED 5 and CREATED 7 give a total of 30 and a
            // processed count of 3, so only totalIncome 30 with totalItems 3 pass; the sweep then
            // deposits the 20 and the CREATED income becomes ERROR.
            for (Income income : rechargingSession.getIncomes()) {
                if (income.getState() != ACCEPTED && income.getState() != REFUSED && income.getState() != ACCOUNTED) {
                    incorrectlyProcessedItems++;
                } else {
                    correctlyProcessedItems++;
                }

                if (income.getState() == ACCEPTED) {
                    acceptedAmount = acceptedAmount.add(income.getValue());
                    totalAmount = totalAmount.add(income.getValue());
                } else if (income.getState() == ACCOUNTED) {
                    totalAmount = totalAmount.add(income.getValue());
                }
            }

            if (totalAmount.compareTo(totalIncome) != 0) {
                // SUM(ACCEPTED+ACCOUNTED) != totalIncome -> mismatch, report error
                createIncident("Failed to process finish offline recharging session",
                        "Total income '{}' does not match accounted income '{}' for recharging session id '{}'", totalIncome, totalAmount, rechargingSessionId);
            } else if (correctlyProcessedItems != totalItems) {
                // SUM(ACCEPTED + REFUSED + ACCOUNTED) != totalIncomeCount -> mismatch, report error
                createIncident("Failed to process finish offline recharging session",
                        "Total items count does not match ACCEPTED, REFUSED or ACCOUNTED item count for recharging session id [{}]", rechargingSessionId);
            } else {
                // everything is fine, deposit money to personal account
                depositAllAcceptedIncome(rechargingSession, "FINISH OFFLINE RECHARGING SESSION");

                // incomes still CREATED are marked as ERROR
                failAllCreatedIncome(rechargingSession);
                // Closing comes last, after ACCEPTED incomes were made ACCOUNTED and CREATED ones
                // ERROR, so a session closed here holds no income in either of those states.
                rechargingSession.setState(RechargingSessionState.CLOSED);
                rechargingSessionDao.update(rechargingSession);
                LOGGER.info("Finished offline recharging session id [{}].", rechargingSessionId);
            }
        } catch (Exception e) {
            // Any failure, including an unknown session id, ends as an incident listing the
            // reported figures; incompleteCount appears only in this message.
            createIncident("Failed to process finish offline recharging session",
                    "Failed to process finish offline recharging session id '{}',  totalIncome '{}', totalItems '{}', incomplete '{}', reason '{}'",
                    rechargingSessionId, totalIncome, totalItems, incompleteCount, e.getMessage());
        }
    }

    /**
     * Marks each offered denomination REFUSE when adding its face value to the session amount
     * would pass the customer's maximum; descriptors within the limit keep their incoming state.
     * Example: with a session amount of 950, a 50 note tests 1000 and a 100 note tests 1050. The
     * transform is lazy, but Lists.newArrayList consumes it at once, so each check runs here
     * exactly once, and the descriptors are changed in place and returned.
     */
    @Override
    public Collection<CashDescriptor> getSpmRechargingConfiguration(Collection<CashDescriptor> supported, final long rechargingSessionId) {
        final RechargingSession rechargingSession = rechargingSessionDao.getRechargingSession(rechargingSessionId);

        return Lists.newArrayList(Iterables.transform(supported, new Function<CashDescriptor, CashDescriptor>() {
            @Override
            public CashDescriptor apply(CashDescriptor input) {
                // refuse the money if the deposit from this specific session to the personal account will exceed the maximum account limit
                boolean refuseDepositToBillReceptor = depositAndWithdrawalService.depositWillExceedMaximumLimit(
                        rechargingSession.getCustomer(),
                        rechargingSession.getAmount().add(input.getValue()));
                if (refuseDepositToBillReceptor) {
                    input.setState(CashItemState.REFUSE);
                }
                return input;
            }
        }));
    }

    /**
     * Delegates to the user session service for the user session tied to this recharging session;
     * the locale comes from the channel's user session and falls back to the JVM default when none
     * was specified.
     */
    @Override
    public CreditInfo getCreditInfo(long rechargingSessionId, ChannelScope channelScope) {
        RechargingSession rechargingSession = rechargingSessionDao.getRechargingSession(rechargingSessionId);
        Long userSessionId = rechargingSession.getUserSession().getId();

        Locale locale = channelScope.getUserSession().getUserSpecifiedLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }

        return userSessionService.getCreditInfo(userSessionId, locale, ypsSpmRechargingMetadata(rechargingSessionId));
    }

    /**
     * Moves an OPEN session to DISCONNECTED and immediately deposits every ACCEPTED income,
     * returning true; in any other state nothing changes and false is returned, so a second call
     * deposits nothing.
     */
    @Override
    public boolean disconnectRechargingSession(Long rechargingSessionId) {
        RechargingSession rechargingSession = rechargingSessionDao.getWriteLockedRechargingSession(rechargingSessionId);
        Validate.notNull(rechargingSession, ErrorMessageKey.INVALID_RECHARGING_SESSION_ID,
                "Invalid recharging session id: '%s'", rechargingSessionId);

        LOGGER.debug("Requested to change recharging session '{}' state from '{}' to 'DISCONNECTED'", rechargingSession.getId(),
                rechargingSession.getState());

        if (rechargingSession.getState() == OPEN) {
            rechargingSession.setState(DISCONNECTED);
            rechargingSessionDao.update(rechargingSession);

            depositAllAcceptedIncome(rechargingSession, "ACCEPT ALL INCOME ON DISCONNECT");
            LOGGER.info("Changed recharging session '{}' state from '{}' to 'DISCONNECTED'", rechargingSession.getId(),
                    rechargingSession.getState());

            return true;
        }

        return false;
    }

    /**
     * Marks incomes left CREATED, which only incomeHeld produces, as ERROR in memory and persists
     * them through the session update.
     */
    private void failAllCreatedIncome(RechargingSession rechargingSession) {
        for (Income income : rechargingSession.getIncomes()) {
            if (income.getState() == CREATED) {
                income.setState(ERROR);
            }
        }
        rechargingSessionDao.update(rechargingSession);
    }

    /**
     * True only when the amount is strictly above the configured maximum; an amount equal to it
     * passes.
     */
    private boolean exceedsMaximumLimit(BigDecimal amount) {
        return amount.compareTo(configuration.getProperty(ConfigurationProperties.MAXIMUM_ACCOUNT_BALANCE)) > 0;
    }

    /**
     * A mismatch fails through Validate with INVALID_RECHARGING_SESSION_STATE, naming both the
     * expected and the actual state.
     */
    private void ensureRechargingSessionState(RechargingSession rechargingSession, RechargingSessionState state) {
        Validate.isTrue(rechargingSession.getState() == state, INVALID_RECHARGING_SESSION_STATE,
                "Recharging session is in wrong state. Expected [%s], actual [%s]", state, rechargingSession.getState());
    }

    /**
     * Fails for any income already stored under the sequence id, whatever its content; a null
     * lookup result means the id is still free.
     */
    private void ensureNonExistingIncome(int sequenceId, Income income) {
        Validate.isTrue(income == null, INVALID_STATE,
                "Already processed message with sequence id [%d] but with different message data", sequenceId);
    }

    private void ensureIncomeState(Income income, IncomeState state) {
        Validate.isTrue(income.getState() == state, INVALID_STATE,
                "Income in invalid state. Expected [%s], actual [%s]", state, income.getState());
    }

    /**
     * Wraps contentEquals so that a mismatch surfaces as an OfflineIncomeValidationException,
     * which processOfflineLogIncome catches and reports.
     */
    private void checkExistingIncome(OfflineLogIncome offlineLogIncome, BigDecimal value, MoneyType type, long rechargingSessionId, int sequenceId,
            Income income) throws OfflineIncomeValidationException {
        if (!contentEquals(income, value, type, offlineLogIncome.getOfflineProcessingInstructionResult())) {
            throw new OfflineIncomeValidationException("Duplicate income with different content");
        }
    }

    /**
     * Values are compared with compareTo, so 10.0 and 10.00 count as equal even though
     * BigDecimal.equals would differ on scale. The stored state is translated through
     * OFFLINE_RESULT_MAP before it is compared with the log's result, so for example an ACCOUNTED
     * income matches ACCEPT_OK.
     */
    private boolean contentEquals(Income income, BigDecimal value, MoneyType type,
            OfflineProcessingInstructionResult offlineProcessingInstructionResult) {
        return income.getValue().compareTo(value) == 0 && income.getType() == type &&
                OFFLINE_RESULT_MAP.get(income.getState()) == offlineProcessingInstructionResult;
    }

    /**
     * The null check comes first because compareTo on a null value would throw a
     * NullPointerException instead of the validation error; zero and negative values are rejected.
     */
    private void validateIncomeValueAndType(BigDecimal value, MoneyType type) {
        Validate.notNull(value, "Value cannot be null");
        Validate.isTrue(value.compareTo(BigDecimal.ZERO) > 0, INVALID_VALUE, "Value must be > 0", value);
        Validate.notNull(type, "Type cannot be null");
    }

    /**
     * Loads through the DAO's write-locked lookup and fails through Validate with
     * INVALID_RECHARGING_SESSION_ID when no session exists, so callers never receive null.
     */
    private RechargingSession getRechargingSessionOrFail(long rechargingSessionId) {
        RechargingSession rechargingSession = rechargingSessionDao.getWriteLockedRechargingSession(rechargingSessionId);
        Validate.notNull(rechargingSession, INVALID_RECHARGING_SESSION_ID,
                "Invalid recharging session id [%d]", rechargingSessionId);

        return rechargingSession;
    }

    /**
     * Example: session 7, sequence 3, expected ACCEPT_OK and actual ACCEPT_FAILED give "Income
     * processing for recharging session id [7] and sequence id [3] failed. Expected [ACCEPT_OK],
     * actual [ACCEPT_FAILED]".
     */
    private String getCommitErrorMessage(long rechargingSessionId, int sequenceId,
            ProcessingInstructionResult expected, ProcessingInstructionResult actual) {
        return String.format("Income processing for recharging session id [%d] and sequence id [%d] failed." +
                " Expected [%s], actual [%s]", rechargingSessionId, sequenceId, expected, actual);
    }

    /**
     * Sets the state and writes the income through its own DAO, unlike the sweep, which relies on
     * the session update.
     */
    private void updateIncome(Income income, IncomeState state) {
        income.setState(state);
        incomeDao.update(income);
    }

    /**
     * Returns the DAO's result for the pair; a null result means no income, and each caller
     * decides whether that is required or forbidden.
     */
    private Income getIncome(long rechargingSessionId, int sequenceId) {
        return incomeDao.findByRechargingAndSequenceId(rechargingSessionId, sequenceId);
    }

    /**
     * Currency.getInstance throws IllegalArgumentException if the configured code is not a valid
     * ISO 4217 code; the Spm is looked up only to name the machine in the error log.
     */
    private void checkRechargingSessionParameters(long userSessionId,
            RechargingSessionParameters rechargingSessionParameters) {
        String configCurrencyCode = configuration.getProperty(ConfigurationProperties.CURRENCY);
        Currency currency = Currency.getInstance(configCurrencyCode);

        if (currency.getNumericCode() != rechargingSessionParameters.getCurrencyIsoCode()) {
            UserSession userSession = userSessionDao.get(userSessionId);
            Spm spm = userSession.getSpm();
            LOGGER.error("Spm [id: {}, name: {}, serialNumber: {}] requests unsupported currency (iso code [{}]).", spm.getId(),
                    spm.getName(), spm.getSerialNumber(), rechargingSessionParameters.getCurrencyIsoCode());
            throw new IllegalInputException("Payment Machine requests unsupported currency", ErrorMessageKey.UNSUPPORTED_CURRENCY_REQUESTED);
        }
    }

    /**
     * Stores an offline entry in its final state: PROCESSED becomes ACCOUNTED and is deposited on
     * its own right away with the "SPM OFFLINE DEPOSIT" description, while any other offline state
     * becomes ERROR and raises an incident with no deposit.
     */
    private void insertNewOfflineIncome(OfflineLogIncome offlineLogIncome, RechargingSession rechargingSession) {
        IncomeState state = offlineLogIncome.getOfflineIncomeState() == OfflineIncomeState.PROCESSED ?
                IncomeState.ACCOUNTED : IncomeState.ERROR;

        BigDecimal value = offlineLogIncome.getValue();
        MoneyType type = offlineLogIncome.getMoneyType();
        int sequenceId = offlineLogIncome.getSequenceId();
        Income income = Income.of(rechargingSession, sequenceId, value, type, state, nowUtc());
        incomeDao.save(income);

        rechargingSession.getIncomes().add(income);
        rechargingSessionDao.update(rechargingSession);

        if (offlineLogIncome.getOfflineIncomeState() == OfflineIncomeState.PROCESSED) {
            depositAndWithdrawalService.spmDeposit(rechargingSession.getCustomer(), value, "SPM OFFLINE DEPOSIT", rechargingSession);
        } else {
            // Here the entry is put into the text through its toString, not as JSON.
            createIncident("Unknown income status", "Received offline income with unknown final status.\nMessage:\n{}\n", offlineLogIncome);
        }
    }

    /**
     * Fills each {} placeholder in order with the next argument, using replaceFirst and
     * quoteReplacement so that characters like $ or \ in values are inserted literally; null
     * becomes "null". Example: "id [{}]" with 42 gives "id [42]". Arguments beyond the
     * placeholders find nothing to replace and leave the text unchanged, and a fresh error uid is
     * generated here for both the log line and the warning.
     */
    private void createIncident(String shortDescription, String longDescription, Object ... args) {
        for (Object arg : args) {
            longDescription = longDescription.replaceFirst("\\{\\}", Matcher.quoteReplacement(arg == null ? "null" : arg.toString()));
        }

        String errorMessageUid = incidentService.generateErrorMessageUid();
        LOGGER.warn("Creating incident '{}', short: '{}', long: '{}'", errorMessageUid, shortDescription, longDescription);
        incidentService.warn(IncidentSource.SPM, shortDescription, longDescription, errorMessageUid);
    }

    /**
     * A Jackson failure is wrapped as an InternalErrorException with INTERNAL_ERROR, without the
     * original exception.
     */
    private String serializeForErrorMessage(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new InternalErrorException("Failed to serialize object", ErrorMessageKey.INTERNAL_ERROR);
        }
    }

    /**
     * Sums every ACCEPTED income, marks each one ACCOUNTED and makes a single spmDeposit for the
     * total, then records the returned event as an unclosed deposit on the Spm. Example: ACCEPTED
     * 10, REFUSED 5 and ACCEPTED 20 deposit 30 in one call, and a later sweep finds no ACCEPTED
     * income and deposits nothing. The state changes are persisted by the session update at the
     * end.
     */
    private void depositAllAcceptedIncome(RechargingSession rechargingSession, String description) {
        LOGGER.debug("Attempting to deposit all incomes of recharging session '{}'", rechargingSession.getId());

        BigDecimal amount = BigDecimal.ZERO;
        for (Income income : rechargingSession.getIncomes()) {
            // Each income is refreshed through the DAO before its state is read, so the decision
            // rests on the stored state rather than only the in-memory copy.
            incomeDao.refresh(income);
            LOGGER.debug("Income '{}' of recharging session '{}' has status '{}' and value '{}'", income.getId(), rechargingSession.getId(),
                    income.getState(), income.getValue());

            if (income.getState() == ACCEPTED) {
                amount = amount.add(income.getValue());
                income.setState(ACCOUNTED);
                LOGGER.info("Income '{}' of value '{}' of recharging session '{}' has been accounted.", income.getId(), income.getValue(),
                        rechargingSession.getId());
            }
        }

        // With a zero total no deposit or event is created, but the session is still updated and
        // the amount logged.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            final SpmDepositEvent event = depositAndWithdrawalService.spmDeposit(rechargingSession.getCustomer(), amount, description, rechargingSession);
            final Spm spm = rechargingSession.getUserSession().getSpm();
            spm.addUnclosedDeposit(event);
            incomeDao.update(spm);
        }

        rechargingSessionDao.update(rechargingSession);
        LOGGER.info("Amount '{}' has been deposited for the recharging session '{}'.", amount, rechargingSession.getId());
    }
}
