/*
 * MIDlet entry point: creates a GameCanvas, shows it in each startApp, and lets exit() end the app
 * through the stored instance.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
  private GameCanvas screen;
  /**
   * Set by the constructor; exit() depends on it.
   */
  private static CatMID instance = null;

  public CatMID() {
    screen = new GameCanvas();
    instance = this;
  }

  public void destroyApp(boolean unconditional) {
  }

  public void pauseApp() {
  }

  public void startApp() {
    if (screen == null) {
      screen = new GameCanvas();
    }
    Display.getDisplay(this).setCurrent(screen);
  }

  // Exit the application
  public static void exit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
}
