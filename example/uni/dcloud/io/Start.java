package uni.dcloud.io;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.lang.reflect.Method;

/**
 * The start: does the uni-app runtime's part for one call, with Robolectric as Android, and asserts nothing.
 * It creates the module class given as -Dmodule, hands it the application as its context, calls its
 * {@code @UniJSMethod} method given as -Dmethod with the JSON given as -Doptions, and prints what the
 * callback receives. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void call() throws Exception {
        UniModule module = (UniModule) Class.forName(System.getProperty("module"))
                .getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // Robolectric's decoder answers as Android's does: no bitmap for a file that is missing or no image
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        Method method = module.getClass().getMethod(System.getProperty("method"),
                JSONObject.class, UniJSCallback.class);
        if (!method.isAnnotationPresent(UniJSMethod.class)) {
            throw new IllegalArgumentException(method.getName() + " is not a @UniJSMethod");
        }
        UniJSCallback callback = data -> System.out.println(JSON.toJSONString(data));
        method.invoke(module, JSON.parseObject(System.getProperty("options", "{}")), callback);
    }
}
