package app.boost.hook;

import android.app.Application;
import android.content.Context;

/**
 * Engine operations: open and close containers, debug mode, SDK version, and startup with app key
 * and routes.
 */
public interface BoostEngineBridge {
    void closeContainer(String url);

    void setDebugMode(boolean enabled, Application application, String option);

    String getSdkVersion(Context context);

    void openContainer(Context context, String url, String params);

    void startApp(String appKey, Context context, String namespace, String routersForSDK);

    void initialize2(String appKey, Context context, String namespace, String routersForSDK);
}
