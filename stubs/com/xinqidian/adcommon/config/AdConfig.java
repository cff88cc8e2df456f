// Stand-in for outside code that no registry serves: the app maker's own library's build settings.
package com.xinqidian.adcommon.config;

public class AdConfig {
    public static final String CHANNEL = "official";
}
