/*
 * Stand-in for the analytics SDK's app-key auth (obfuscated name).
 */
package g.q.a.t.c;

public class d_2 implements a_2 {
    public final String appKey;

    public d_2(String appKey) {
        this.appKey = appKey;
    }
}
