package com.galdelia.android.config;

/**
 * Keys of the values that ConfigStore holds; the flag keys double as environment variable names.
 */
public final class FeatureFlag {
    /**
     * ILRD is this same key. Renaming it renames both the environment variable and the switch
     * ConfigStore holds.
     */
    public static final String ENABLED_FLAG = "GALDELIA_ILRD_ENABLED";
    public static final String DISABLED_FLAG = "GALDELIA_ILRD_DISABLED";
    /** Impression-level revenue data: ConfigStore holds its switch under ENABLED_FLAG. */
    public static final String ILRD = ENABLED_FLAG;
    public static final String SUBSCRIPTION_SERVER_URL = "subscription_server_url";
    public static final String SUBSCRIPTION_ENDPOINT = "subscription_endpoint";
    public static final String TRACKING_URL = "tracking_url";

    private FeatureFlag() {
    }
}
