/*
 * Declares the data access operations on money accounts and related records. These cover lookups
 * by id, ids or name, a write-locked read, and a filtered and optionally customer-loading page
 * returned as a FilterResult. Other operations query debts, open transactions and reservations.
 * Two operations select records created before a date, capped by a limit, and one sums the balance
 * of all personal accounts.
 */
package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.MoneyAccount;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.domain.Reservation;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

public interface MoneyAccountDao extends BaseDao
{
	MoneyAccount getMoneyAccount ( long id );
	MoneyAccount loadMoneyAccount( Long id );

	MoneyAccount getWriteLockedMoneyAccount ( long id );

	List<OpenTransaction> getOpenTransactionsForMerchantAndTransactionId( ApiUser merchantApiUser, String merchantTransactionId );

	FilterResult<MoneyAccount> filterAccounts( String name, BigDecimal balance, Operator operator, BaseFilter filter, boolean loadCustomers );

	List<MoneyAccount> getMoneyAccounts( Collection<Long> ids );

	List<Debt> getAccountDebts( MoneyAccount account );
	int getMoneyAccountsSize();
	
	List<MoneyAccount> getAllActiveMoneyAccounts();
	
	MoneyAccount findMoneyAccountByName( String name );
	List<MoneyAccount> findAccountsByName( String query );
	
	List<Reservation> getOpenReservationsCreatedBefore( DateTime date, int limit );
	
	BigDecimal getTotalBalanceOfAllPersonalAccounts();
	
	List<OpenTransaction> getEmptyOpenTransactionsCreatedBefore( DateTime date, int limit );

	OpenTransaction getOpenTransaction(Long id);
}
