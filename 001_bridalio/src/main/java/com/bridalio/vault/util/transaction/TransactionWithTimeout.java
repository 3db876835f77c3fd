package com.bridalio.vault.util.transaction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

/**
 * A transaction that is rolled back when it takes longer than {@link #TIMEOUT_SECONDS}.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Transactional(timeout = TransactionWithTimeout.TIMEOUT_SECONDS)
public @interface TransactionWithTimeout {

    int TIMEOUT_SECONDS = 60;
}
