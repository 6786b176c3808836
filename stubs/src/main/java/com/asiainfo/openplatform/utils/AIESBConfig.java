package com.asiainfo.openplatform.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the ESB client SDK's settings: reads aiesb.properties from the classpath once.
 */
public class AIESBConfig {

    private static final Properties props = new Properties();

    static {
        try (InputStream in = AIESBConfig.class.getClassLoader().getResourceAsStream("aiesb.properties")) {
            props.load(in);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getValue(String key) {
        return props.getProperty(key);
    }

    public static String getAppId() {
        return getValue("app_id");
    }

    public static String getAppKey() {
        return getValue("app_key");
    }

    public static String getRsaPublicKey() {
        return getValue("rsa_public_key");
    }

    public static String getSignMethod() {
        return getValue("sign_method");
    }

    public static String getHttpConnectUrl() {
        return getValue("http_connect_url");
    }
}
