import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameTST2P20100827120541875 extends MIDlet implements Runnable {
   private static GameCanvas gameCanvas;
   private static Displayable currentDisplayable;

   public GameTST2P20100827120541875() {
      GameUtil.midlet = this;
      gameCanvas = GameUtil.createCanvas();
      currentDisplayable = gameCanvas;
   }

   /**
    * A present property comes back trimmed; the default applies only when getAppProperty returns
    * null.
    */
   public final String getPropertyOrDefault(String key, String defaultValue) {
      String value;
      return (value = this.getAppProperty(key)) == null ? defaultValue : value.trim();
   }

   @Override
   public void destroyApp(boolean unconditional) {
   }

   @Override
   public void pauseApp() {
      GameUtil.pauseGame(true);
   }

   @Override
   public void run() {
      GameUtil.pendingRuns = ++GameUtil.pendingRuns - 1;
      GameUtil.pendingScreens[0] = null;
   }

   @Override
   public void startApp() {
      Displayable displayable;
      if((displayable = currentDisplayable) != null) {
         currentDisplayable = displayable;
         if(GameUtil.display.getCurrent() != displayable) {
            GameUtil.display.setCurrent(displayable);
         }
      }

      if(currentDisplayable == gameCanvas) {
         GameUtil.resumeGame();
      }
   }
}
