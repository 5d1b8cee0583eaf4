/*
 * Provides a static Java front end to the native "tracer" library. setup sends the device, product
 * and key config strings to native init once, and records success in a process-wide flag. add and
 * addWithTiming wrap the native trace calls and turn a 0 status into true. The login, logout and
 * link-trace natives are exposed directly, with no Java wrapper.
 */
package com.aliyun.wuying.tracer;

public class Tracer {
    static {
        // The library loads when the class is first initialised. If it cannot be found, an
        // UnsatisfiedLinkError is thrown and no member of the class is usable.
        System.loadLibrary("tracer");
    }

    /**
     * This flag is set to true only by a setup call whose native init returns 0.
     */
    private static boolean isEnabled = false;

    /**
     * The Java argument order must match the native function exactly. setup treats a return of 0
     * as success.
     */
    public static native int init(String productId,
                                  String devUuid,
                                  String osVersion,
                                  String devModel,
                                  String devCpuModel,
                                  String devGpuModel,

                                  String devScreenInch,
                                  String devScreenWidth,
                                  String devScreenHeight,

                                  String appId,
                                  String productChannel,
                                  String buildType,
                                  String appVersion,
                                  String appSubVersion,

                                  String accessId,
                                  String accessKey
    );

    public static boolean setup(TracerConfig config) {

        boolean bRet = false;

        // A null config returns false without calling into native code.
        if (null == config) {
            return false;
        }


        // Once enabled, later calls skip init and return false because bRet keeps its initial
        // value. A false result therefore does not always mean failure.
        if (!isEnabled) {
            int iRet = Tracer.init(
                    config.getProductConfig().productId,
                    config.getDeviceConfig().devUuid,
                    config.getDeviceConfig().osVersion,
                    config.getDeviceConfig().devModel,
                    config.getDeviceConfig().devCpuModel,
                    config.getDeviceConfig().devGpuModel,
                    config.getDeviceConfig().devScreenInch,
                    config.getDeviceConfig().devScreenWidth,
                    config.getDeviceConfig().devScreenHeight,
                    config.getProductConfig().appId,
                    config.getProductConfig().productChannel,
                    config.getProductConfig().buildType,
                    config.getProductConfig().appVersion,
                    config.getProductConfig().appSubVersion,
                    config.getKeyConfig().accessId,
                    config.getKeyConfig().accessKey
            );

            // A return of 0 gives true and enables tracing. Any other value leaves isEnabled
            // false, so the next setup call tries init again.
            bRet = (iRet == 0);
            isEnabled = bRet;
        }

        return bRet;
    }


    public static native int updateUserLogin(String uid, String name
            , String type, String token, String extra);

    public static native int updateUserLogout();


    /**
     * add a trace logging entry.
     *
     * @param key trace key
     * @return 0 for success
     */
    public static native int addTrace(String key);

    /**
     * add a trace with message entry.
     *
     * @param key       trace key
     * @param msgBuf    trace message
     * @param timeLimit valid time limit for this trace
     * @return 0 for success
     */
    public static native int addTraceWithTiming(String key, String msgBuf, int timeLimit);


    /**
     * Unlike the other natives, this one returns a LinkResult object built on the native side
     * rather than a status code.
     */
    public static native LinkResult addLinkTraceWithTiming(
            String key,
            LinkSymbol linkType,
            String msgBuf, int timeLimit);


    /**
     * Returns true only when the native call returns 0. isEnabled is not checked, so the native
     * result alone decides.
     */
    public static boolean add(String key) {
        int iRet = Tracer.addTrace(key);
        return iRet == 0;
    }

    public static boolean addWithTiming(String key, String msgBuf, int timeLimit) {
        int iRet = Tracer.addTraceWithTiming(key, msgBuf, timeLimit);
        return iRet == 0;
    }

}
