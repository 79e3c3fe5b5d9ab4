package com.pritetor.ctaccountsmanager;

/**
 * A patron's hold on a title.
 */
public class CTHoldItem {
    public String recordId;
    public String title;
    public String status;
    public boolean isReady;
    public boolean isFrozen;
}
