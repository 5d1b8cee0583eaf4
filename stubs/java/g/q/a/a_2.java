/*
 * Stand-in for the analytics SDK's set-up config, known to the app only by its obfuscated name:
 * a() channel, b() (unused here), c() auth, d(), e() debug, f() app version, g().
 */
package g.q.a;

public interface a_2 {
    String a();

    g.q.a.u.a_2 b();

    g.q.a.t.c.a_2 c();

    boolean d();

    boolean e();

    String f();

    boolean g();
}
