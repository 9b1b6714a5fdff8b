/*
 * Shows one GameCanvas and runs its frame loop on a new thread at the first startApp; later
 * startApp calls only resume it, and pauseApp hides it. destroyApp ends the MIDlet at most once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one GameCanvas, shows it and runs its frame loop in a thread.
 */
public final class CMIDlet extends MIDlet
{
  /**
   * Set by the constructor so Fighter.hit can reach this MIDlet's Display to vibrate.
   */
  static CMIDlet instance;
  private GameCanvas canvas;
  private boolean destroyed;

  public CMIDlet()
  {
    instance = this;
  }

  protected final void startApp()
  {
    if (canvas == null)
    {
      canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
    else
    {
      canvas.showNotify();
    }
  }

  /** The emulator's pause: the canvas is hidden until startApp resumes it. */
  protected final void pauseApp()
  {
    canvas.hideNotify();
  }

  /** Ends the MIDlet once; the emulator calls this again while it handles notifyDestroyed. */
  protected final void destroyApp(boolean unconditional)
  {
    if (!destroyed)
    {
      destroyed = true;
      notifyDestroyed();
    }
  }
}
