package com.pritetor.ctaccountsmanager;

/**
 * One patron's library account as the web services give it, with the password that lets the
 * manager ask for the patron again. It travels between screens as Gson JSON.
 */
public class CTPatronAccount {
    public String name;
    public String barcode;
    public String password;
    public String expirationDate;
    public String homeLibrary;
    public String pickupLibrary;
    public double totalFines;
}
