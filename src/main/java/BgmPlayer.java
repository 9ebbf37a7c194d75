/*
 * Wraps one MIDI Player that the constructor creates from a bundled resource and reuses for every
 * call. play restarts that player at a volume scaled by the level stored through setVolume, and
 * stop halts it. currentSound records the track last passed to play, and stop resets it to 99, the
 * value GGame.pollSound reads as nothing to replay. The track number is only recorded; it does not
 * pick the resource.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//背景音频
public class BgmPlayer {

  /**
   * Created once in loadPlayer; if creation failed it stays null, and play then only updates the
   * state fields.
   */
  Player player = null;
  public static int currentTrack;
  private boolean playing;
  private boolean looping;
  public int volume;
  int currentSound = 99;

  /**
   * play tests and scales by this field through this.volumeLevel, because play's parameter of the
   * same name hides it.
   */
  private int volumeLevel;

  public BgmPlayer() {
    initVolume();

    loadPlayer();
  }

  private void initVolume() {
    try {
      volume = 127;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setVolume(int level) {
    volumeLevel = level;
  }

  public synchronized void play(boolean isLoop, int track, int volumeLevel) {
    if (this.volumeLevel > 0) {
      try {
        // Stopping first resets currentSound to 99 before the new track number is stored below.
        stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
      playing = true;
      looping = isLoop;
      currentTrack = track;
      currentSound = currentTrack;
      try
      {
       if (player != null) {
        player.realize();
        player.prefetch();

          // 1.获取 VolumeControl
          VolumeControl vc = (VolumeControl)(player.getControl("VolumeControl"));
         // 2.设置音量0~127
          vc.setLevel(volume / 4 * this.volumeLevel);
          // 3.播放.
          if (looping) {
            // A loop count of -1 repeats without end, and 1 plays once.
            player.setLoopCount(-1);
          } else {
            player.setLoopCount(1);
          }
          player.start();
        }
     }
      catch(MediaException me)
     {
     }
    } else {
      stop();
    }
  }

  public void stop() {
    playing = false;
    try {
      if (player != null) {
        player.stop();
      }
      currentSound = 99;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadPlayer() {
    try {
      if (player == null) {
        player = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/18.mid"), "audio/midi");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
