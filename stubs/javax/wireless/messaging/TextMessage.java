/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only what
 * SmsSender calls.
 */
package javax.wireless.messaging;

/**
 * Lacks getPayloadText, which JSR 120's TextMessage declares.
 */
public interface TextMessage extends Message
{
  void setPayloadText(String data);
}
