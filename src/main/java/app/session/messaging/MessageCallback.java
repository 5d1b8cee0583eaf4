/*
 * Receives each string that a MessageSender dispatches to its listener.
 */
package app.session.messaging;

public interface MessageCallback {
  void onMessage(String message);
}
