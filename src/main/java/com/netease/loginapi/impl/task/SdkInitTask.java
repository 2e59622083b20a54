/*
 * Ensures the SDK has an id and key before the request it precedes. If the stored pair fails
 * validation, it requests a new pair from the init endpoint, checks the reply's signature, saves
 * the pair in NEConfig and returns both in a map.
 */
package com.netease.loginapi.impl.task;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.expose.MethodReserved;
import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSException;
import com.netease.loginapi.http.Pretask;
import com.netease.loginapi.http.PretaskException;
import com.netease.loginapi.http.URSHttp;
import com.netease.loginapi.http.tool.UrlTool;
import com.netease.loginapi.library.vo.RSdkInit;
import com.netease.loginapi.library.vo.SdkInitParams;
import com.netease.loginapi.util.SdkUtils;
import com.netease.urs.android.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public class SdkInitTask extends Pretask implements MethodReserved {
    @Override
    public synchronized Object execute() throws PretaskException {
        String id = NEConfig.getId();
        String key = NEConfig.getKey();
        if (!SdkUtils.validateIdAndKey(id, key)) {
            // 需要初始化
            try {
                String api = UrlTool.apiUrl("/yd/nonlogin/client/initSdk.do");
                RSdkInit init = URSHttp.sync().want(RSdkInit.class).read(HttpMethod.POST, api, new SdkInitParams());
                // A reply with a bad signature is rejected with business code 444, and nothing is
                // stored.
                if (init.validSign()) {
                    id = init.getId();
                    NEConfig.setId(id);
                    key = init.getKey();
                    NEConfig.setKey(key);
                    NEConfig.newInitDone();
                } else {
                    throw URSException.ofBisuness(444, "Invalid sign");
                }
            } catch (Exception e) {
                // Any failure, the 444 case included, is wrapped in a PretaskException tied to
                // this task.
                throw new PretaskException(this, URSException.from(e));
            }
        }
        // Holds the stored or newly saved pair under the keys id and key.
        Map<String, String> sign = new HashMap<String, String>(2);
        sign.put("id", id);
        sign.put("key", key);
        return sign;
    }

    @Override
    public URSAPI getAPI() {
        return URSAPI.SDK_INIT;
    }
}
