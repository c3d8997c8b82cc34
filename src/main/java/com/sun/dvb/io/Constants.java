package com.sun.dvb.io;

/**
 * Holds property key names, not values; changing a string changes which key is looked up.
 */
public class Constants {

    /**
     * The DVB organization id, used to differentiate apps from different organization.
     */
    public final static String DVB_ORG_ID          = "dvb.org.id";
    
    /**
     * The DVB application id, used to identify an application.  
     * 
     */
    public final static String DVB_APP_ID          = "dvb.app.id";
        
    /**
     * The DVB caller parameters.  
     * 
     */
    public final static String DVB_CALLER_PARAMS       = "dvb.caller.parameters";
}
