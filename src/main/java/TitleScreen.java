/*
 * Runs the title sequence on the canvas. init loads the title images, the labels and a play-once
 * MIDI player. Each paint clears to white, draws the title menu or the button animation according
 * to mode, then calls checkNext. In menu mode a soft key sets canvas.musicLevel, drops the title
 * images, plays the music, loads the animation images and switches to animation mode. After 60
 * animation frames the player is closed, the images are freed and nextState becomes MENU_STATE,
 * which checkNext turns into a canvas state change. init must run before paint draws the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class TitleScreen {
  Graphics graphics;
  GameCanvas canvas;

  public final int modeTitleMenu = 1;
  public final int modeAnimation = 2;
  public final int noAction = 999;

  Image splash;  //开机画面
  Image logo;    //logo
  Image logoDark;
  /**
   * Starts at 0, which paint treats as neither mode, so setMode(modeTitleMenu) must be called
   * before keys or the menu are handled.
   */
  int mode = 0;  //模式
  int index = 0; //序号
  int option = 0;
  int nextState = noAction;
  int timer = 0;

  boolean flags[] = {
    false, false
  };

  //(目前4张)
Image titleImages[];

  /**
   * Fixed anchor for the animation and the bottom labels, independent of canvas.screenWidth and
   * screenHeight.
   */
  int centerX = 120; //中点x
  int centerY = 160; //中点y

  //Game Image
  Image background; //游戏背景
  Image buttonsA[]; //按键A
  Image buttonsB[]; //按键B
  //label
  Image labels[]= new Image[2];
  //三个按键轮换
  int frameA = 0;
  int frameB = 1;
  int frameC = 2;
  //Game State
  int frameCounter;

  Player player = null; //背景音乐

  /**
   * Only stores references; no image or player is loaded until init.
   */
  public TitleScreen(GameCanvas canvas, int index,int option) {
    this.canvas = canvas;
    this.index = index;
    this.option  = option;
  }
  public void onKey(int key) {
    System.out.println("gFlag==="+mode);
    if (mode==modeTitleMenu) {
      handleKey(key);
    }
  }

  //title 主绘制方法
  public void paint(Graphics g) {
    graphics = g;
    canvas.fillRectColor(0xFFFFFF, 0, 0, canvas.screenWidth, canvas.screenHeight);
    updateBackground();
    //绘制主界面
    if (mode == modeTitleMenu) {
      drawTitleMenu(graphics);
    //进入开场动画
    } else if (mode == modeAnimation) {
        drawAnimation(graphics);
    }
    // Runs after drawing, so the state change happens in the same paint that set nextState.
    checkNext();
  }
  public void checkNext() {

    if (nextState == modeTitleMenu) {

    } else if (nextState == canvas.MENU_STATE) { //切换状态
      // Leaving both modes keeps later paints from calling drawAnimation on the released images.
      setMode(noAction);
      canvas.changeState(canvas.MENU_STATE);
    }
  }
  public void setMode(int mode) {this.mode = mode;}

  public void updateBackground() {
  }

  //初始化
  public void init() {
     loadTitleImages();
  }

  //清空开机画面
  public void clearSplash() {
    splash = null;
  }

  //绘制开机画面
  public void drawSplash() {
    // The graphics field is set only by paint, so this and the logo methods need an earlier paint.
    // Centering example: a 100-pixel image on a 240-pixel screen goes at x = 70.
    graphics.drawImage(splash, (canvas.screenWidth - splash.getWidth()) / 2, (canvas.screenHeight - splash.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
  }

  //绘制logo
  public void drawLogo() {
    graphics.setColor(0xffffff); //填充白色背景
    graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight); //填充白色背景
    graphics.drawImage(logo, (canvas.screenWidth - logo.getWidth()) / 2, (canvas.screenHeight - logo.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
  }
  //logoDark
  public void drawDarkLogo() {
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);  //画黑色背景
    graphics.drawImage(logoDark, (canvas.screenWidth - logoDark.getWidth()) / 2, (canvas.screenHeight - logoDark.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
  }
  //处理开机画面点击事件
  void handleKey(int keyCode) {
    System.out.println("keyCode==="+keyCode);
    // Both keys start the animation. keySoftLeft sets music level 2, and keySoftRight sets 0, which
    // makes playMusic only stop the player.
    if (keyCode == canvas.keySoftLeft) {
      // musicLevel is set before enterScreen because playMusic reads it there.
      canvas.musicLevel=2;
      enterScreen();

      loadGameImages();
      timer = 40;
      timer = 0;
      // loadGameImages has reset frameCounter, so the animation starts from its first phase.
      setMode(modeAnimation);
    } else if (keyCode == canvas.keySoftRight) {
      canvas.musicLevel = 0;
      enterScreen();
      loadGameImages();
      timer = 40;
      timer = 0;
      setMode(modeAnimation);
      System.out.println("22222");
    }
  }

//绘制Title界面
  void drawTitleMenu(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);  //画黑色背景

    //1.画第一张标题图
    graphics.drawImage(titleImages[0], canvas.screenWidth / 2, 35, Graphics.TOP | Graphics.HCENTER);

    //2.画第二张标题图
    graphics.drawImage(titleImages[1], 71, 95, Graphics.LEFT | Graphics.TOP);

    //3.画第三张标题图
    graphics.drawImage(titleImages[2], 185, 130, Graphics.LEFT | Graphics.TOP);

    //4.画zb
    graphics.drawImage(titleImages[3], 80, 130, Graphics.LEFT | Graphics.TOP);

    //5.画底部label
    drawBottomLabels(graphics);
  }

  public void loadTitleImages() {
    titleImages = new Image[4];
    for (int i = 0; i < 3; i++) {
      // Indices 0 to 2 load the names 5, 6 and 7.
      titleImages[i] = canvas.loadImage("/img/title/" + (i + 5));
    }
    titleImages[3] = canvas.loadImage("/img/title/zb");

    // loadLabels also creates the player, so init is what makes playMusic able to sound.
    loadLabels();
  }
  ///////////////////////////////// Game Imgae
  public void drawAnimation(Graphics g) {
      // frame counter for the animation
      frameCounter++;
      // draw background
      g.drawImage(background, centerX, centerY, g.HCENTER | g.VCENTER);
      // frameCounter is incremented before these tests, so phase one covers counts 1 to 19, the
      // cycling phase 20 to 39, the third layout 40 to 59, and teardown starts at 60.
      if (frameCounter < 20) {
        //Draw buttons
        g.drawImage(buttonsA[0], centerX - (buttonsA[0].getWidth()) - 2, centerY + 12, g.HCENTER | g.VCENTER);
        g.drawImage(buttonsA[1], centerX + 2, centerY + 12, g.HCENTER | g.VCENTER);
        g.drawImage(buttonsA[2], centerX + (buttonsA[2].getWidth()) + 6, centerY + 12, g.HCENTER | g.VCENTER);
      }
      else if (frameCounter < 40) {
        // Draw buttons
        g.drawImage(buttonsB[frameA], centerX - (buttonsB[0].getWidth()) - 2, centerY + 12, g.HCENTER | g.VCENTER);
        g.drawImage(buttonsB[frameB], centerX + 2, centerY + 12, g.HCENTER | g.VCENTER);
        g.drawImage(buttonsB[frameC], centerX + (buttonsB[0].getWidth()) + 6, centerY + 12, g.HCENTER | g.VCENTER);

        frameA = (frameA + 1) % 3;
        if (frameA == 0) frameA = 0;
        frameB = (frameB + 1) % 3;
        if (frameB == 0) frameB = 0;
        frameC = (frameC + 1) % 3;
        if (frameC == 0) frameC = 0;
      }
      else if (frameCounter < 60) {
        // Draw buttons
        g.drawImage(buttonsA[3], centerX - (buttonsA[3].getWidth()) - 20, centerY + 12, g.HCENTER | g.VCENTER);
        g.drawImage(buttonsA[0], centerX + 2, centerY + 12, g.HCENTER | g.VCENTER);
        g.drawImage(buttonsA[4], centerX + (buttonsA[4].getWidth()) + 24, centerY + 12, g.HCENTER | g.VCENTER);
      }
      else {
        // From frame 60 on, the music player is closed, the images are released and the menu state in nextState
        // makes checkNext leave the title screen.
        if (frameCounter >= 60) {
          // Closing releases the player, and setting it to null lets a later loadPlayer create a
          // new one.
          if (player != null) player.close();
          player = null;
          releaseImages();
          nextState = canvas.MENU_STATE;
        }
      }
  }

  //绘制底部label
  public void drawBottomLabels(Graphics g) {
    // Only the bottom 100 pixels can be drawn here. The anchor 20 is Graphics.TOP (16) plus
    // Graphics.LEFT (4).
    g.setClip(0, canvas.screenHeight - 100, canvas.screenWidth, 100);
    // Both labels are centred on centerX; label 1 sits 100 pixels above the bottom and label 0
    // sits 55 above it.
    g.drawImage(labels[0], centerX - (labels[0].getWidth()) / 2, canvas.screenHeight - 55, 20);
    g.drawImage(labels[1], centerX - (labels[1].getWidth()) / 2, canvas.screenHeight -100, 20);
  }
  //label
  public void loadLabels() {
    try {
      for (int i = 0; i < 2; i++) {
        labels[i] = loadImage("s"+i);
      }
      loadPlayer();
    } catch (Exception e) {

    }
  }


  //释放标题图像并播放音乐
  public void enterScreen() {
    // Safe only because handleKey switches to animation mode right after, so drawTitleMenu no
    // longer reads these arrays.
    titleImages = null;
    labels = null;

    playMusic(canvas.musicLevel);
  }

  public Image loadImage(String name) {
    try {
      // On failure it prints the name and returns null, so the arrays can hold null entries.
      return Image.createImage("/img/logo/" + name + ".png");
    } catch (Exception e) {
      System.out.println("load_Image:" + name + " don't exist!");
      return null;
    }
  }

  //装载游戏中图像
  public void loadGameImages() {

    try { // Load all the game images
      background = loadImage("bg");

      //Button
      buttonsA = new Image[5];
      for (int i = 0 ; i < buttonsA.length ; i++ ) {
        // buttonsA loads the names 0 to 4 and buttonsB the names 5 to 7.
        buttonsA[i] = loadImage(""+i);
      }
      buttonsB = new Image[3];
      for (int i = 0 ; i < buttonsB.length ; i++ ) {
        buttonsB[i] = loadImage(""+(i+5));
      }

    } catch (Exception e) {}
    // Outside the try, so the counter is reset even if loading throws.
    frameCounter = 0;
  }

  public void releaseImages() {
    background = null;
    buttonsA = null;
    buttonsB = null;
  }
  /////////////////////////////////Music

  public synchronized void playMusic(int volumeLevel) {
    // A level of 0 or less only stops. A positive level sets the volume to 25 times the level, so
    // level 2 gives 50.
    if (volumeLevel > 0) {
      try {
        stopMusic();
      } catch (Exception e) {
        e.printStackTrace();
      }
      try
      {
       if (player != null) {
        player.realize();
        player.prefetch();

          // 1.获取 VolumeControl
          VolumeControl vc = (VolumeControl)(player.getControl("VolumeControl"));
         // 2.设置音量0~127
          vc.setLevel(25*volumeLevel);
          // 3.播放.
            //一次
            player.setLoopCount(1);
          player.start();
        }
     }
      catch(MediaException me)
     {
     }
    } else {
      stopMusic();
    }
  }

  public void stopMusic() {
    try {
      if (player != null) {
        // Stopping leaves the player realized, so playMusic can restart it; only drawAnimation
        // closes it.
        player.stop();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadPlayer() {
    try {
      // Creates a player only when none exists, so repeated init calls reuse the current one.
      if (player == null) {
        player = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/g.mid"), "audio/midi");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
