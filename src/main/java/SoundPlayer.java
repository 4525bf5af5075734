/*
 * Plays short tone sequences through the Nokia Sound API. Twelve built-in tone arrays are turned
 * into Sound objects one per call of loadNextSound, so loading can be spread across frames until
 * it reports that all are done. playSound maps a sound type to a slot, stops whatever slot is
 * playing and starts the new one. currentSlot is shared by every method to track what is playing.
 * mute stops that sound and blocks later playback until unmute.
 */
import com.nokia.mid.sound.Sound;

public class SoundPlayer implements Runnable {

  public static volatile Thread soundThread = null;
  public static volatile boolean paused = false;
  public static volatile boolean suspended = false;
  public static volatile boolean enabled = true;

  private static volatile boolean loading = false;

  /**
   * Only the length of this list is used. It sets how many slots exist and when loading is
   * finished.
   */
  private final static String[] soundFiles = {
    "/Alien_Hominid_Menu_OTA.ota",
    "/Fire_Cannon.ota",
    "/PDA_Die.ota",
    "/PDA_Jump.ota",
    "/Fire_Projectile.ota",
    "/Hit_Obstacle.ota",
    "/Explode.ota",
    "/Drop_Kid.ota",
    "/Stack_Bad.ota",
    "/Hit_Chicken.ota",
    "/MM_Fail.ota",
    "/MM_Theme.ota"
  };

  // maps a sound type to its slot
  private final static byte[] soundMap = {
    0,
    1,
    2,
    3,
    4,
    5,
    6,
    7,
    8,
    9,
    10,
    11
  };

  public static final byte[] tuneData1 = {
    2, 74, 58, 64, 4, 0, 93, 24, 85, -92, 32, 114, 4, 32, 85, -92, 32,
    114, 4, 32, 85, -92, 32, 85, -92, 32, -94, 48, 33, 4, -107, 98,
    -119, -79, 39, 26, 66, 4, -38, 66, 7, 26, 66, 5, 90, 66, 7, 32, 66, 5,
    90, 66, 5, 90, 66, 10, 35, 2, 16, 73, 86, 40, -101, 18, 113, -92, 32,
    77, -96, 0
  };

  public static final byte[] tuneData2 = {
    2, 74, 58, 64, 4, 0, 29, 28, 74, -124, 104, -125, -108, 55, 67, 84,
    51, 67, 20, 47, 66, -44, 43, 66, -108, 39, 64, 0
  };

  public static final byte[] tuneData3 = {
    2, 74, 58, 64, 4, 0, 13, 28, 106, -124, -24, -125, 84, 39, 0, 0
  };

  public static final byte[] tuneData4 = {
    2, 74, 58, 64, 4, 0, 13, 28, -125, 84, 73, 58, 26, -96, 0
  };

  public static final byte[] tuneData5 = {
    2, 74, 58, 64, 4, 0, 13, 28, -125, 84, 51, 67, 20, 47, 64, 0
  };

  public static final byte[] tuneData6 = {
    2, 74, 58, 64, 4, 0, 15, 28, 78, 4, 104, -125, -108, 53, 67, 20, 0
  };

  public static final byte[] tuneData7 = {
    2, 74, 58, 64, 4, 0, 29, 28, 106, -122, 104, 98, -123, -24, 90, -123,
    104, 82, -124, -24, 74, -124, 104, -125, -108, 55, 64, 0
  };

  public static final byte[] tuneData8 = {
    2, 74, 58, 64, 4, 0, 11, 28, -125, 84, 73, 58, 0, 0
  };

  public static final byte[] tuneData9 = {
    2, 74, 58, 64, 4, 0, 17, 28, 78, -124, -88, 70, -120, 57, 67, 84, 39,
    64, 0
  };

  public static final byte[] tuneData10 = {
    2, 74, 58, 64, 4, 0, 15, 28, -125, 20, 55, 68, -110, -95, -118, 0, 0
  };

  public static final byte[] tuneData11 = {
    2, 74, 58, 64, 4, 0, 13, 28, -125, 16, 47, 2, -80, 37, 0, 0
  };

  public static final byte[] tuneData12 = {
    2, 74, 58, 64, 4, 0, 61, 28, -126, -80, 33, 3, 16, 33, 3, 48, 33, 3, 16, 49, 2, -80, 33, 3, 16, 33, 3, 48, 32, -62, 16, 43, 2, 16, 49, 2, 16, 51, 2, 16, 49, 3, 16, 43, 2, 16, 49, 2, 16, 51, 0, 0
  };

  /**
   * Each entry lines up with the slot of the same index, and each is passed to Sound as
   * tone-format data.
   */
  private final static byte[][] tuneTable = {

    tuneData1,
    tuneData2,
    tuneData3,
    tuneData4,
    tuneData5,
    tuneData6,
    tuneData7,
    tuneData8,
    tuneData9,
    tuneData10,
    tuneData11,
    tuneData12

  };

  private static boolean muted = false;

  private static int currentSlot = -1;

  private static Sound[] sounds = null;

  /**
   * The index of the next slot to build, which is also the number of slots already handled.
   */
  private static int loadedCount = 0;

  private boolean isEnabled(int soundType) {
    return GameUtil.soundEnabled;
  }

  public void run() {
    // no-op
  }

  public synchronized void start() {
  }

  public synchronized void stop() {
  }

  SoundPlayer(GameUtil canvas) {
  }

  public synchronized void pause() {
  }

  public synchronized void mute() {
    muted = true;
    this.stopCurrentSound();
  }

  public synchronized void unmute() {
    muted = false;
  }

  public volatile static Exception lastError = null;

  public synchronized boolean loadNextSound() {

    if (loadedCount == soundFiles.length) return true;

    System.gc();

    if (sounds == null) {
      sounds = new Sound[soundFiles.length];
    }

    // A failed or skipped build leaves the slot null, and that slot is still counted as handled.
    // playSound then ignores it.
    if (tuneTable[loadedCount] != null) {

      try {
        sounds[loadedCount] = new Sound(tuneTable[loadedCount], Sound.FORMAT_TONE);
      }
      catch (final Exception e1) {
      }

    }

    loadedCount++;

    return (loadedCount == soundFiles.length);
  }

  public synchronized void playSound(final byte soundType, final int vol, final int repeatCount) {

    if (!isEnabled(soundType)) return;

    byte selectedSound = soundMap[soundType];

    if (selectedSound == -1) return;

    // The null checks cover calls made before loading starts and slots whose build failed.
    if (!muted) {

      if (sounds != null && sounds[selectedSound] != null) {

        try {
          // Stopping the old slot first makes sure only one tone plays at a time.
          if (currentSlot != -1 && sounds[currentSlot].getState() == Sound.SOUND_PLAYING) {
            sounds[currentSlot].stop();
            currentSlot = soundType;
            sounds[currentSlot].play(repeatCount);
          }
          else {
            currentSlot = soundType;
            sounds[currentSlot].play(repeatCount);
          }
        }
        catch (final Exception e) {
          // Forgets the slot after a failure, so later calls do not try to stop a Sound in an
          // unknown state.
          currentSlot = -1;
        }
      }
    }
  }

  public synchronized void resumeSound(final byte soundType, final int vol, final int repeatCount) {
  }

  public synchronized void stopCurrentSound() {
    if (this.isPlaying()) {
      try {
        sounds[currentSlot].stop();
      }
      catch (final Exception e) {
      }
    }

    currentSlot = -1;
  }

  public synchronized boolean isPlaying() {
    if (currentSlot != -1 && sounds[currentSlot].getState() == Sound.SOUND_PLAYING) {
      return true;
    }
    else return false;
  }
}
