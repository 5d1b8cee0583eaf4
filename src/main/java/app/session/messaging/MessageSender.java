/*
 * Subclasses implement send; dispatch passes incoming text to the one listener, which setListener
 * must set first.
 */
package app.session.messaging;

public abstract class MessageSender {
  public MessageCallback listener;

  public void dispatch(String str) {
    listener.onMessage(str);
  }

  public void setListener(MessageCallback cb) {
    listener = cb;
  }

  public abstract void send(String cmd);
}
