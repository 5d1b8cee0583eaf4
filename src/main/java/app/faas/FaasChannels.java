/*
 * Adds the file-transfer, standard and cloud-desktop plugin singletons to the FlutterBoost engine,
 * in that order; the engine must already exist.
 */
package app.faas;

import app.faas.clouddesktop.CloudDesktopFaasPlugin;
import app.faas.filetransfer.FileTransferFaasPlugin;
import app.faas.standard.StandardFaasPlugin;

public class FaasChannels {

    public static void registerAll() {
        FileTransferFaasPlugin.register();
        StandardFaasPlugin.register();
        CloudDesktopFaasPlugin.register();
    }
}
