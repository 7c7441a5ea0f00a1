/*
 * Holds a map of configuration values keyed by FeatureFlag constants. The constructor fills it
 * with defaults, then applies environment-based overrides. getBoolean reads the entries back.
 */
package com.galdelia.android.config;

import com.galdelia.android.support.Utils;

import java.util.HashMap;

public class ConfigStore {
  private static final Boolean TRUE_VALUE = true;
  private static final Boolean FALSE_VALUE = false;

  private final HashMap<String, Object> values = new HashMap<>();

  public ConfigStore() {
    putDefaults();
    // Runs after putDefaults, so any override replaces the default entry stored under the same
    // key.
    applyEnvOverrides();
  }

  private void putDefaults() {
    values.put(FeatureFlag.ENABLED_FLAG, false);
    values.put(FeatureFlag.DISABLED_FLAG, false);
    values.put(FeatureFlag.SUBSCRIPTION_SERVER_URL, "https://subscription-server.staging.galdelia.com");
    values.put(FeatureFlag.SUBSCRIPTION_ENDPOINT, "subscriptions");
    values.put(FeatureFlag.TRACKING_URL, "https://track.galdelia.com");
  }

  private void applyEnvOverrides() {
    if (TRUE_VALUE || !Utils.isEmpty(System.getenv(FeatureFlag.ENABLED_FLAG)))
      values.put(FeatureFlag.ENABLED_FLAG, TRUE_VALUE);
    if (FALSE_VALUE || !Utils.isEmpty(System.getenv(FeatureFlag.DISABLED_FLAG)))
      values.put(FeatureFlag.DISABLED_FLAG, FALSE_VALUE);
  }

  public Boolean getBoolean(String key) {
    Object value = values.get(key);
    // Returns null for an absent key and for non-Boolean entries, such as the URL and endpoint
    // strings.
    if (value instanceof Boolean) {
      return (Boolean) value;
    } else {
      return null;
    }
  }
}
