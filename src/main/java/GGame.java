/*
 * MIDlet entry point that builds the GameCanvas, puts it in its initial state and shows it;
 * startApp and pauseApp do nothing. pollSound restarts background music from the canvas's player
 * state: nothing while paused, only tracks 15 to 22 on game screens, and otherwise any track
 * except the 99 marker.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GGame extends MIDlet {
  Display display;
  GameCanvas canvas;
  GGame game;
  public GGame() {

    canvas = new GameCanvas(this);

    game = this;
    display = Display.getDisplay(this);

    canvas.changeState(canvas.INIT_STATE);
    display.setCurrent(canvas);

  }

  public void startApp() {}

  public void pauseApp() {}

  public void pollSound() {
    int currentSound = canvas.bgmPlayer.currentSound;
    //隐藏
    if (canvas.paused) {
      return;
    }
    //游戏状态下只重播 15~22 号音乐
    if (canvas.screenState==canvas.MAIN_GAME || canvas.screenState==canvas.EXTRA_STAGE) {
      // Replay also requires a language other than PL_JAV and a pendingKey of 99.
      if (canvas.language != canvas.PL_JAV && currentSound >= 15 && currentSound <= 22 && canvas.pendingKey == 99) {
        canvas.playEvent(true, currentSound, canvas.musicLevel);
        return;
      } else {
        return;
      }
    }
      if (currentSound!=99) {
        canvas.playEvent(true, currentSound, canvas.musicLevel);
        return;
      } else {
        return;
      }
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
