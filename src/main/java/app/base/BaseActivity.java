package app.base;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import com.aliyun.wuying.sdlog.Log;

import app.display.DisplayHelper;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {



    @Override
    public void attachBaseContext(Context newBase) {
        // 按用户设置或系统语言确定界面语言
        Locale locale = DisplayHelper.getInstance().determineLocale(newBase);
        Log.i("baseActivity", "#attachBaseContext: " + newBase +  ", locale" + locale);
        // The locale goes into newBase's configuration, and the context attached overrides the
        // locale alone, so the screen's resources are read in the chosen language and still
        // follow the device's other changes (orientation, size).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7.0以上
            LocaleList localeList = new LocaleList(locale);
            // This also changes the process-wide default locale list, not just this activity.
            LocaleList.setDefault(localeList);
            newBase.getResources().getConfiguration().setLocales(localeList);
        } else {
            newBase.getResources().getConfiguration().setLocale(locale);
        }
        android.content.res.Configuration override = new android.content.res.Configuration();
        override.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(override));
    }
}
