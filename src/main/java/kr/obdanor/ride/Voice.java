package kr.obdanor.ride;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/** The app's one Korean text-to-speech engine, and the vibrator, for prompts and the page. */
final class Voice {
  private static TextToSpeech tts;
  private static volatile boolean ready;

  /** Starts the engine once; it is ready when its initialisation succeeded. */
  static synchronized void init(Context ctx) {
    if (tts != null) return;
    tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
      if (status != TextToSpeech.SUCCESS) return;
      tts.setLanguage(Locale.KOREAN);
      ready = true;
    });
  }

  static boolean isReady() { return ready; }

  /** Queues the text; before the engine is ready it is dropped. */
  static void speak(Context ctx, String text) {
    init(ctx);
    if (ready) tts.speak(text, TextToSpeech.QUEUE_ADD, null, "ride");
  }

  /** Plays the pattern (delay, on, off, on…) once. */
  @SuppressWarnings("deprecation")
  static void vibrate(Context ctx, long[] pattern) {
    Vibrator v = Build.VERSION.SDK_INT >= 31
        ? ((VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
        : (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    if (v == null || !v.hasVibrator()) return;
    if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(pattern, -1));
    else v.vibrate(pattern, -1);
  }
}
