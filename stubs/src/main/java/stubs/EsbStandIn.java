package stubs;

import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openplatform.utils.AIESBConfig;
import com.asiainfo.openplatform.utils.RSAUtils;
import com.asiainfo.openplatform.utils.SecurityUtils;
import com.asiainfo.openplatform.utils.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ESB server, on this machine at the port and paths of token_http_uri and
 * http_connect_url. It issues tokens, checks token and sign, decrypts the body and replies with
 * JSON made from the request, encrypted as the settings say.
 */
public class EsbStandIn {

    private static final String UTF8 = "UTF-8";
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        URI tokenUri = URI.create(AIESBConfig.getValue("token_http_uri"));
        URI esbUri = URI.create(AIESBConfig.getHttpConnectUrl());
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", esbUri.getPort()), 0);
        server.createContext(tokenUri.getPath(), EsbStandIn::token);
        server.createContext(esbUri.getPath(), EsbStandIn::esb);
        server.start();
        System.out.println("ESB stand-in listening on " + esbUri.getPort());
    }

    private static void token(HttpExchange exchange) {
        Map<String, String> query = query(exchange);
        JSONObject reply = new JSONObject();
        if (AIESBConfig.getAppId().equals(query.get("app_id")) && AIESBConfig.getAppKey().equals(query.get("app_key"))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            reply.put("access_token", token);
        } else {
            reply.put("error", "invalid_client");
        }
        // 客户端直接解析令牌应答，不解密
        send(exchange, reply.toJSONString());
    }

    private static void esb(HttpExchange exchange) {
        String reply;
        try {
            Map<String, String> query = query(exchange);
            String body = read(exchange.getRequestBody());
            String sign = query.remove("sign");
            if (!tokens.contains(query.get("accessToken"))) {
                reply = error("accessToken 无效");
            } else if ("RSA".equals(AIESBConfig.getSignMethod()) && !SignUtil.generateSign(query, body).equals(sign)) {
                reply = error("sign 校验失败");
            } else {
                JSONObject json = new JSONObject();
                json.put("method", query.get("method"));
                json.put("busiSerial", query.get("busiSerial"));
                json.put("REQ_PARAM", JSONObject.parseObject(crypt(body, false)).get("REQ_PARAM"));
                reply = json.toJSONString();
            }
            reply = crypt(reply, true);
        } catch (Exception e) {
            reply = e.toString();
        }
        send(exchange, reply);
    }

    private static String error(String text) {
        JSONObject json = new JSONObject();
        json.put("error", text);
        return json.toJSONString();
    }

    /**
     * Encrypts or decrypts as encrypt_env and encrypt_type say: AES with app_key; RSA opens the
     * request with rsa_private_key and closes the reply with rsa_public_key.
     */
    private static String crypt(String text, boolean encrypt) throws Exception {
        String type = AIESBConfig.getValue("encrypt_type");
        if ("0".equals(AIESBConfig.getValue("encrypt_env"))) {
            return text;
        } else if (type.endsWith("AES")) {
            byte[] key = SecurityUtils.decodeHexUpper(AIESBConfig.getAppKey());
            return encrypt ? SecurityUtils.encodeAES256HexUpper(text, key) : SecurityUtils.decodeAES256HexUpper(text, key);
        } else if (type.endsWith("RSA")) {
            return encrypt ? RSAUtils.encryptByPublicKey(text, AIESBConfig.getRsaPublicKey())
                    : RSAUtils.decryptByPrivateKey(text, AIESBConfig.getValue("rsa_private_key"));
        }
        return text;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                query.put(URLDecoder.decode(pair.substring(0, eq), UTF8), URLDecoder.decode(pair.substring(eq + 1), UTF8));
            } catch (Exception e) {
                query.put(pair, "");
            }
        }
        return query;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(UTF8);
    }

    private static void send(HttpExchange exchange, String reply) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + reply.length() + " chars");
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = reply.getBytes(UTF8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
