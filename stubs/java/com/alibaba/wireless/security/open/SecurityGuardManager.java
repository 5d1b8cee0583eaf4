/*
 * Stand-in for the security SDK's SecurityGuardManager. The dynamic store keeps its data in the
 * app's private preferences file "sg_dynamic_store"; the static store (data baked into the SDK's
 * image at build time) holds nothing here. Encrypt/decrypt use AES-GCM under a key per key name
 * that this stand-in makes once and keeps (it never leaves the stand-in). The UMID is a device
 * token made once and kept, delivered asynchronously with code 200.
 */
package com.alibaba.wireless.security.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alibaba.wireless.security.open.dynamicdatastore.IDynamicDataStoreComponent;
import com.alibaba.wireless.security.open.initialize.IInitializeComponent;
import com.alibaba.wireless.security.open.staticdataencrypt.IStaticDataEncryptComponent;
import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;
import com.alibaba.wireless.security.open.umid.IUMIDComponent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityGuardManager {
    private static SecurityGuardManager instance;
    private static final IInitializeComponent INITIALIZER = context -> getInstance(context);

    private final Context app;
    private final SharedPreferences store;
    private final SharedPreferences keys;
    private final SecureRandom random = new SecureRandom();

    private SecurityGuardManager(Context context) {
        app = context;
        store = context.getSharedPreferences("sg_dynamic_store", Context.MODE_PRIVATE);
        keys = context.getSharedPreferences("sg_keys", Context.MODE_PRIVATE);
    }

    public static synchronized SecurityGuardManager getInstance(Context context) throws SecException {
        if (context == null) throw new SecException("no context", 104);
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.app != app) instance = new SecurityGuardManager(app);
        return instance;
    }

    public static IInitializeComponent getInitializer() {
        return INITIALIZER;
    }

    public IDynamicDataStoreComponent getDynamicDataStoreComp() {
        return new IDynamicDataStoreComponent() {
            @Override
            public String getStringDDpEx(String key, int flag) throws SecException {
                if (key == null) throw new SecException("null key", 501);
                return store.getString(key, null);
            }

            @Override
            public boolean putStringDDpEx(String key, String value, int flag) throws SecException {
                if (key == null) throw new SecException("null key", 501);
                return store.edit().putString(key, value).commit();
            }

            @Override
            public void removeStringDDpEx(String key, int flag) throws SecException {
                if (key == null) throw new SecException("null key", 501);
                store.edit().remove(key).commit();
            }
        };
    }

    public IStaticDataStoreComponent getStaticDataStoreComp() {
        return (key, authCode) -> null;
    }

    public IStaticDataEncryptComponent getStaticDataEncryptComp() {
        return new IStaticDataEncryptComponent() {
            @Override
            public String staticSafeEncrypt(int algorithm, String keyName, String data, String authCode) throws SecException {
                if (data == null) throw new SecException("null data", 601);
                try {
                    byte[] iv = new byte[12];
                    random.nextBytes(iv);
                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                    c.init(Cipher.ENCRYPT_MODE, key(algorithm, keyName), new GCMParameterSpec(128, iv));
                    byte[] body = c.doFinal(data.getBytes(StandardCharsets.UTF_8));
                    return Base64.encodeToString(ByteBuffer.allocate(12 + body.length).put(iv).put(body).array(), Base64.NO_WRAP);
                } catch (Exception e) {
                    throw new SecException("encrypt failed: " + e, 602);
                }
            }

            @Override
            public String staticSafeDecrypt(int algorithm, String keyName, String data, String authCode) throws SecException {
                if (data == null) throw new SecException("null data", 601);
                try {
                    byte[] all = Base64.decode(data, Base64.NO_WRAP);
                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                    c.init(Cipher.DECRYPT_MODE, key(algorithm, keyName), new GCMParameterSpec(128, all, 0, 12));
                    return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    throw new SecException("decrypt failed: " + e, 603);
                }
            }
        };
    }

    public IUMIDComponent getUMIDComp() {
        return (env, listener) -> new Thread(() -> {
            String token;
            synchronized (keys) {
                token = keys.getString("umid", null);
                if (token == null) {
                    token = UUID.randomUUID().toString().replace("-", "");
                    keys.edit().putString("umid", token).commit();
                }
            }
            listener.onUMIDInitFinishedEx(token, 200);
        }, "umid").start();
    }

    /**
     * Unlike the public SDK, whose keys come from the security image built into the app, an
     * unknown key name here silently gets a new random key instead of an error.
     */
    private synchronized SecretKeySpec key(int algorithm, String keyName) {
        String name = "key_" + algorithm + "_" + keyName;
        String stored = keys.getString(name, null);
        if (stored == null) {
            byte[] k = new byte[32];
            random.nextBytes(k);
            stored = Base64.encodeToString(k, Base64.NO_WRAP);
            keys.edit().putString(name, stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
