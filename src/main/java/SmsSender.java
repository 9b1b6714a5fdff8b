/*
 * Sends one SMS text message on a background thread and records the outcome in GameCanvas state.
 * send raises the sending flag and starts a thread whose run loop calls sendMessage once a second
 * while the flag is set. Each path through sendMessage clears the flag, so normally one attempt is
 * made. The destination and body come from GameCanvas.smsAddress and GameCanvas.smsText, not from
 * send's arguments.
 */
import javax.microedition.io.Connector;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
  implements Runnable
{
  private static boolean sending = false;
  
  public static final void send(String content, String address) {
    sending = true;
    new Thread(new SmsSender()).start();
  }
  
  /**
   * A NumberFormatException moves the stage on in the same way a successful send does. Any other
   * exception sets stage 5 and appends its text to smsNote.
   */
  public static final void sendMessage() {
    try {
      MessageConnection messageConnection = (MessageConnection)Connector.open(GameCanvas.smsAddress);
      TextMessage message;
      (message = (TextMessage)messageConnection.newMessage("text")).setPayloadText(GameCanvas.smsText);
      messageConnection.send(message);
      messageConnection.close();
      
    // Fee mode 1 always goes to step 4; otherwise a sent count of 2 becomes 1 with step 6, and any
    // other count is reset to 0 with step 4.
    if (GameCanvas.smsHelper.getFeeMode() == 1) {
        GameCanvas.smsStep = 4;
      } else if (GameCanvas.smsSentCount == 2) {
        GameCanvas.smsSentCount = 1;
        GameCanvas.smsStep = 6;
      } else {
        GameCanvas.smsSentCount = 0;
        GameCanvas.smsStep = 4;
      }
      
    GameCanvas.saveRecord();
      
      sending = false;
    return;
    } catch (NumberFormatException numberFormatException) {
      sending = false;
      if (GameCanvas.smsHelper.getFeeMode() == 1) {
        GameCanvas.smsStep = 4;
      } else if (GameCanvas.smsSentCount == 2) {
        GameCanvas.smsSentCount = 1;
        GameCanvas.smsStep = 6;
      } else {
        GameCanvas.smsSentCount = 0;
        GameCanvas.smsStep = 4;
      }
      GameCanvas.saveRecord();

    }
    catch (Exception exception)
    {
      sending = false;
      GameCanvas.smsStep = 5;
      GameCanvas.smsNote = GameCanvas.smsNote + exception.getMessage() + exception.toString();
    }
  }
  
  public final void run()
  {
    while (sending) {
      try {
        sendMessage();
        Thread.sleep(1000L);
      }
      catch (Exception e) {}
    }
  }
}
