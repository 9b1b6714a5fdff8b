/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only what
 * SmsSender calls. MicroEmulator's Connector has no "sms:" protocol, so no MessageConnection is
 * ever opened and every send fails.
 */
package javax.wireless.messaging;

/**
 * Empty here, unlike JSR 120, whose Message declares getAddress, setAddress and getTimestamp.
 */
public interface Message
{
}
