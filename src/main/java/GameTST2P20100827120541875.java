/*
 * Hosts the game as a MIDlet: the constructor registers the instance with Engine and builds the
 * canvas, startApp shows the current displayable and resumes the game when that displayable is the
 * canvas, and pauseApp sets Engine's paused flag.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameTST2P20100827120541875 extends MIDlet implements Runnable {
   private static GameCanvas gameCanvas;
   private static Displayable currentDisplayable;

   public GameTST2P20100827120541875() {
      Engine.midlet = this;
      gameCanvas = Engine.createCanvas();
      currentDisplayable = gameCanvas;
   }

   public final String getPropertyOrDefault(String key, String defaultValue) {
      String value;
      // Only a property that is found is trimmed; the default comes back unchanged.
      return (value = this.getAppProperty(key)) == null ? defaultValue : value.trim();
   }

   @Override
   public void destroyApp(boolean unconditional) {
   }

   @Override
   public void pauseApp() {
      Engine.setPaused(true);
   }

   @Override
   public void run() {
      ++Engine.pendingRuns;
      Engine.pendingScreens[0] = null;
   }

   @Override
   public void startApp() {
      Displayable displayable;
      if((displayable = currentDisplayable) != null) {
         currentDisplayable = displayable;
         if(Engine.display.getCurrent() != displayable) {
            Engine.display.setCurrent(displayable);
         }
      }

      if(currentDisplayable == gameCanvas) {
         Engine.resumeGame();
      }
   }
}
