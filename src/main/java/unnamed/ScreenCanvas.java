/*
 * Runs the frame loop on its own thread and draws a stack of scene nodes in which index 0 of
 * screens is the top. Each frame updates global state, updates active nodes, passes input to the
 * top node, repaints, starts any pending music track, and sleeps to hold about frameDelay
 * milliseconds per frame. paint draws nodes from bottom to top, flushes DrawQueue and, while
 * fading, steps a half-size black overlay toward opaque or transparent. Music, volume, fade and
 * pause state are static and shared with other code; hideNotify and requestExit stop the loop
 * through BeginMidlet flags.
 */
package unnamed;

import basic.BeginMidlet;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ScreenCanvas extends FullCanvas implements Runnable {

  /**
   * Kept after the player is closed, so a later nonzero setVolume reloads the same track.
   */
  public static String musicPath = null;
  /**
   * Asks the frame thread to create and start a player for musicPath; it is acted on only while
   * volume is nonzero.
   */
  public static boolean musicPending = false;

  public static final int wideCharWidth;
  public static int canvasWidth;
  public static int canvasHeight;

  /**
   * Top screen at index 0, where pushScreen inserts.
   */
  private static Vector screens;

  private static int bufferWidth;
  private static int bufferHeight;

  public static boolean fadeIn;
  /**
   * One ARGB int per overlay pixel with black RGB; only the alpha byte is stepped each painted
   * frame.
   */
  private static int[] fadeBuffer;
  public static boolean fading;

  private static Player player;
  /**
   * Level passed to VolumeControl; 0 means music is off and blocks loading.
   */
  public static byte volume;
  /**
   * Holds the volume across hideNotify, since stopMusic resets volume to 0.
   */
  public static byte savedVolume;
  private static VolumeControl volumeControl;
  /**
   * Passed to setLoopCount; playMusic sets -1, which loops indefinitely.
   */
  public static byte loopCount;

  public static boolean hasPendingUrl = false;
  public static String pendingUrl = "";

  private static int spareCounter = 0;
  private static boolean spareFlag = false;
  public static boolean paused = false;

  public static final int fontHeight;
  public static final Font font = Font.getFont(
      Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL
  );

  private static int frameDelay = 80;
  private static long lastFrameTime;
  private static long sleepTime;
  private static Thread thread;
  private static ScreenCanvas instance;

  static {
    fontHeight = font.getHeight();
    wideCharWidth = font.stringWidth("\u5bbd");
  }

  public ScreenCanvas() {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    screens = new Vector<SceneNode>();
    instance = this;
  }

  public static ScreenCanvas getInstance() {
    return instance;
  }

  public final void startThread() {
    thread = new Thread(this);
    thread.start();
  }

  protected final void paint(Graphics graphics) {
    canvasWidth = graphics.getClipWidth();
    canvasHeight = graphics.getClipHeight();
    graphics.setFont(font);
    
    // While paused, only the top screen is drawn and the fade does not advance.
    if (paused) {
      SceneNode node = (SceneNode) screens.elementAt(0);
      if (node.visible) {
        node.paint(graphics);
      }
    } else {
      // Drawn from the bottom up, so the top screen at index 0 paints last, over the others.
      for (int i = screens.size() - 1; i >= 0; i--) {
        SceneNode node = (SceneNode) screens.elementAt(i);
        if (node.visible) {
          node.paint(graphics);
        }
      }
    }
    
    DrawQueue.flushDrawQueue(graphics);
    
    if (!paused && fading) {
      boolean changed = false;
      
      int[] data = fadeBuffer;
      boolean isIn = fadeIn;
      // Alpha moves by 17 per painted frame, so going from 0 to 255 takes 15 frames, and the
      // sixteenth frame finds nothing to change, which ends the fade.
      int step = 17;
      
      int halfW = bufferWidth / 2;
      int halfH = bufferHeight / 2;
      
      if (data != null) {
        for (int i = 0; i < data.length; i++) {
          int alpha = (data[i] & 0xFF000000) >>> 24;
          if (isIn) {
            if (alpha < 255) {
              changed = true;
              data[i] = Math.min(255, alpha + step) << 24 | (data[i] & 0x00FFFFFF);
            }
          } else if (alpha > 0) {
            changed = true;
            data[i] = Math.max(0, alpha - step) << 24 | (data[i] & 0x00FFFFFF);
          }
        }
        
        // The half-size fade buffer is tiled 2x2 over the screen.
        for (int i = 0; i < 2; i++) {
          graphics.drawRGB(data, 0, halfW, halfW * i, 0, halfW, halfH, true);
          graphics.drawRGB(data, 0, halfW, halfW * i, halfH, halfW, halfH, true);
        }
      }
      
      // fading clears only after a pass that changed no pixel, so a null buffer ends the fade on
      // the first frame.
      if (!changed) {
        fading = false;
      }
    }
  }

  /**
   * Sizes the overlay to the current canvas. An existing buffer of that size is kept as is, so
   * fadeIn takes effect only after releaseFadeBuffer.
   */
  public static void startFade() {
    bufferWidth = canvasWidth;
    bufferHeight = canvasHeight;
    
    if (fadeBuffer == null || fadeBuffer.length != (bufferWidth / 2) * (bufferHeight / 2)) {
      fadeBuffer = new int[(bufferWidth / 2) * (bufferHeight / 2)];
      for (int i = 0; i < fadeBuffer.length; i++) {
        if (fadeIn) {
          fadeBuffer[i] = 0;
        } else {
          fadeBuffer[i] = 0xFF000000;
        }
      }
    }
    
    fading = true;
  }

  /**
   * After this, startFade allocates a new buffer and fills it according to fadeIn.
   */
  public static void releaseFadeBuffer() {
    fadeBuffer = new int[0];
    fadeBuffer = null;
  }

  /**
   * Closes any current player at once but only queues the new track; run creates the player on the
   * frame thread when volume is nonzero. A null or empty path returns early and leaves the old
   * track playing.
   */
  public static void playMusic(String path, int loops) {
    if (path == null || path.equals("")) return;
    
    if (player != null) {
      try {
        // stop must come before deallocate.
        if (player.getState() == Player.STARTED) {
          player.stop();
        }
        if (player.getState() == Player.PREFETCHED) {
          player.deallocate();
        }
        player.close();
        player = null;
      } catch (MediaException err) {
        err.printStackTrace();
      }
    }
    
    musicPath = path;
    loopCount = -1;
    musicPending = true;
  }

  /**
   * When a player exists, this also zeroes volume, so a later load waits for setVolume; musicPath
   * is kept. Errors while closing are ignored, and the pending flag is cleared anyway.
   */
  public static void stopMusic(boolean fullStop) {
    try {
      if (player != null) {
        if (player.getState() == Player.STARTED) {
          player.stop();
        }
        if (player.getState() == Player.PREFETCHED) {
          player.deallocate();
        }
        player.close();
        player = null;
        volumeControl = null;
        volume = 0;
      }
    } catch (Exception err) {}
    
    musicPending = false;
  }

  public final void run() {
    // The inner loop runs frames until suspended is set; the outer loop ends only when exiting is
    // set, after which music, any pending URL and the app exit are handled.
    while (!BeginMidlet.exiting) {
      while (!BeginMidlet.suspended) {
        long startTime = System.currentTimeMillis();
        BeginMidlet.updateFrame();
        
        for (int i = screens.size() - 1; i >= 0; i--) {
          SceneNode node = (SceneNode) screens.elementAt(i);
          
          // A failing update is printed and skipped so the remaining nodes still run.
          if (node.active) {
            try {
              node.update();
            } catch (Exception err) {
              err.printStackTrace();
            }
          }
          
          // While paused only the pause screen gets input; otherwise only the top screen gets it,
          // and only when it has acceptsInput set.
          if (paused) {
            if (node.equals(BeginMidlet.pauseScreen)) {
              node.handleInput();
            }
          } else if (i == 0 && node.acceptsInput) {
            try {
              node.handleInput();
            } catch (Exception err) {
              err.printStackTrace();
            }
          }
        }
        
        repaint();
        serviceRepaints();
        lastFrameTime = System.currentTimeMillis() - startTime;
        
        // With volume 0, the request stays pending until setVolume supplies a level.
        if (musicPending && volume != 0) {
          try {
            InputStream stream = this.getClass().getResourceAsStream(musicPath);
            player = Manager.createPlayer(stream, "audio/midi");
            
            // Moving through the states in order lets start() begin without a delay.
            if (player.getState() == Player.UNREALIZED) {
              player.realize();
            }
            if (player.getState() == Player.REALIZED) {
              player.prefetch();
            }
            
            player.setLoopCount(loopCount);
            player.start();
          } catch (MediaException err) {
            err.printStackTrace();
          } catch (Exception err) {
            err.printStackTrace();
          }
          
          // A failed load leaves player null, and the track is dropped. A player that failed to
          // realize is closed here, since getControl throws on an unrealized player.
          if (player != null && player.getState() == Player.UNREALIZED) {
            player.close();
            player = null;
          }
          if (player != null) {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
          }
          // Cleared even when loading failed, so a bad path is not retried every frame.
          musicPending = false;
        }
        
        if (lastFrameTime < frameDelay) {
          try {
            // Example: a 50 ms frame sleeps 80 - 50 - 2 = 28 ms; negative values clamp to 0.
            sleepTime = frameDelay - lastFrameTime;
            sleepTime -= 2L;
            if (sleepTime < 0L) {
              sleepTime = 0L;
            }
            Thread.sleep(sleepTime);
          } catch (InterruptedException err) {
            err.printStackTrace();
          }
        } else if (lastFrameTime > frameDelay) {
          frameDelay = Math.min(frameDelay + 1, 80);
        }
      }
    }
    
    if (musicPending) {
      stopMusic(true);
    }
    
    if (hasPendingUrl) {
      try {
        BeginMidlet.instance.platformRequest(pendingUrl);
      } catch (ConnectionNotFoundException err) {
        err.printStackTrace();
      }
    }
    
    BeginMidlet.instance.exitApp();
  }

  /**
   * A nonzero level applies at once to a live player, or queues a reload of musicPath if there is
   * none; 0 stops and closes the player.
   */
  public static void setVolume(int vol) {
    if (vol != 0) {
      volume = (byte)vol;
      if (volumeControl != null) {
        volumeControl.setLevel(vol);
      } else {
        musicPending = true;
      }
    } else {
      stopMusic(true);
      volume = 0;
    }
  }

  /**
   * Negative device codes are matched by absolute value. Bit 0 is cleared on any press and set on
   * any release, and a matched key sets its bit in keyMask and latches it in pendingKeys.
   */
  public final void keyPressed(int keyCode) {
    int absCode = Math.abs(keyCode);
    KeyState.keyMask &= -2;
    
    // Index 0 is never matched, which leaves bit 0 free for the press and release flag.
    for (int i = KeyState.keyCodes.length - 1; i > 0; i--) {
      if (KeyState.keyCodes[i] == absCode) {
        KeyState.keyMask |= 1 << i;
        KeyState.pendingKeys |= 1 << i;
        return;
      }
    }
  }

  protected final void keyReleased(int keyCode) {
    int absCode = Math.abs(keyCode);
    KeyState.keyMask |= 1;
    
    for (int i = KeyState.keyCodes.length - 1; i > 0; i--) {
      if (KeyState.keyCodes[i] == absCode) {
        // pendingKeys keeps the bit; only the held bit in keyMask is cleared.
        KeyState.keyMask &= ~(1 << i);
        return;
      }
    }
  }

  public static void clearLastKey() {
    int lastIdx = KeyState.keyCodes.length - 1;
    if (lastIdx > 0) {
      KeyState.keyMask &= ~(1 << lastIdx);
    }
  }

  /**
   * Inactive nodes are still drawn and can still get input; only update is skipped.
   */
  public static void pauseAllScreens() {
    for (int i = screens.size() - 1; i >= 0; i--) {
      SceneNode node = (SceneNode) screens.elementAt(i);
      node.active = false;
    }
  }

  public static void resumeAllScreens() {
    for (int i = screens.size() - 1; i >= 0; i--) {
      SceneNode node = (SceneNode) screens.elementAt(i);
      node.active = true;
    }
  }

  public static void removeScreen(SceneNode node) {
    screens.removeElement(node);
  }

  /**
   * Pushing a node that is already present moves it to the top instead of adding it twice.
   */
  public static void pushScreen(SceneNode node) {
    if (screens.contains(node)) {
      screens.removeElement(node);
    }
    screens.insertElementAt(node, 0);
  }

  /**
   * Requires a nonempty stack, since elementAt(0) throws ArrayIndexOutOfBoundsException on an
   * empty Vector.
   */
  public static boolean isTopScreen(SceneNode node) {
    if (screens.elementAt(0).equals(node)) {
      return true;
    }
    return false;
  }

  public static void clearScreens() {
    screens.removeAllElements();
  }

  /**
   * suspended ends the inner frame loop and exiting ends the outer one, so run finishes its
   * current frame and then shuts down.
   */
  public static void requestExit() {
    BeginMidlet.suspended = true;
    BeginMidlet.exiting = true;
  }

  /**
   * Clearing suspended restarts the inner frame loop; paused stays as hideNotify left it.
   */
  public final void showNotify() {
    if (BeginMidlet.suspended) {
      if (isTopScreen(BeginMidlet.menuScreen) || isTopScreen(BeginMidlet.splashScreen)) {
      } else if (isTopScreen(BeginMidlet.loadingScreen)) {
      }
    }
    BeginMidlet.suspended = false;
    repaint();
  }

  /**
   * volume is saved before stopMusic zeroes it. Unless the splash or loading screen is on top, the
   * game is also paused, so paint shows only the top screen and only the pause screen gets input.
   */
  public final void hideNotify() {
    BeginMidlet.suspended = true;
    
    if (volume != 0) {
      savedVolume = volume;
      stopMusic(true);
    }
    
    if (!isTopScreen(BeginMidlet.splashScreen)) {
      if (!isTopScreen(BeginMidlet.loadingScreen)) {
        paused = true;
        BeginMidlet.onPause();
        ScriptRuntime.pause();
      }
    }
  }
}
