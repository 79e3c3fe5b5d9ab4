package com.pritetor.ctaccountsmanager;

/**
 * One of a patron's fines or fees; the amount is display text such as "$2.50".
 */
public class CTBillItem {
    public String description;
    public String amount;
}
