/*
 * Collects static device description strings when constructed: OS release, brand and model, real
 * screen size in pixels and inches, a CPU name with a bitness suffix, and the GPU vendor and
 * renderer. The constructor copies the caller's UUID, then runs the display, CPU and GPU helpers
 * in turn. Each helper writes only its own public fields, so their order does not change the
 * results. Failures and too-old API levels leave marker strings such as "unknown-exception" or
 * "unknown-os_invalid" instead of throwing. Tracer.setup reads these fields and passes them to
 * native init.
 */
package com.aliyun.wuying.tracer;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 终端静态信息
 * 静态属性推荐变量名
 */
public class DeviceConfig {

    public String devUuid;
    public String osVersion;
    public String devModel;

    public String devCpuModel;
    public String devGpuModel;

    public String devScreenInch;
    public String devScreenWidth;
    public String devScreenHeight;

    public DeviceConfig(Context context, String uuid) {
        devUuid = uuid;
        osVersion = android.os.Build.VERSION.RELEASE;
        // Brand and model are joined with a dash, e.g. BRAND "google" and MODEL "Pixel 5" give
        // "google-Pixel 5".
        devModel = android.os.Build.BRAND + "-" + android.os.Build.MODEL;
        getDisplaySpec(context);
        getCpuSpec();
        getGpuInfo();
    }

    private void getCpuSpec() {
        String cpuModel;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String strLine;
            while ((strLine = bufferedReader.readLine()) != null) {
                // Only the first line containing "Hardware" is used, and the value is the text
                // between its first and second colon, trimmed. For example, "Hardware\t: XYZ"
                // gives "XYZ".
                if (strLine.contains("Hardware")) {
                    cpuModel = strLine.split(":")[1].trim();
                    devCpuModel = cpuModel;
                    break;
                }
            }
            bufferedReader.close();
            // When no line matched, devCpuModel is still null here, so the build's hardware name
            // is used instead.
            if (devCpuModel == null) {
                devCpuModel = Build.HARDWARE;
            }
        } catch (IOException ex) {
            cpuModel = "unknown-exception";
            devCpuModel = cpuModel;
        }

        // Every path that reaches this point appends a bitness suffix, e.g. "XYZ@64bits".
        if (is64BitCPU()) {
            devCpuModel += "@64bits";
        } else {
            devCpuModel += "@32bits";
        }

    }

    /**
     * API 21 起使用 android.os.Build.SUPPORTED_ABIS；
     * 更早的版本使用 android.os.Build.CPU_ABI 和 android.os.Build.CPU_ABI2
     */
    public boolean is64BitCPU() {
        boolean bBIT64 = false;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] allSupported = android.os.Build.SUPPORTED_ABIS;
            for (String tmpAbi : allSupported) {
                // A substring test is used, so "arm64-v8a" and "x86_64" count as 64-bit, while
                // "armeabi-v7a" and plain "x86" do not.
                if (tmpAbi.contains("arm64") ||
                        tmpAbi.contains("x86_64")
                ) {
                    bBIT64 = true;
                    break;
                }
            }
        } else {
            if (android.os.Build.CPU_ABI.contains("arm64") || android.os.Build.CPU_ABI2.contains("arm64") ||
                    android.os.Build.CPU_ABI.contains("x86_64") || android.os.Build.CPU_ABI2.contains("x86_64")) {
                bBIT64 = true;
            }
        }

        return bBIT64;
    }

    private void getDisplaySpec(Context context) {
        // Display.getRealMetrics exists from API 17, so older systems get the "os_invalid" markers
        // for all three fields.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Display display = ((WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();

                DisplayMetrics realDManx = new DisplayMetrics();
                // Real metrics cover the full panel, including system bars, rather than only the
                // app window.
                display.getRealMetrics(realDManx);
                devScreenWidth = String.format("%d", realDManx.widthPixels);
                devScreenHeight = String.format("%d", realDManx.heightPixels);

                // Pixels divided by dots per inch gives inches on each axis, and the diagonal is
                // sqrt(x²+y²). For example, 1080 px at 400 dpi is 2.7 in and 2340 px at 400 dpi is
                // 5.85 in, which gives sqrt(41.5125) ≈ 6.443 and "6.44".
                double x = (realDManx.widthPixels / realDManx.xdpi);
                double y = (realDManx.heightPixels / realDManx.ydpi);

                double scaleInch = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
                // String.format uses the default locale, so the decimal separator follows the
                // device locale.
                devScreenInch = String.format("%.2f", scaleInch);
            } catch (Exception ex) {
                devScreenWidth = "unknown-exception";
                devScreenHeight = "unknown-exception";
                devScreenInch = "unknown-exception";
                Log.e("TRACER", "getDisplaySpec Exception: " + ex.toString());
            }
        } else {
            devScreenWidth = "unknown-os_invalid";
            devScreenHeight = "unknown-os_invalid";
            devScreenInch = "unknown-os_invalid";
        }
    }

    private void getGpuInfo() {
        // EGL14 is available from API 17, which is the same gate as the display query.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                EGL14.eglInitialize(display, version, 0, version, 1);

                // The config asks for an ES2-capable config that supports pbuffers. A 1x1
                // offscreen pbuffer is only needed so that a context can be made current without a
                // window.
                int[] configAttribs = new int[]{
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };

                int[] numConfigs = new int[1];
                EGLConfig[] configs = new EGLConfig[1];
                // Only the first matching config is kept, and it is used for both the context and
                // the surface.
                EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, configs.length, numConfigs, 0);

                int[] contextAttribs = new int[]{
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE
                };
                EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        contextAttribs, 0);

                int[] surfaceAttribs = new int[]{
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_NONE
                };
                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
                // glGetString needs a current GL context, so the vendor and renderer queries must
                // come after this call and before the context is unbound.
                EGL14.eglMakeCurrent(display, surface, surface, context);
                String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                // The steps unbind first, then destroy the surface and context, then terminate the
                // display, releasing EGL objects in reverse order of creation.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);

                // For example, vendor "V" and renderer "R" give "V@R".
                devGpuModel = vendor + "@" + renderer;
            } catch (Exception ex) {
                devGpuModel = "unknown@exception";
            }
        } else {
            devGpuModel = "unknown@os_invalid";
        }
    }

}
