/*
 * Stand-in for an analytics SDK config type the app returns as null (obfuscated name).
 */
package g.q.a.u;

public interface a_2 {
}
