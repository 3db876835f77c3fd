/*
 * Reads customer money-account audit events through Hibernate HQL and also looks up single
 * customers and API users by key. Transaction history is returned as a page. A count query and a
 * list query come from the same HQL builder and parameter binder, so the total and the rows share
 * one filter; only the list gets ordering and pagination. A second, projected query returns flat
 * report rows through a scrolling cursor. In both query families each optional condition is
 * appended to the HQL, and its parameter bound, under the same null test, so the two steps must
 * change together.
 */
package com.bridalio.vault.report;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.Scroll;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.audit.PartialCustomerMoneyAccountEvent;
import com.bridalio.vault.util.Constants;

import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;

@Repository
class ReportDao extends AbstractDao {

    FilterResult<CustomerMoneyAccountEvent> filterTransactionHistory(Long customerId, Long merchantAccountId,
            DateTime fromDate, DateTime toDate, List<CustomerMoneyAccountEventType> types, BaseFilter filter) {

        // The first call builds the count(1) query, whose single Long result becomes the total;
        // the second fetches the current page, and the filter itself is carried into the result.
        return new FilterResult<>(((Long) moneyAccountEventQuery(true, customerId, merchantAccountId, fromDate, toDate, types, filter)
                .uniqueResult())
                .intValue(), getTransactionHistoryList(customerId, merchantAccountId, fromDate, toDate, types, filter), filter);
    }

    Scroll<PartialCustomerMoneyAccountEvent> partialMoneyAccountEvents(Long customerId, Long merchantId, DateTime from, DateTime to,
            List<CustomerMoneyAccountEventType> operationTypes) {
        String extendedCondition = getExtendedCondition(customerId, merchantId, from, to, operationTypes);
        // Each selected alias matches a property of PartialCustomerMoneyAccountEvent, which
        // aliasToBean needs to fill the bean. The inner join drops events without a customer,
        // while the left joins keep events that lack a merchant, cash desk, voucher, gateway or
        // transaction and leave those fields null. "where 1=1" lets every extended condition begin
        // with "and".
        Query query = getSession().createQuery("select" + " e.id as id,"
                + " e.date as date," + " e.type as type,"
                + " e.balanceChange as balanceChange," + " e.finalPersonalBalance as finalPersonalBalance,"
                + " e.finalVirtualBalance as finalVirtualBalance," + " e.tax as vat," + " e.description as description,"
                + " e.transactionId as transactionId," + " customer.lookupKey as customerLookupKey," + " spm.name as spmName,"
                + " merchant.name as merchantName," + " cashDesk.name as cashDeskName,"
                + " voucher.code as voucherCode," + " gateway.name as paymentGatewayName,"
                + " transaction.transactionId as connectedTransactionId" + " from AuditEvent e" + " join e.customer customer"
                + " left join e.merchantAccount merchant" + " left join e.cashDesk cashDesk" + " left join e.voucher voucher"
                + " left join e.paymentGateway gateway" + " left join e.transaction transaction"
                + " left join e.rechargingSession rechargingSession" + " left join rechargingSession.userSession userSession"
                + " left join userSession.spm spm" + " where 1=1 " + extendedCondition);
        // Binds exactly the parameters getExtendedCondition placed in the HQL; binding one the
        // query does not contain, or leaving one unbound, makes Hibernate fail.
        setPartialMoneyAccountEventsParameters(query, customerId, merchantId, from, to, operationTypes);
        // scroll reads rows through a database cursor as the caller advances instead of loading
        // the whole result at once.
        ScrollableResults scroll =
                query.setResultTransformer(Transformers.aliasToBean(PartialCustomerMoneyAccountEvent.class)).scroll();
        return new Scroll<>(scroll);
    }

    Customer findCustomerByLookupKey(String lookupKey) {
        // uniqueResult returns null when no row matches and throws when more than one row does.
        return (Customer) getSession().createQuery("from Customer where lookupKey = :lookupKey and deleted = -1")
                .setString("lookupKey", lookupKey)
                .uniqueResult();
    }

    ApiUser findApiUserByName(String apiUserName) {
        // Same null and uniqueness behaviour as the customer lookup, matched on the API user name.
        return (ApiUser) getSession().createQuery("from ApiUser where name = :apiUserName and deleted = -1")
                .setString("apiUserName", apiUserName)
                .uniqueResult();
    }

    private List<CustomerMoneyAccountEvent> getTransactionHistoryList(Long customerId, Long merchantAccountId,
            DateTime fromDate, DateTime toDate, List<CustomerMoneyAccountEventType> types, BaseFilter filter) {
        // DISTINCT_ROOT_ENTITY collapses repeated root entities so each audit event appears once
        // in the page.
        return addPagination(
                moneyAccountEventQuery(false, customerId, merchantAccountId, fromDate, toDate, types, filter),
                filter).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
    }

    /**
     * Feeds both the count and the list query; the types list goes only to the binder, because the
     * type condition is always in the HQL and only its binding varies.
     */
    private Query moneyAccountEventQuery(boolean selectCount, Long customerId, Long merchantAccountId,
            DateTime fromDate, DateTime toDate, List<CustomerMoneyAccountEventType> types, BaseFilter filter) {
        StringBuilder hqlQuery = buildMoneyAccountEventsHql(selectCount, customerId, merchantAccountId, fromDate,
                toDate, filter);
        Query query = getSession().createQuery(hqlQuery.toString());
        setMoneyAccountEventsQueryParams(customerId, merchantAccountId, fromDate, toDate, types, query);
        return query;
    }

    private StringBuilder buildMoneyAccountEventsHql(boolean selectCount, Long customerId, Long merchantAccountId,
            DateTime fromDate, DateTime toDate, BaseFilter filter) {
        StringBuilder hqlQuery = new StringBuilder();
        if (selectCount) {
            hqlQuery.append("select count(1) ");
        }
        // "where 1 = 1" lets each optional condition start with "and"; fromDate is inclusive and
        // toDate exclusive, so adjacent ranges do not overlap.
        hqlQuery.append("from AuditEvent ae where 1 = 1 ");
        if (customerId != null) {
            hqlQuery.append(" and customer.id = :moneyAccountId");
        }
        if (merchantAccountId != null) {
            hqlQuery.append(" and merchantAccount.id = :merchantAccountId");
        }
        if (fromDate != null) {
            hqlQuery.append(" and date >= :fromDate");
        }
        if (toDate != null) {
            hqlQuery.append(" and date < :toDate");
        }
        hqlQuery.append(" and type in :types");
        // Ordering is left out of the count query, where it would not change the result.
        if (!selectCount) {
            addOrder(hqlQuery, filter);
        }
        return hqlQuery;
    }

    private void setMoneyAccountEventsQueryParams(Long customerId, Long merchantAccountId, DateTime fromDate,
            DateTime toDate, List<CustomerMoneyAccountEventType> types, Query query) {
        if (customerId != null) {
            query.setParameter("moneyAccountId", customerId);
        }
        if (merchantAccountId != null) {
            query.setParameter("merchantAccountId", merchantAccountId);
        }
        if (fromDate != null) {
            query.setParameter("fromDate", fromDate);
        }
        if (toDate != null) {
            query.setParameter("toDate", toDate);
        }
        // A null or empty types list binds every CustomerMoneyAccountEventType value, so the
        // always-present "type in" condition then matches all types.
        if (CollectionUtils.isEmpty(types)) {
            query.setParameterList("types", CustomerMoneyAccountEventType.values());
        } else {
            query.setParameterList("types", types);
        }
    }

    private String getExtendedCondition(Long customerId, Long merchantId, DateTime from, DateTime to,
            List<CustomerMoneyAccountEventType> operationTypes) {
        StringBuilder extendedCondition = new StringBuilder();
        if (customerId != null) {
            extendedCondition.append("and customer.id = :customerId ");
        }
        if (merchantId != null) {
            extendedCondition.append("and merchant.id = :merchantId ");
        }
        if (from != null) {
            extendedCondition.append("and e.date >= :fromDate ");
        }
        if (to != null) {
            extendedCondition.append("and e.date < :toDate ");
        }
        // Unlike the history query, a null or empty list here leaves the type condition out
        // entirely.
        if (operationTypes != null && !operationTypes.isEmpty()) {
            extendedCondition.append("and e.type in (:types) ");
        }
        return extendedCondition.toString();
    }

    private void setPartialMoneyAccountEventsParameters(Query query, Long customerId, Long merchantId,
            DateTime from, DateTime to, List<CustomerMoneyAccountEventType> operationTypes) {
        if (customerId != null) {
            query.setParameter("customerId", customerId);
        }
        if (merchantId != null) {
            query.setParameter("merchantId", merchantId);
        }
        if (from != null) {
            query.setParameter("fromDate", from);
        }
        if (to != null) {
            query.setParameter("toDate", to);
        }
        if (operationTypes != null && !operationTypes.isEmpty()) {
            query.setParameterList("types", operationTypes);
        }
    }

    private Query addPagination(Query query, BaseFilter filter) {
        // Paging applies only when both page size and page are set; otherwise all rows are
        // returned. Pages are 1-based: page 3 with size 20 starts at row 40 and returns at most 20
        // rows. A negative size becomes 10, and a page of 0 or less becomes 1.
        if (filter != null && filter.getPageSize() != null && filter.getPage() != null) {
            int newPageSize = filter.getPageSize() < 0 ? 10 : filter.getPageSize();
            int newPage = filter.getPage() <= 0 ? 1 : filter.getPage();
            query.setFirstResult((newPage - 1) * newPageSize);
            query.setMaxResults(newPageSize);
        }
        return query;
    }

    private void addOrder(StringBuilder builder, BaseFilter filter) {
        // Sort columns are concatenated into the HQL rather than bound, so getOrder checks each
        // one. Every column gets the same sort order: columns date and id with DESC give " order
        // by date DESC,id DESC".
        if (filter != null && filter.getSortColumn() != null && filter.getSortColumn().getColumnNames() != null &&
                filter.getSortColumn().getColumnNames().length > 0) {
            builder.append(" order by ");
            StringJoiner joiner = new StringJoiner(",");
            for (String column : filter.getSortColumn().getColumnNames()) {
                joiner.add(getOrder(filter.getSortOrder().name(), column));
            }
            builder.append(joiner);
        }
    }

    private String getOrder(String order, String column) {
        validateColumn(column);
        return String.format("%s %s", column, order);
    }

    private void validateColumn(String column) {
        // A column that does not match Constants.SAFE_FOR_SQL_PATTERN throws
        // IllegalArgumentException before any query is created.
        if (!Constants.SAFE_FOR_SQL_PATTERN.matcher(column).matches()) {
            throw new IllegalArgumentException(
                    String.format("Sort column '%s' does not match a pattern safe for SQL.", column));
        }
    }
}
