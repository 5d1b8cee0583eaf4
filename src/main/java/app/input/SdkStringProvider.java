package app.input;

import app.cloud.support.SecureCodec;
import app.secure.SecureConfigBridge;

/**
 * Secure-store hook of the cloud SDK: looks the key up in the app's secure store.
 */
public class SdkStringProvider implements SecureCodec {
    @Override
    public String process(String input) {
        return SecureConfigBridge.getSecureConfig(input);
    }
}
