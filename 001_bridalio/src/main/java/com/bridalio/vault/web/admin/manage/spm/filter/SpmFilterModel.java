/*
 * Holds only the sort choice for the spm list and defaults to name; it adds no search fields of
 * its own.
 */
package com.bridalio.vault.web.admin.manage.spm.filter;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;

public class SpmFilterModel extends BaseFilter<SpmFilterModel.SpmColumn> {

    protected SpmFilterModel() {
        super(SpmColumn.NAME);
    }

    enum SpmColumn implements SortColumn {
        NAME("name"),
        /**
         * Names name as a second column after authorizationState.
         */
        AUTHORIZATION_STATE("authorizationState", "name");

        private String[] columnNames;

        SpmColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
