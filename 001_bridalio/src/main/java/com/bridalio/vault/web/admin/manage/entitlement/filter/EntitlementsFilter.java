/*
 * Holds the search criteria and sort choice for the entitlement list: summary, type, mapping type
 * and the group or user an entitlement is assigned to, sorting by summary unless told otherwise.
 */
package com.bridalio.vault.web.admin.manage.entitlement.filter;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.vault.entitlement.EntitlementMappingType;
import com.bridalio.vault.entitlement.EntitlementType;

public class EntitlementsFilter extends BaseFilter<EntitlementsFilter.EntitlementColumn> {

    private String summary;
    private EntitlementType type;
    // a group ID or a username the entitlement is mapped to
    private String assignedTo;
    private EntitlementMappingType mappingType;

    /**
     * Protected like the other filter models; it passes SUMMARY to BaseFilter as the starting sort
     * column.
     */
    protected EntitlementsFilter() {
        super(EntitlementColumn.SUMMARY);
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(final String summary) {
        this.summary = summary;
    }

    public EntitlementType getType() {
        return type;
    }

    public void setType(final EntitlementType type) {
        this.type = type;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(final String assignedTo) {
        this.assignedTo = assignedTo;
    }

    public EntitlementMappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(final EntitlementMappingType mappingType) {
        this.mappingType = mappingType;
    }

    enum EntitlementColumn implements SortColumn {
        SUMMARY("summary"),
        /**
         * Names summary as a second column after type.
         */
        TYPE("type", "summary");

        private String[] columnNames;

        EntitlementColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
