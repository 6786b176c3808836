package stubs;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stand-in for the engine's part: scans com.ai.bmg.bcof.cmpt, picks the invoker with key "2" and
 * calls it. Arguments: domain service code, busiParam as JSON, sysParam as JSON.
 */
public class EngineExample {

    public static void main(String[] args) throws Exception {
        System.out.println(JSONObject.toJSONString(invoke(args[0], JSONObject.parseObject(args[1]), JSONObject.parseObject(args[2]))));
    }

    public static Object invoke(String domainServiceCode, Map busiParam, Map sysParam) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.bmg.bcof.cmpt")) {
            for (IServiceInvoker invoker : context.getBeansOfType(IServiceInvoker.class).values()) {
                if ("2".equals(invoker.getKey())) {
                    return invoker.invokeService(domainServiceCode, new DomainInterfaceModel(), busiParam, sysParam);
                }
            }
        }
        return null;
    }
}
