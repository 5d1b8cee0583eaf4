/*
 * Gates app startup on the privacy agreement, then routes the launching intent onward.
 * checkPrivacyAgreement is the entry point. It reads the supportPolicy default from app_prop.json,
 * and if that default is false it stores the agreement as accepted. When the stored
 * "privacyAgreement" flag is not "true", it shows an AgreementFragment with this presenter as
 * listener; onAccept stores the flag, dismisses the dialog and continues. handleIncomingIntent
 * enforces share limits, starts third-party setup and FlutterBoost, and forwards https data to
 * Flutter. hostActivity and agreementDialog are the state shared between these steps.
 */
package app.startup;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import app.agreement.AgreementFragment.AgreementListener;
import app.agreement.AgreementFragment;
import app.boost.channel.BoostPlugin;
import app.prefs.FlutterPrefsCache;

import com.aliyun.wuying.enterprise.MyApplication;
import com.aliyun.wuying.enterprise.R;
import com.aliyun.wuying.sdlog.Log;
import com.idlefish.flutterboost.FlutterBoost;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import com.kasem.receive_sharing_intent.ReceiveSharingIntentPlugin;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyAgreementPresenter implements AgreementListener {
    /**
     * Log tag for most messages; dismissAgreementDialog writes the same literal directly.
     */
    public final String tag = "PreWorker";

    public AppCompatActivity hostActivity = null;

    /**
     * Created lazily in showAgreementDialog and cleared after dismissal, so a later show builds a
     * new fragment.
     */
    public AgreementFragment agreementDialog = null;

    public final void dismissAgreementDialog() {
        try {
            if (agreementDialog == null)
                return;
            // dismiss can throw IllegalStateException, for example once the activity state is
            // saved; the catch below logs it.
            if (agreementDialog.isAdded())
                agreementDialog.dismiss();
            agreementDialog = null;
        } catch (IllegalStateException e) {
            Log.w("PreWorker", "dismissAgreementDialog, handle exception " + e);
        }
    }

    public final void handleIncomingIntent() {
        Intent intent = hostActivity.getIntent();
        // A multi-file share with more than 10 items, say 11, shows a toast and closes the
        // activity before any size is queried.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.SEND_MULTIPLE") && intent
                .getClipData() != null && intent.getClipData().getItemCount() > 10) {
            Log.e(tag, "sharing more than 10 files is not supported!!");
            showToastAndExit(R.string.sharing_file_num_limit);
            return;
        }
        if (intent != null && intent.getAction() != null && (intent.getAction().equals("android.intent.action.SEND_MULTIPLE") || intent.getAction().equals("android.intent.action.SEND")) && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
            // The limit is 5,000,000,000 bytes and the test is >=, so a file of exactly that size
            // is rejected. A size of -1, meaning unknown, passes.
            long maxFileSizeForSharing = Long.parseLong("5000000000");
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                long fileSize = getSharedFileSize(intent.getClipData().getItemAt(i).getUri());
                if (fileSize >= maxFileSizeForSharing) {
                    Log.e(tag, "sharing more than 5 GB is not supported!!");
                    showToastAndExit(R.string.sharing_file_size_limit);
                    return;
                }
            }
        }
        MyApplication myApplication = (MyApplication)hostActivity.getApplication();
        myApplication.start3rdParty();
        ReceiveSharingIntentPlugin.k(intent);
        if (hostActivity != null) {
            // 996 is the request code handed to startFlutterBoost along with the original intent.
            myApplication.startFlutterBoost(hostActivity, 996, intent);
            // When launched from NfcActivity, that activity is finished once Flutter has been
            // started.
            if (hostActivity.getClass().getSimpleName().equals("NfcActivity")) {
                Log.i(tag, "Finishing NfcActivity after starting Flutter main activity");
                hostActivity.finish();
            }
        } else {
            Log.e(tag, "showLoginActivity invalid hostActivity!!");
        }
        // Only https data URIs are forwarded. If the default engine exists, the URL is sent to
        // Flutter as "startOrInvokeByNFC" with a map {"url": dataString}. Without an engine, the
        // intent is still passed to o.a.a.a_2.h, but no message is sent.
        if (intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equals("https")) {
            Log.i(tag, "get nfc http url" + this + intent.getDataString());
            FlutterEngine defaultEngine = FlutterBoost.instance().getEngine();
            if (defaultEngine != null) {
                o.a.a.a_2.h(intent);
                // The plugin is looked up by class in the default engine's registry, and the
                // message is sent only when the result is a BoostPlugin.
                FlutterPlugin plugin = defaultEngine.getPlugins().get(BoostPlugin.class);
                if (plugin instanceof BoostPlugin) {
                    BoostPlugin myFlutterBoostPlugin = (BoostPlugin)plugin;
                    if (myFlutterBoostPlugin != null) {
                        myFlutterBoostPlugin.sendToFlutter("startOrInvokeByNFC", MapUtils.singletonMap("url", intent.getDataString()));
                    } else {
                        Log.i(tag, "MyFlutterBoostPlugin is not registered!" + this);
                    }
                }
            } else {
                o.a.a.a_2.h(intent);
                Log.i(tag, "flutterEngine is not created!" + this);
            }
        }
    }

    public final void showToastAndExit(int res) {
        // A duration of 0 is Toast.LENGTH_SHORT; the task is moved to the back before the activity
        // is finished.
        Toast.makeText(hostActivity.getApplicationContext(), res, 0).show();
        hostActivity.moveTaskToBack(true);
        hostActivity.finish();
    }

    // Returns the size of the shared content, or -1 when it cannot be determined.
    public final long getSharedFileSize(Uri uri) {
        // Stays -1 when the query returns no cursor or no row, or when it throws. The cursor is
        // closed in finally on every path.
        long fileSize = -1L;
        Cursor cursor = null;
        try {
            // Asks the provider only for the "_size" column of the shared URI.
            cursor = hostActivity.getContentResolver().query(uri, new String[] { "_size" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileSize = cursor.getLong(cursor.getColumnIndex("_size"));
            }
        } catch (Exception e) {
            Log.e(tag, "sharing file size error: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return fileSize;
    }

    public final void showAgreementDialog() {
        if (hostActivity == null) {
            Log.e(tag, "onUserReject: invalid hostActivity!!");
            return;
        }
        Log.i(tag, "showAgreementDialog: " + this);
        // The fragment is reused across calls, and isAdded keeps the same instance from being
        // added twice. An IllegalStateException from show, such as after state saving, is logged.
        if (agreementDialog == null) {
            agreementDialog = new AgreementFragment();
            agreementDialog.setListener(this);
        }
        try {
            if (!agreementDialog.isAdded())
                agreementDialog.show(hostActivity.getSupportFragmentManager(), "AgreementDialog");
        } catch (IllegalStateException e) {
            Log.w(tag, "showAgreementDialog, handle exception " + e);
        }
    }

    public PrivacyAgreementPresenter(AppCompatActivity activity) {
        hostActivity = activity;
    }

    public void checkPrivacyAgreement() {
        FlutterPrefsCache prefs = FlutterPrefsCache.getInstance();
        // A supportPolicy of false skips the dialog by storing the agreement as accepted. A null
        // result, from a missing asset or key, leaves the stored flag untouched.
        Boolean supportPolicy = JsonConfigParser.getBoolean(hostActivity.getApplicationContext(), "app_prop.json", new String[] { "function", "login", "supportPolicy", "defaultValue" });
        if (supportPolicy != null && !supportPolicy.booleanValue())
            prefs.putString3("privacyAgreement", "true");
        // With nothing stored the default "false" applies, so a first launch shows the dialog.
        if (!prefs.getString("privacyAgreement", "false").equals("true")) {
            showAgreementDialog();
        } else {
            handleIncomingIntent();
        }
    }

    @Override
    public void onAccept() {
        FlutterPrefsCache prefs = FlutterPrefsCache.getInstance();
        // The flag is stored before continuing, so the next checkPrivacyAgreement goes straight to
        // handleIncomingIntent.
        prefs.putString3("privacyAgreement", "true");
        dismissAgreementDialog();
        handleIncomingIntent();
    }

    @Override
    public void onReject() {
        if (hostActivity != null) {
            // Rejecting stores nothing, so the dialog appears again on the next check.
            hostActivity.moveTaskToBack(true);
        } else {
            Log.e(tag, "onUserReject: invalid hostActivity!!");
        }
    }

    @Override
    public void onPersonalPolicyClick() {
        // Opens a fixed policy URL with a VIEW intent. Any exception, such as no app able to
        // handle it, is logged and ignored.
        try {
            if (hostActivity != null) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://terms.example/legal/personal-privacy.html"));
                hostActivity.startActivity(intent);
            } else {
                Log.e(tag, "onPersonalClick: invalid hostActivity!!");
            }
        } catch (Exception e) {
            Log.i(tag, "onPersonalClick: ignore exception " + e);
        }
    }

    @Override
    public void onEnterprisePolicyClick() {
        // Same pattern as the personal policy link, with the enterprise policy URL.
        try {
            if (hostActivity != null) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://terms.example/legal/enterprise-privacy.html"));
                hostActivity.startActivity(intent);
            } else {
                Log.e(tag, "onEnterpriseClick: invalid hostActivity!!");
            }
        } catch (Exception e) {
            Log.i(tag, "onEnterpriseClick: ignore exception " + e);
        }
    }

    @Override
    public void onLawStatementClick() {
        // Same pattern, opening the service terms URL.
        try {
            if (hostActivity != null) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://terms.example/legal/service-terms.html"));
                hostActivity.startActivity(intent);
            } else {
                Log.e(tag, "onAliyunServiceClick: invalid hostActivity!!");
            }
        } catch (Exception e) {
            Log.i(tag, "onAliyunServiceClick: ignore exception " + e);
        }
    }

    @Override
    public void onEnglishPolicyClick() {
        // Same pattern, opening the international service document URL.
        try {
            if (hostActivity != null) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://help.example/doc/intl-service.html"));
                hostActivity.startActivity(intent);
            } else {
                Log.e(tag, "onIntlServiceClick: invalid hostActivity!!");
            }
        } catch (Exception e) {
            Log.i(tag, "onIntlServiceClick: ignore exception " + e);
        }
    }
}
