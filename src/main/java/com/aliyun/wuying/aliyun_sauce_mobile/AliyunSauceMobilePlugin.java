/*
 * Connects a Flutter method channel named "security" to the security guard SDK, so Dart code can
 * fetch a device token, encrypt and decrypt strings, and keep key/value strings in the SDK's
 * dynamic store. onAttachedToEngine must run first: it registers the handler and fills sgMgr and
 * opensgMgr, which the channel calls read, and onDetachedFromEngine clears them again. Each branch
 * of onMethodCall answers exactly once. When a manager or component is missing it falls back to an
 * empty string, false or true, so a Dart call is never left unanswered.
 */
package com.aliyun.wuying.aliyun_sauce_mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.umid.IUMIDComponent;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.dynamicdatastore.IDynamicDataStoreComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class AliyunSauceMobilePlugin implements FlutterPlugin, MethodCallHandler {

  private MethodChannel channel;
  private Context context;
  private  boolean    init   = false;
  /**
   * Manager from the sdk package; the encrypt, decrypt and dynamic store branches use it.
   */
  private SecurityGuardManager sgMgr = null;
  /**
   * Manager from the open package; only the initUmid branch uses it, for the token.
   */
  private com.alibaba.wireless.security.open.SecurityGuardManager opensgMgr = null;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "security");
    channel.setMethodCallHandler(this);

    // The initializer's return value is only logged when it is 0; getInstance below is called
    // whatever it returns.
    if(0 == SecurityGuardManager.getInitializer().initialize(context)){
      System.out.println("init  SecurityGuardManager success");
    }
    sgMgr = SecurityGuardManager.getInstance(context);


    // If getInstance throws SecException, opensgMgr stays null and every initUmid call answers "".
    try {
      opensgMgr = com.alibaba.wireless.security.open.SecurityGuardManager.getInstance(context);
    } catch (SecException e) {
      System.out.println("Should not throw Excetion: "+e.getErrorCode());
      //Should not throw Exception
    }
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("initUmid")) {
      if (opensgMgr != null) {
        try {
          // The token is read only after the synchronous init call returns. A null token or a
          // SecException both fall through to the empty-string reply below.
          IUMIDComponent umidComp = opensgMgr.getUMIDComp();
          umidComp.initUMIDSync(0);
          String token = umidComp.getSecurityToken(0);
          if (token != null) {
            result.success(token);
            return;
          }
        } catch (SecException e) {
          System.out.println("Should not throw Excetion: " + e.getErrorCode());
          // should not throw Exception here
        }
      }
      result.success("");
    } else if (call.method.equals("encrypt")) {
      // call.argument gives null when the key is absent, and that value is passed on unchanged.
      String plaintext = call.argument("plaintext");
      if (sgMgr != null) {
        IStaticDataEncryptComponent staticDataEncryptComp = sgMgr.getStaticDataEncryptComp();
        if (staticDataEncryptComp != null) {
          // The decrypt branch passes the same two leading arguments, so both branches must change
          // together for strings written by one to be read back by the other.
          String poxi=  staticDataEncryptComp.staticSafeEncrypt(18, "wyappkey", plaintext);
          result.success(poxi);
          return;
        }
      }
      result.success("");
    } else if (call.method.equals("decrypt")) {
      String encryptedtext = call.argument("encryptedtext");
      if (sgMgr != null) {
        IStaticDataEncryptComponent staticDataEncryptComp = sgMgr.getStaticDataEncryptComp();
        if (staticDataEncryptComp != null) {
          String poxi = staticDataEncryptComp.staticSafeDecrypt(18, "wyappkey", encryptedtext);
          result.success(poxi);
          return;
        }
      }
      result.success("");
    } else if (call.method.equals("dynamicStore")) {
      String key = call.argument("key");
      String value = call.argument("value");
      if (sgMgr != null) {
        IDynamicDataStoreComponent dynamicDataStoreComp = sgMgr.getDynamicDataStoreComp();
        if (dynamicDataStoreComp != null) {
          // Only a true return from putStringDDpEx reports true; a false return or a missing
          // manager or component reports false.
          if (dynamicDataStoreComp.putStringDDpEx(key, value, 0)) {
            result.success(true);
            return;
          }
        }
      }
      result.success(false);
    } else if (call.method.equals("dynamicGet")) {
      String key = call.argument("key");
      if (sgMgr != null) {
        IDynamicDataStoreComponent dynamicDataStoreComp = sgMgr.getDynamicDataStoreComp();
        if (dynamicDataStoreComp != null) {
          // The stored value is sent back exactly as returned, with no mapping to ""; only a
          // missing manager or component produces "".
          final String val = dynamicDataStoreComp.getStringDDpEx(key, 0);
          result.success(val);
          return;
        }
      }
      result.success("");
    } else if (call.method.equals("dynamicRemove")) {
      String key = call.argument("key");
      if (sgMgr != null) {
        IDynamicDataStoreComponent dynamicDataStoreComp = sgMgr.getDynamicDataStoreComp();
        if (dynamicDataStoreComp != null) {
          // Removal is attempted only when a value is found for the key. The reply is true in
          // every case, even when nothing was removed or the store is unavailable.
          String val = dynamicDataStoreComp.getStringDDpEx(key, 0);
          if (val != null) {
            dynamicDataStoreComp.removeStringDDpEx(key, 0);
          }
        }
      }
      result.success(true);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Clearing the handler stops the channel from delivering further calls to this object before
    // the managers are dropped.
    channel.setMethodCallHandler(null);
    context = null;
    sgMgr = null;
    opensgMgr = null;
  }
}
