/*
 * Stand-in for the crash reporter's send listener, known to the app only by its obfuscated name:
 * a(report) before a report is sent, b(success, report) after.
 */
package g.a.d.a;

public interface f_2 {
    String getName();

    void a(c_2 report);

    void b(boolean success, c_2 report);
}
