package com.asiainfo.openplatform.utils;

import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the ESB client SDK's signer: SHA256withRSA with rsa_private_key over the parameters
 * sorted by name as name=value joined by "&", followed by the body, carried as Base64.
 */
public class SignUtil {

    public static String generateSign(Map<String, String> params, String body) throws Exception {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (content.length() > 0) {
                content.append("&");
            }
            content.append(entry.getKey()).append("=").append(entry.getValue());
        }
        content.append(body);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(RSAUtils.privateKey(AIESBConfig.getValue("rsa_private_key")));
        signature.update(content.toString().getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
