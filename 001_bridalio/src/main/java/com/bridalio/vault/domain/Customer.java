/*
 * Holds a customer's identity and state, plus the collections that hang off it: one personal money
 * account, virtual money accounts, open transactions, debts and periodic recharge assignments. The
 * factories of OpenTransaction and Debt, and addVirtualMoneyAccount, add new children to these
 * collections so that the in-memory totals here see them at once. getReservedPersonalAmount and
 * totalDebt sum over those collections on each call. remove swaps the DELETED marker from -1 to
 * the id, which frees the guid and lookup key under the two unique constraints.
 */
package com.bridalio.vault.domain;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The owner of a personal money account and of one virtual money account per API user (merchant).
 */
@Entity
@Table(name = "CUSTOMER", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"GUID", "DELETED"}),
        @UniqueConstraint(columnNames = {"LOOKUP_KEY", "DELETED"})
})
public class Customer {

    // The id is assigned from CUSTOMER_SEQUENCE on persist and is null before that, which matters
    // for remove.
    @Id
    @GeneratedValue(generator = "CUSTOMER_SEQUENCE")
    @SequenceGenerator(name = "CUSTOMER_SEQUENCE", sequenceName = "CUSTOMER_SEQUENCE")
    private Long id;

    @Column(name = "GUID", nullable = false)
    private String guid;

    @Column(name = "NAME")
    private String name;

    @Column(name = "LOOKUP_KEY")
    private String lookupKey;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATE")
    private CustomerState state;

    // -1 while the customer exists; its id once removed, so that the guid and lookup key can be reused
    @Column(name = "DELETED", nullable = false)
    private Long deleted = -1L;

    // The CUSTOMER row holds the PERSONAL_MONEY_ACCOUNT_ID column, while the account points back
    // through CUSTOMER_ID. The of factory leaves this field null until setPersonalMoneyAccount is
    // called.
    @OneToOne
    @JoinColumn(name = "PERSONAL_MONEY_ACCOUNT_ID")
    private PersonalMoneyAccount personalMoneyAccount;

    // This is the inverse side: MoneyAccount.accountOwner owns the CUSTOMER_ID column, so an
    // account links to this customer only once its owner is set, as addVirtualMoneyAccount does.
    // The set keeps one entry per instance, since neither MoneyAccount nor VirtualMoneyAccount
    // overrides equals.
    @OneToMany(mappedBy = "accountOwner")
    private Set<VirtualMoneyAccount> virtualMoneyAccounts = new HashSet<>();

    // This is the inverse side of OpenTransaction.customer; OpenTransaction.of appends to this
    // list.
    @OneToMany(mappedBy = "customer")
    private List<OpenTransaction> openTransactions = new ArrayList<>();

    @OneToMany(mappedBy = "customer")
    private List<Debt> debts = new ArrayList<>();

    // This side owns the CUSTOMER_RECHARGES join table, so changes to this set are what get
    // written.
    @ManyToMany
    @JoinTable(name = "CUSTOMER_RECHARGES",
            joinColumns = @JoinColumn(name = "CUSTOMER_ID"),
            inverseJoinColumns = @JoinColumn(name = "PERIODIC_RECHARGE_ID"))
    private Set<PeriodicRecharge> periodicRecharges = new HashSet<>();

    // public: DefaultPeriodicRechargeDao builds partially initialized customers with Transformers.aliasToBean
    public Customer() {
    }

    public static Customer of(String guid, String name, String lookupKey, CustomerState state) {
        Customer customer = new Customer();
        customer.guid = guid;
        customer.name = name;
        customer.lookupKey = lookupKey;
        customer.state = state;
        return customer;
    }

    public void enable() {
        this.state = CustomerState.ENABLED;
    }

    public void disable() {
        this.state = CustomerState.DISABLED;
    }

    // Call this only on a persisted customer, because before save the id is null and DELETED is
    // not nullable. For example, removing customer 42 stores DELETED 42, so a new customer with
    // the same guid and DELETED -1 passes the (GUID, DELETED) constraint.
    public void remove() {
        this.state = CustomerState.REMOVED;
        this.deleted = id;
    }

    public void rename(String name) {
        this.name = name;
    }

    public void changeLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public VirtualMoneyAccount getVirtualAccountFor(ApiUser merchantAccount) {
        for (VirtualMoneyAccount virtualMoneyAccount : virtualMoneyAccounts) {
            // Matches by id rather than by instance, so a merchant loaded in another session still
            // finds its account. Returns null when the customer has no account for that merchant.
            if (virtualMoneyAccount.getMerchantAccount().getId().equals(merchantAccount.getId())) {
                return virtualMoneyAccount;
            }
        }
        return null;
    }

    public void addVirtualMoneyAccount(VirtualMoneyAccount virtualMoneyAccount) {
        // Setting the owner first keeps both sides in step; without it the account would not be
        // linked to this customer in the database.
        virtualMoneyAccount.setAccountOwner(this);
        virtualMoneyAccounts.add(virtualMoneyAccount);
    }

    public OpenTransaction getOpenTransactionByProvidedId(String providedId) {
        for (OpenTransaction openTransaction : openTransactions) {
            // PROVIDED_ID is not nullable, so equals is called on a loaded value. The first match
            // wins, and null means there is no such transaction.
            if (openTransaction.getProvidedId().equals(providedId)) {
                return openTransaction;
            }
        }
        return null;
    }

    public BigDecimal getReservedPersonalAmount() {
        // Sums the personal part of every reservation of every open transaction. For example,
        // transactions reserving 10 and 5.50 personally give 15.50, and no transactions give zero.
        BigDecimal reserved = BigDecimal.ZERO;
        for (OpenTransaction openTransaction : openTransactions) {
            reserved = reserved.add(openTransaction.getReservedPersonalAmount());
        }
        return reserved;
    }

    public BigDecimal totalDebt() {
        // Adds up the current debt amounts; for example, debts of 3 and 2 give 5, and no debts
        // give zero.
        BigDecimal total = BigDecimal.ZERO;
        for (Debt debt : debts) {
            total = total.add(debt.getAmount());
        }
        return total;
    }

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public CustomerState getState() {
        return state;
    }

    // Unlike remove, setting REMOVED here leaves DELETED at its current value.
    public void setState(CustomerState state) {
        this.state = state;
    }

    public PersonalMoneyAccount getPersonalMoneyAccount() {
        return personalMoneyAccount;
    }

    public void setPersonalMoneyAccount(PersonalMoneyAccount personalMoneyAccount) {
        this.personalMoneyAccount = personalMoneyAccount;
    }

    // Returns the live set, so changes made through it change the entity.
    public Set<VirtualMoneyAccount> getVirtualAccounts() {
        return virtualMoneyAccounts;
    }

    public List<OpenTransaction> getOpenTransactions() {
        return openTransactions;
    }

    public void setOpenTransactions(List<OpenTransaction> openTransactions) {
        this.openTransactions = openTransactions;
    }

    public List<Debt> getDebts() {
        return debts;
    }

    public void setDebts(List<Debt> debts) {
        this.debts = debts;
    }

    public Set<PeriodicRecharge> getPeriodicRecharges() {
        return periodicRecharges;
    }

    public void setPeriodicRecharges(Set<PeriodicRecharge> periodicRecharges) {
        this.periodicRecharges = periodicRecharges;
    }
}
