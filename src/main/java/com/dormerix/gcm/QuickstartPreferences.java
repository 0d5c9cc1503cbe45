/*
 * Key names for GCM registration state; each value equals its constant's name.
 */
package com.dormerix.gcm;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String REGISTRATION_TOKEN = "REGISTRATION_TOKEN";
}
