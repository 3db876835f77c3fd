package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.vault.domain.cashdesk.CashDeskClosure;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.core.convert.ConversionService;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A closure with its operations and, per kind of operation, the sum of their amounts.
 */
public class ClosureDetailModel extends ClosureModel {

    private final List<OperationModel> operations;

    public ClosureDetailModel(final CashDeskClosure closure, final ConversionService conversionService,
                              final Supplier<UriComponentsBuilder> cashDeskPath) {
        super(closure, cashDeskPath);
        this.operations = Lists.transform(closure.getEvents(),
                OperationModel.toOperationModel(conversionService, cashDeskPath));
    }

    public List<OperationModel> getOperations() {
        return operations;
    }

    /**
     * The kind of operation (its name) to the sum of the amounts.
     */
    public Map<String, BigDecimal> getSums() {
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (OperationModel operation : operations) {
            sums.merge(operation.getTypeName(), operation.getAmount(), BigDecimal::add);
        }
        return sums;
    }
}
