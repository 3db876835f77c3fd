package com.bridalio.vault.web.admin.manage.paymentgateway.command;

/**
 * The form that edits a payment gateway: the same fields as the one that creates it.
 */
public class EditPaymentGatewayCommand extends CreatePaymentGatewayCommand {
}
