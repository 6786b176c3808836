/*
 * Calls an ESB service over HTTP with JSON bodies. Each invokeESB call first fetches an access
 * token, then wraps the system and business maps as REQ_PARAM {PUB_INFO, BUSI_INFO}. It encrypts
 * that body according to the configured environment and type, signs the system query parameters
 * together with the body, and posts them to the configured endpoint. It then decrypts the reply
 * and parses it into a Map. The configuration values and one pooled HttpClient are static and
 * shared by every call and thread.
 */
package com.ai.bmg.bcof.cmpt.service.esb;

import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openplatform.utils.AIESBConfig;
import com.asiainfo.openplatform.utils.RSAUtils;
import com.asiainfo.openplatform.utils.SecurityUtils;
import com.asiainfo.openplatform.utils.SignUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ESBHttpJSONInvoke {

    private static transient Log log = LogFactory.getLog(ESBHttpJSONInvoke.class);

    public static String DEFAULT_CHARSET = "UTF-8";
    /**
     * When encrypt_env equals this value, encryptMessage and decryptMessage return their text
     * unchanged whatever encrypt_type says.
     */
    public static String ENCRYPT_NO = "0";

    /**
     * These configuration values are read once, when the class loads, so later configuration
     * changes are not seen by this class.
     */
    private static String appId = AIESBConfig.getAppId();
    private static String format = "json";
    private static String encryptEnv = AIESBConfig.getValue("encrypt_env");
    private static String secKey = AIESBConfig.getAppKey();
    private static String pubKey = AIESBConfig.getRsaPublicKey();
    private static String priKey = AIESBConfig.getValue("rsa_private_key");

    private static String encryptType = AIESBConfig.getValue("encrypt_type");
    private static String signType = AIESBConfig.getSignMethod();
    private static String tokenHttpUri = AIESBConfig.getValue("token_http_uri");
    private static String redirectUri = AIESBConfig.getValue("redirect_uri");
    private static String connectUrl = AIESBConfig.getHttpConnectUrl();

    /**
     * 180 * 1000 ms is three minutes, used for both the connect timeout and the socket read
     * timeout.
     */
    private static final int TIMEOUT = 180 * 1000;
    private static final int MAX_HTTP_CONNECTION = 1000;
    private static final int MAX_CONNECTION_PER_HOST = 1000;
    /**
     * Built by the static block before any call can run; every token request and service call goes
     * through this one client.
     */
    private static HttpClient httpClient = null;

    static {
        // The multithreaded manager lets concurrent invokeESB calls share the client, with up to
        // 1000 connections in total and 1000 to any one host.
        httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT);
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT);
        httpClient.getHttpConnectionManager().getParams().setMaxTotalConnections(MAX_HTTP_CONNECTION);
        httpClient.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(MAX_CONNECTION_PER_HOST);
    }

    /**
     * Posts busiParam as a JSON body to esbUrl, with sysParam appended as the query string only
     * when it is non-empty. invokeESB uses it twice: once with an empty query and body for the
     * token, then for the service itself.
     */
    private static String call(String esbUrl, String sysParam,
                               String busiParam) throws Exception {
        StringBuffer httpUrl = new StringBuffer();
        httpUrl.append(esbUrl);
        if(!StringUtils.isEmpty(sysParam)) {
            httpUrl.append("?").append(sysParam);
        }
        // 查询串中含有密钥、令牌和签名，日志只记录地址部分
        String logUrl = httpUrl.toString();
        int queryIndex = logUrl.indexOf('?');
        log.info("发起调用："+(queryIndex >= 0 ? logUrl.substring(0, queryIndex) : logUrl));
        PostMethod postMethod = new PostMethod(httpUrl.toString());
        String response = "";
        try {
            postMethod.setRequestHeader("Content-type", "application/json; charset=UTF-8");
            RequestEntity entity = new StringRequestEntity(busiParam,
                    "application/json", DEFAULT_CHARSET);

            postMethod.setRequestEntity(entity);

            httpClient.executeMethod(postMethod);

            // The reply's bytes are decoded as UTF-8, whether or not it names a charset. The body is
            // read whatever the HTTP status.
            response = new String(postMethod.getResponseBody(), DEFAULT_CHARSET);
        } finally {
            // Releasing in finally returns the connection to the shared pool even when the execute
            // or the read throws; without it, pooled connections would stay taken.
            if (postMethod != null) {
                postMethod.releaseConnection();
            }
        }
        return response;
    }

    /**
     * An empty body gives "" before the environment is checked. With encryption on, a type ending
     * in "RSA" encrypts with the given public key, one ending in "AES" yields upper-case hex, and
     * any other type sends the text as is.
     */
    private static String encryptMessage(String busiParam,String encryptEnv,String encryptKey,String encryptType) throws Exception {
        String encryptionContent = "";
        // 编码报文
        if(StringUtils.isEmpty(busiParam)) {
            return "";
        }
        // 加密方式为不加密
        if(ENCRYPT_NO.equals(encryptEnv)) {
            return busiParam;
        }
        try {
            if(encryptType.endsWith("RSA")){
                encryptionContent = RSAUtils.encryptByPublicKey(busiParam, encryptKey);
            } else if(encryptType.endsWith("AES")) {
                // The key arrives as hex text and is turned into raw bytes before AES is applied.
                encryptionContent = SecurityUtils.encodeAES256HexUpper(busiParam,
                        SecurityUtils.decodeHexUpper(encryptKey));
            } else {
                encryptionContent = busiParam;
            }
        } catch (Exception e) {
            log.error("报文加密失败", e);
            throw e;
        }
        return encryptionContent;
    }

    /**
     * A null or empty reply becomes "{}", so when encryption is off it still parses to an empty
     * map. Otherwise, a type ending in "AES" is decoded from hex, one ending in "RSA" is decrypted
     * with the key passed in, and any other type is returned unchanged.
     */
    public static String decryptMessage(String message,String encryptEnv,String encryptKey,String encryptType) throws Exception {

        message = StringUtils.isEmpty(message)? "{}" : message;

        String decryptMessage = message;
        // 加密方式为不加密
        if(ENCRYPT_NO.equals(encryptEnv)) {
            return decryptMessage;
        }
        // 对字符串进行解码
        try {
            if(!StringUtils.isEmpty(message)) {
                if(encryptType.endsWith("AES")) {
                    decryptMessage = SecurityUtils.decodeAES256HexUpper(message,
                            SecurityUtils.decodeHexUpper(encryptKey));
                } else if (encryptType.endsWith("RSA")) {
                    decryptMessage = RSAUtils.decryptByPrivateKey(message, encryptKey);
                }
            }
        } catch (Exception e) {
            log.error("报文解密失败", e);
            throw e;
        }

        return decryptMessage;
    }

    /**
     * Builds the final query string. Every sysParam pair must contain "=", or the split throws
     * ArrayIndexOutOfBoundsException. All the text after the first "=" is the value.
     */
    private static String signMessage(String sysParam, String busiParam,String signKey,String signType) throws Exception {
        // The pairs go into a HashMap, so the output order follows the map's iteration, not the
        // input. A duplicate key keeps only its last value. For example, "method=a&format=json"
        // may come out as "format=json&method=a&sign=…".
        Map<String,String> sysParamMap = new HashMap<String, String>();
        // 参数值签名
        String[] sysKeyValue = sysParam.split("&");
        // 将系统参数拆分后放到map中，用于签名
        for(int i = 0; i <sysKeyValue.length;i++){
            String[] sysParamStr = sysKeyValue[i].split("=", 2);
            sysParamMap.put(sysParamStr[0], sysParamStr[1]);
        }

        StringBuffer sysParamSb = new StringBuffer();
        String sign = "";
        try {
            // Only the RSA sign type produces a signature, computed over the raw map values and
            // the (possibly encrypted) body; any other type leaves sign as "".
            if(signType.equals("RSA")){
                sign = SignUtil.generateSign(sysParamMap,busiParam);
            } else if(signType.equals("SHA")){
            }
            for (Map.Entry<String, String> entry : sysParamMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                //将请求url拼装成http uri
                if (!StringUtils.isEmpty(value)) {
                    // Values are URL-encoded as UTF-8 only after signing, so the signature covers
                    // the unencoded values. Keys are never encoded, and empty values are appended
                    // as they are.
                    value = URLEncoder.encode(value, DEFAULT_CHARSET);
                }
                sysParamSb.append(key).append("=").append(value).append("&");
            }
            // sign is always the last pair, even when it is empty.
            sysParamSb.append("sign=").append(URLEncoder.encode(sign, DEFAULT_CHARSET));
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        if(log.isInfoEnabled()){
            log.info("本客户端字串,sign:" + sign);
        }
        return sysParamSb.toString();
    }


    /**
     * Returns the reply parsed as a Map. A fresh token is requested on every call. Failures in the
     * token step happen outside the try below, so they propagate without its error log.
     */
    public static Object invokeESB(String esbCode, Map<String,Object> busiParamMap,Map<String,Object> sysParamMap) throws Exception{

        log.info("ESBHttpJSONInvoke.invokeESB--{}准备调用ESB接口，当前能开编码为<"+esbCode+">");
        log.info("ESBHttpJSONInvoke.invokeESB--{}准备调用ESB接口，业务参数为>>"+ JSONObject.toJSON(busiParamMap));
        log.info("ESBHttpJSONInvoke.invokeESB--{}准备调用ESB接口，系统参数为>>"+JSONObject.toJSON(sysParamMap));

            // The token reply must be a JSON object that carries access_token, whose value is then
            // sent as accessToken in the service query.
            String tokenUrl = tokenHttpUri + "?grant_type=client_credentials&app_id=" + appId + "&app_key=" + secKey + "&redirect_uri=" + redirectUri;
            String token = call(tokenUrl,"","");
            JSONObject tokenJson = (JSONObject) JSONObject.parse(token);
            token = tokenJson.getString("access_token");

            if(log.isDebugEnabled()){
                log.debug("ESBHttpJSONInvoke.invokeESB--{}准备调用ESB接口，本客户端字串,token:"+token);
            }

            // REQ_SERIAL_NO must be a String when present, or the cast throws.
            String busiSerial = (String) sysParamMap.get("REQ_SERIAL_NO");
            if(StringUtils.isEmpty(busiSerial)) {
                // Math.random() in [0,1) scales to [1,10); times 100000 and truncated, it gives
                // 100000 to 999999. The suffix therefore always has six digits, and a generated
                // serial has twenty characters.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                // Builds 14 digits of local time plus a random integer of 6 digits.
                busiSerial = sdf.format(new Date()) + (int) ((Math.random() * 9 + 1) * 100000);
            }

            //构建能开所需报文

            JSONObject reqJson =  new JSONObject();
        // Both maps are round-tripped through JSON text, so the envelope holds new JSONObjects
        // rather than the caller's maps.
        String sysParamStr = JSONObject.toJSONString(sysParamMap);
            JSONObject pubJson = JSONObject.parseObject(sysParamStr);
            reqJson.put("PUB_INFO",pubJson);

        String busiParamStr = JSONObject.toJSONString(busiParamMap);
            JSONObject busiJson = JSONObject.parseObject(busiParamStr);
            reqJson.put("BUSI_INFO",busiJson);

            JSONObject inputJson = new JSONObject();
            inputJson.put("REQ_PARAM",reqJson);

            // This plain form is kept only for the debug log below and is replaced by the
            // encrypted text before sending.
            String busiParam = inputJson.toString();

            try{
                StringBuffer sysParamUrl = new StringBuffer();
                // The order of pairs built here is not kept, because signMessage rebuilds the
                // query from a HashMap.
                sysParamUrl.append("method=").append(esbCode).append("&");
                sysParamUrl.append("format=").append(format).append("&");
                sysParamUrl.append("appId=").append(appId).append("&");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                sysParamUrl.append("timestamp=").append(sdf.format(Calendar.getInstance().getTime())).append("&");
                sysParamUrl.append("accessToken=").append(token).append("&");
                sysParamUrl.append("busiSerial=").append(busiSerial);

                if(log.isDebugEnabled()){
                    log.debug("ESBHttpJSONInvoke.invokeESB--{}准备调用ESB接口，本客户端字串,sysParamUrl:"+sysParamUrl);
                }
                String encryptKey = "";
                if(!StringUtils.isEmpty(encryptType)){
                    // A type ending in "RSA" picks the public key; any other type uses the app key.
                    encryptKey = encryptType.endsWith("RSA") ? pubKey : secKey;
                }else{
                    encryptKey = "";
                }
                if(log.isDebugEnabled()){
                    log.debug("ESBHttpJSONInvoke.invokeESB--{}ESB接口<"+esbCode+">输入报文（未加密）:"+busiParam);
                }
                // The body is encrypted before signing, so the signature covers exactly the bytes
                // that are sent.
                busiParam = encryptMessage(inputJson.toString(),encryptEnv,encryptKey,encryptType);

                if(log.isDebugEnabled()){
                    log.debug("ESBHttpJSONInvoke.invokeESB--{}ESB接口<"+esbCode+">输入报文（加密）:"+busiParam);
                }

                String signKey = signType.equals("RSA") ? pubKey : secKey;

                String sysParam = signMessage(sysParamUrl.toString(),busiParam,signKey,signType);

                // The query carries the signed system parameters and the body is the encrypted
                // envelope, still labelled as JSON.
                String response = call(connectUrl, sysParam, busiParam);

                if(log.isDebugEnabled()){
                    log.debug("ESBHttpJSONInvoke.invokeESB--{}ESB接口<"+esbCode+">返回报文（未解密）: "+response);
                }

                // The same type decrypts the reply: RSA with the private key, otherwise the same key.
                response = decryptMessage(response,encryptEnv,StringUtils.endsWith(encryptType,"RSA") ? priKey : encryptKey,encryptType);
                if(log.isDebugEnabled()){
                    log.debug("ESBHttpJSONInvoke.invokeESB--{}ESB接口<"+esbCode+">返回报文（解密）: "+response);
                }

                // An empty reply, turned into "{}" by decryptMessage, parses to an empty map.
                Map retMap = JSONObject.parseObject(response,Map.class);

                if(log.isDebugEnabled()){
                    log.debug("ESBHttpJSONInvoke.invokeESB--{}调用能开编码<"+esbCode+">结束，返回结果为"+JSONObject.toJSONString(retMap));
                }

                return retMap;

            }catch (Exception e){
                log.error("ESBHttpJSONInvoke.invokeESB--{}调用能开编码<"+esbCode+">出现异常",e);
                throw e;
            }

    }

    /**
     * Sends one sample request with fixed system and business maps to the configured endpoint and
     * prints any exception.
     */
    public static void main(String[] args) {

        Map sysParam = new HashMap();
        sysParam.put("ORG_CODE","TESTORG");
        sysParam.put("OP_ORG_ID", "71995000");
        sysParam.put("CHANNEL_ID", "0");
        sysParam.put("REQ_SERIAL_NO", "100861820471947220190817104510");

        Map input = new HashMap();
        input.put("abilityCode","Ability_rule_sec");
        input.put("tenantCode","112");
        input.put("scenarioCode","Scenario_rule_sec");
        input.put("channelCode","0");

        Map busiParam = new HashMap();
        busiParam.put("INPUT", input);

        try {
            invokeESB("rule_IUserManagerCSV_getUserInfo",busiParam, sysParam);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
