/*
 * Host stand-in for TFLite's org.tensorflow.lite.gpu.CompatibilityList (test class path only; the
 * app compiles against the real one). The real class loads Android's native GPU delegate library,
 * which a JVM host cannot load; this one answers what is true of the host: no GPU delegate.
 */
package org.tensorflow.lite.gpu;

public class CompatibilityList implements AutoCloseable {
    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }

    public GpuDelegate.Options getBestOptionsForThisDevice() {
        return new GpuDelegate.Options();
    }

    @Override
    public void close() {
    }
}
