package com.pritetor.ctaccountsmanager;

/**
 * An item checked out to a patron, now or in the reading history.
 */
public class CTCheckoutItem {
    public String recordId;
    public String title;
    public String status;
    public boolean isOverdue;
    public String checkoutDate;
}
