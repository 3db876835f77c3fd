/*
 * Lets Hibernate store a QuotaOperationAuditPayload as JSON text in one LONGVARCHAR column. Every
 * conversion goes through the shared MAPPER: nullSafeSet and disassemble write with toJson,
 * nullSafeGet and assemble read with fromJson, and deepCopy and replace do a write-then-read round
 * trip. A null value stays null in each direction and never reaches the mapper, and mapper
 * failures surface as HibernateException.
 */
package com.bridalio.vault.engine.quota;

import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type storing a {@link QuotaOperationAuditPayload} as JSON text.
 */
public class QuotaOperationPayloadUserType implements UserType {

    /**
     * Serializes fields of any visibility and ignores getters and setters, so the JSON mirrors the
     * payload's fields.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.LONGVARCHAR};
    }

    @Override
    public Class returnedClass() {
        return QuotaOperationAuditPayload.class;
    }

    /**
     * Since isMutable is true, Hibernate detects changes by comparing the current value with a
     * deepCopy snapshot through this method, so it depends on the payload's own equals.
     */
    @Override
    public boolean equals(Object x, Object y) {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        String json = rs.getString(names[0]);
        return json == null ? null : fromJson(json);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            st.setNull(index, Types.LONGVARCHAR);
        } else {
            st.setString(index, toJson(value));
        }
    }

    @Override
    public Object deepCopy(Object value) {
        // The round trip produces a separate object, so later changes to the entity's payload
        // leave Hibernate's snapshot untouched.
        return value == null ? null : fromJson(toJson(value));
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Serializable disassemble(Object value) {
        // The cache holds the JSON string, which is Serializable whatever the payload is.
        return value == null ? null : toJson(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached == null ? null : fromJson((String) cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return deepCopy(original);
    }

    private static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new HibernateException("Cannot write quota operation payload " + value, e);
        }
    }

    private static QuotaOperationAuditPayload fromJson(String json) {
        try {
            return MAPPER.readValue(json, QuotaOperationAuditPayload.class);
        } catch (IOException e) {
            throw new HibernateException("Cannot read quota operation payload " + json, e);
        }
    }
}
