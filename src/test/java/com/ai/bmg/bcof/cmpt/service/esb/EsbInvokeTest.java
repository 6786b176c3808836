package com.ai.bmg.bcof.cmpt.service.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openplatform.utils.AIESBConfig;
import com.asiainfo.openplatform.utils.SecurityUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.EngineExample;
import stubs.EsbStandIn;

public class EsbInvokeTest {

    @BeforeClass
    public static void startEsb() throws Exception {
        EsbStandIn.main(new String[0]);
    }

    @Test
    public void decryptMessagePassesPlainEmptyAndAes() throws Exception {
        String appKey = AIESBConfig.getAppKey();
        // With encrypt_env "0" the text is returned unchanged.
        assertEquals("{\"a\":1}", ESBHttpJSONInvoke.decryptMessage("{\"a\":1}", "0", appKey, "AES"));
        // An empty reply comes back as an empty JSON object rather than an empty string.
        assertEquals("{}", ESBHttpJSONInvoke.decryptMessage("", "0", appKey, "AES"));
        // The ciphertext uses the hex-decoded app_key as the AES key, and the non-ASCII text
        // checks UTF-8 handling in both directions.
        String cipher = SecurityUtils.encodeAES256HexUpper("{\"能开\":1}", SecurityUtils.decodeHexUpper(appKey));
        assertEquals("{\"能开\":1}", ESBHttpJSONInvoke.decryptMessage(cipher, "1", appKey, "AES"));
    }

    @Test
    public void invokeESBReturnsTheEsbReplyPlainAesAndRsa() throws Exception {
        Map<String, Object> sysParam = new HashMap<String, Object>();
        sysParam.put("OP_ORG_ID", "71995000");
        sysParam.put("REQ_SERIAL_NO", "100861820471947220190817104510");
        Map<String, Object> busiParam = new HashMap<String, Object>();
        busiParam.put("abilityCode", "能开规则");

        try {
            // The three cases are: plain text, AES with app_key, and RSA.
            for (String[] envAndType : new String[][] {{"0", "AES"}, {"1", "AES"}, {"1", "RSA"}}) {
                encryptAs(envAndType[0], envAndType[1]);
                JSONObject reply = new JSONObject((Map) ESBHttpJSONInvoke.invokeESB("rule_getUserInfo", busiParam, sysParam));

                assertEquals("rule_getUserInfo", reply.getString("method"));
                assertEquals("100861820471947220190817104510", reply.getString("busiSerial"));
                assertEquals(sysParam, reply.getJSONObject("REQ_PARAM").getJSONObject("PUB_INFO").getInnerMap());
                assertEquals(busiParam, reply.getJSONObject("REQ_PARAM").getJSONObject("BUSI_INFO").getInnerMap());
            }
        } finally {
            // Reset even on failure, so a failing case does not leave plain or RSA settings behind
            // for other tests.
            encryptAs("1", "AES");
        }
    }

    /** Sets encrypt_env and encrypt_type for both the client, which read them once, and the stand-in. */
    private static void encryptAs(String encryptEnv, String encryptType) throws Exception {
        Properties props = (Properties) field(AIESBConfig.class, "props").get(null);
        props.setProperty("encrypt_env", encryptEnv);
        props.setProperty("encrypt_type", encryptType);
        // The client keeps its own private static copies of the settings, so both copies must
        // change or client and server would disagree on encryption.
        field(ESBHttpJSONInvoke.class, "encryptEnv").set(null, encryptEnv);
        field(ESBHttpJSONInvoke.class, "encryptType").set(null, encryptType);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields are private, so access must be forced; they are also static, which is why
        // callers pass null as the instance.
        field.setAccessible(true);
        return field;
    }

    @Test
    public void invokerWithKey2MapsEngineParameters() throws Exception {
        Map<String, Object> sysParam = new HashMap<String, Object>();
        sysParam.put("opOrgId", "");
        Map<String, Object> busiInfo = new HashMap<String, Object>();
        busiInfo.put("userId", "13800000000");
        Map<String, Object> busiParam = new HashMap<String, Object>();
        busiParam.put("BUSI_INFO", busiInfo);

        // Builds a Spring context that scans com.ai.bmg.bcof.cmpt and calls the invoker whose key
        // is "2".
        Object ret = EngineExample.invoke("rule_getUserInfo", busiParam, sysParam);

        JSONObject reqParam = new JSONObject((Map) ret).getJSONObject("REQ_PARAM");
        // opOrgId is empty in sysParam, so the invoker must supply "abilityOperateServer" in its
        // place.
        assertEquals("abilityOperateServer", reqParam.getJSONObject("PUB_INFO").getString("OP_ORG_ID"));
        assertEquals("13800000000", reqParam.getJSONObject("BUSI_INFO").getString("userId"));
        // No serial number is passed in, so the invoker must generate one of exactly 20 digits.
        assertTrue(reqParam.getJSONObject("PUB_INFO").getString("REQ_SERIAL_NO").matches("\\d{20}"));
    }
}
