/*
 * Holds the one field, the new name, that the spm rename form submits.
 */
package com.bridalio.vault.web.admin.manage.spm.command;

public class RenameSpmCommand {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
