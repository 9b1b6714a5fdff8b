/*
 * Stand-in for the operator's SMS billing SDK, which no registry serves. It only answers the
 * plain values GameCanvas asks for, taken from the MIDlet's descriptor; it never takes or reports
 * a payment (the purchase SMS itself goes through SmsSender, and every send fails).
 */
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS
{
  private final MIDlet midlet;

  public QQSMS(MIDlet midlet)
  {
    this.midlet = midlet;
  }

  private String property(String name)
  {
    String value = midlet == null ? null : midlet.getAppProperty(name);
    return value == null ? "" : value;
  }

  /** 1: one message carries the whole fee (getDoFeeCode); otherwise requestSMS is used. */
  public int getFeeMode()
  {
    return "1".equals(property("Fee-Mode")) ? 1 : 0;
  }

  /** The text and the number of the fee message. */
  public String[] getDoFeeCode(int type, int code)
  {
    return new String[] { property("Fee-Prefix") + " " + type + " " + code, property("Fee-Number") };
  }

  /** The text prefix and the number of the fee message. */
  public String[] requestSMS(int count)
  {
    return new String[] { property("Fee-Prefix"), property("Fee-Number") };
  }

  public String getChannelFirst()
  {
    return property("Fee-Channel1");
  }

  public String getChannelSecond()
  {
    return property("Fee-Channel2");
  }

  public String getInterChannel()
  {
    return property("Fee-InterChannel");
  }

  public String getTerm()
  {
    return property("microedition.platform");
  }

  public String getQQ()
  {
    return property("Fee-QQ");
  }
}
