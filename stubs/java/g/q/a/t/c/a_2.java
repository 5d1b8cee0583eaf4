/*
 * Stand-in for the analytics SDK's auth type (obfuscated name).
 */
package g.q.a.t.c;

public interface a_2 {
}
