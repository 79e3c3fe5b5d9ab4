/*
 * Plain data holder for one digital resource listed on the resources screen.
 */
package com.pritetor.capiraready;

public class CMRDigitalService {
    public String serviceName;
    public String serviceImage;
    public String serviceDescription;
    public String serviceURL;
    public String serviceSelector;

}
