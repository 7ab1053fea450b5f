/*
 * Enables every plugin, ignoring both the plugin and the core configuration passed in.
 */
package com.pl.kstelm;

import org.acra.config.CoreConfiguration;
import org.acra.plugins.Plugin;

public final class PluginFilter {

    public static boolean isEnabled(Plugin plugin, CoreConfiguration coreConfig) {
        return true;
    }
}
