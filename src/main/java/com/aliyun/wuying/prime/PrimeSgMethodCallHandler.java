/*
 * Answers Flutter MethodChannel calls by running them against the SecurityGuard components: keyed
 * store, get and remove, encrypting and decrypting a string, and UMID initialization.
 * lazyInitSgMgr must succeed before any call has an effect; until then each method replies with
 * its default, false or an empty string. Lookups follow the same order as PrimeSecureConfigMgr,
 * static store first and then dynamic store. Known methods always reply through result.success and
 * unknown ones get notImplemented, so errors are swallowed into defaults rather than sent as
 * channel errors.
 */
package com.aliyun.wuying.prime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.dynamicdatastore.IDynamicDataStoreComponent;
import com.alibaba.wireless.security.open.staticdataencrypt.IStaticDataEncryptComponent;
import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;
import com.alibaba.wireless.security.open.umid.IUMIDInitListenerEx;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * SecurityGuard method call handler.
 */
public class PrimeSgMethodCallHandler implements MethodChannel.MethodCallHandler {

    public SecurityGuardManager securityGuardManager = null;

    /**
     * Creates the manager once, and any later call returns true without re-initializing; a failed
     * attempt leaves the field null, so the next call retries.
     */
    public boolean lazyInitSgMgr(Context context) {
        if (securityGuardManager == null) {
            try {
                securityGuardManager = SecurityGuardManager.getInstance(context);
            } catch (SecException e) {
                Log.e("MySgMethodCallHandler", "init opensgMgr failed");
                return false;
            }
            Log.d("MySgMethodCallHandler", "init SecurityGuardManager success");
        }
        return true;
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        switch (call.method) {
            case "dynamicStore":
                String storeKey = call.argument("key");
                String storeValue = call.argument("value");
                boolean storeRet = false;
                if (securityGuardManager != null) {
                    IDynamicDataStoreComponent dynamicDataStoreComp = securityGuardManager.getDynamicDataStoreComp();
                    if (dynamicDataStoreComp != null) {
                        try {
                            // A null or empty value means remove; storeRet is set before the call,
                            // so the reply is true even if the removal throws.
                            if (storeValue == null || storeValue.isEmpty()) {
                                storeRet = true;
                                dynamicDataStoreComp.removeStringDDpEx(storeKey, 0);
                            } else {
                                storeRet = dynamicDataStoreComp.putStringDDpEx(storeKey, storeValue, 0);
                            }
                        } catch (SecException ignored) {
                        }
                    }
                }
                result.success(storeRet);
                break;
            case "dynamicGet":
                String getKey = call.argument("key");
                String getRet = "";
                if (securityGuardManager != null) {
                    IStaticDataStoreComponent staticDataStoreComp = securityGuardManager.getStaticDataStoreComp();
                    if (staticDataStoreComp != null) {
                        try {
                            // A SecException here falls through to the dynamic store, and an empty
                            // result counts as missing.
                            getRet = staticDataStoreComp.getExtraData(getKey, "");
                        } catch (SecException ignored) {
                        }
                        if (getRet != null && !getRet.isEmpty()) {
                            result.success(getRet);
                            return;
                        }
                    }
                    IDynamicDataStoreComponent dynamicDataStoreComp = securityGuardManager.getDynamicDataStoreComp();
                    if (dynamicDataStoreComp != null) {
                        try {
                            getRet = dynamicDataStoreComp.getStringDDpEx(getKey, 0);
                        } catch (SecException ignored) {
                        }
                        if (getRet != null && !getRet.isEmpty()) {
                            result.success(getRet);
                            return;
                        }
                    }
                }
                // Reached when the manager is null or neither store holds a non-empty value.
                result.success("");
                break;
            case "dynamicRemove":
                String removeKey = call.argument("key");
                boolean removeRet = false;
                if (securityGuardManager != null) {
                    IDynamicDataStoreComponent dynamicDataStoreComp = securityGuardManager.getDynamicDataStoreComp();
                    if (dynamicDataStoreComp != null) {
                        try {
                            dynamicDataStoreComp.removeStringDDpEx(removeKey, 0);
                        } catch (SecException ignored) {
                        }
                        // True once the component exists, whether or not the removal threw.
                        removeRet = true;
                    }
                }
                result.success(removeRet);
                break;
            case "encrypt":
                String plaintext = call.argument("plaintext");
                String enc = "";
                if (securityGuardManager != null) {
                    IStaticDataEncryptComponent staticDataEncryptComp = securityGuardManager.getStaticDataEncryptComp();
                    if (staticDataEncryptComp != null) {
                        try {
                            // Encrypt and decrypt pass the same fixed numeric and key-name
                            // arguments, so this pair of calls must stay in step.
                            enc = staticDataEncryptComp.staticSafeEncrypt(18, "wyappkey", plaintext, "");
                        } catch (SecException ignored) {
                        }
                    }
                }
                // A null from the component becomes "", so the Dart side always receives a string.
                if (enc == null) {
                    enc = "";
                }
                result.success(enc);
                break;
            case "decrypt":
                String enctext = call.argument("encryptedtext");
                String dec = "";
                if (securityGuardManager != null) {
                    IStaticDataEncryptComponent staticDataEncryptComp = securityGuardManager.getStaticDataEncryptComp();
                    if (staticDataEncryptComp != null) {
                        try {
                            dec = staticDataEncryptComp.staticSafeDecrypt(18, "wyappkey", enctext, "");
                        } catch (SecException ignored) {
                        }
                    }
                }
                if (dec == null) {
                    dec = "";
                }
                result.success(dec);
                break;
            case "initUmid":
                if (securityGuardManager != null) {
                    try {

                        // The reply is sent later from the listener, not when this case breaks out
                        // of the switch.
                        securityGuardManager.getUMIDComp().initUMID(0, new IUMIDInitListenerEx() {
                            @Override
                            public void onUMIDInitFinishedEx(final String token, final int resultCode) {
                                Log.d("MySgMethodCallHandler", "onUMIDInitFinishedEx prime resultCode=" + resultCode);
                                // Flutter requires Result methods to run on the platform main
                                // thread, so the reply is posted to the main looper instead of
                                // being sent from the callback's thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only result code 200 sends the token back; any other
                                        // code sends "".
                                        if (resultCode == 200) {
                                            Log.d("MySgMethodCallHandler", "initUmid success");
                                            result.success(token);
                                        } else {
                                            Log.e("MySgMethodCallHandler", "initUmid failed resultCode = "
                                                    + resultCode);
                                            result.success("");
                                        }
                                    }
                                });

                            }
                        });
                    } catch (SecException e) {
                        // When initUMID throws, the reply is sent here instead of from the
                        // listener, so the Dart call still completes with "".
                        Log.e("MySgMethodCallHandler", "initUmid failed " + e.getErrorCode());
                        result.success("");
                    }
                } else {
                    result.success("");
                }
                break;
            // Unknown method names get notImplemented, which the Flutter side raises as a
            // MissingPluginException.
            default:
                result.notImplemented();
                break;
        }
    }
}
