/*
 * A full-screen LCDUI canvas that hands key, paint, command and run-loop events to Engine. It
 * pauses on hide and resumes on show unless Engine is exiting, and it ignores pointer input.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        Engine.handleCommand(command, displayable);
    }

    public final void hideNotify() {
        if (!Engine.exiting) {
            Engine.setPaused(true);
        }
    }

    public final void keyPressed(int keyCode) {
        Engine.setKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        Engine.setKeyState(keyCode, false);
    }

    public final void paint(Graphics graphics) {
        Engine.paintScreen(graphics);
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void run() {
        Engine.runLoop();
    }

    public final void showNotify() {
        if (!Engine.exiting) {
            Engine.resumeGame();
        }
    }

    /**
     * Only exactly 240 x 320 counts as the standard size. A height smaller than the current screen
     * re-requests full-screen mode instead of resizing the view.
     */
    public final void sizeChanged(int width, int height) {
        if (width == 240 && height == 320) {
            Engine.customSize = false;
        } else {
            Engine.customSize = true;
        }
        if (height < Engine.screenHeight) {
            this.setFullScreenMode(true);
        } else {
            Engine.resizeView(width, height);
        }
    }
}
