/*
 * Plays a short full-window startup scene over an activity, then fades away to show the counting
 * view underneath. show checks the activity state and the accessibility and animation settings,
 * adds the overlay and posts start. start runs the animator once the view is attached and focused.
 * On each animator tick the elapsed time becomes a StartupSequence.Frame, the counting view is
 * faded and slid into place, and the view is redrawn; onDraw then paints that frame. dismiss is
 * the single teardown path, reached on tap, on animation end, on timeout, on detach, on focus loss
 * after start, and on errors; it restores the counting view and removes the overlay.
 */
package com.draretra.frytally;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/** Full-window startup ceremony rendered with Techton's exact part sheet. */
final class StartupAnimation extends View {
  private static final int TEAL = 0xFF087C78;
  private static final int INK = 0xFF093E42;
  private static final int MUTED = 0xFF61827B;

  /**
   * Fades in and slides up as reveal rises; dismiss always puts it back to full opacity and no
   * offset.
   */
  private final View counting;
  /**
   * The body, arm and mic are crops of one part sheet; the eyes bitmap is built in the
   * constructor.
   */
  private final Bitmap body;
  private final Bitmap arm;
  private final Bitmap mic;
  private final Bitmap eyes;
  private final Bitmap logo;
  /**
   * Shared by all drawing helpers. color() resets the color, alpha and fill style on every use,
   * while stroke and text settings carry over, so shader and mask filter are cleared right after
   * each use.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final StartupSequence sequence = new StartupSequence();
  /**
   * Emits whole milliseconds from 0 to DURATION, which are fed to the sequence as elapsed time.
   */
  private final ValueAnimator animator = ValueAnimator.ofInt(0, StartupSequence.DURATION);
  /**
   * Starts at the zero-time pose, so a draw before the first tick still has a frame.
   */
  private StartupSequence.Frame frame = StartupSequence.at(0);
  /**
   * Once set it is never cleared; callbacks, ticks and draws all stop on it.
   */
  private boolean finished;
  /**
   * Posted by show and run again on each focus gain. The isStarted check makes repeat runs
   * harmless, and a detached view is dismissed instead of started.
   */
  private final Runnable start = () -> {
    if (finished) return;
    try {
      if (!isAttachedToWindow()) { dismiss(); return; }
      if (hasWindowFocus() && !animator.isStarted()) animator.start();
    } catch (RuntimeException | OutOfMemoryError ignored) { dismiss(); }
  };
  /**
   * A backstop posted on attach for DURATION plus one second (5500 ms). onDraw also posts it, so a
   * drawing failure dismisses after the draw pass has returned.
   */
  private final Runnable timeout = this::dismiss;
  private int insetTop, insetBottom, insetLeft, insetRight;

  private StartupAnimation(Activity activity, View counting) {
    super(activity);
    this.counting = counting;
    BitmapFactory.Options unscaled = new BitmapFactory.Options();
    // Keeps decoded bitmaps at their resource pixel size, so the fixed crop rectangles below read
    // the same region on every screen density.
    unscaled.inScaled = false;
    Bitmap sheet = BitmapFactory.decodeResource(getResources(),
        R.drawable.startup_techton_parts, unscaled);
    Bitmap blink = BitmapFactory.decodeResource(getResources(),
        R.drawable.startup_techton_blink, unscaled);
    if (sheet == null || blink == null) throw new IllegalStateException("Startup art unavailable");
    body = Bitmap.createBitmap(sheet, 290, 0, 550, 916);
    arm = Bitmap.createBitmap(sheet, 1080, 200, 420, 230);
    mic = Bitmap.createBitmap(sheet, 1235, 520, 210, 380);
    // Same size as the body crop, so both can be drawn into the same target rectangle.
    eyes = Bitmap.createBitmap(550, 916, Bitmap.Config.ARGB_8888);
    Canvas eyeCanvas = new Canvas(eyes);
    Paint eye = new Paint(Paint.ANTI_ALIAS_FLAG);
    eye.setColor(0xffffffff);
    eye.setMaskFilter(new BlurMaskFilter(2f, BlurMaskFilter.Blur.NORMAL));
    // Two rotated white ovals with softened edges form the mask that shapes the blink art.
    eyeOval(eyeCanvas, eye, 208f, 285f, 56f, 45f, 18f);
    eyeOval(eyeCanvas, eye, 345f, 329f, 45f, 42f, 20f);
    eye.setMaskFilter(null);
    eye.setFilterBitmap(true);
    // SRC_IN keeps the blink art only where the ovals were painted.
    eye.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    // Its left edge sits 290 px to the left, the same x offset used for the body crop.
    eyeCanvas.drawBitmap(blink, null, new RectF(-290, 0, 290 + 1137, 916), eye);
    // The source sheets are no longer read once the crops and the eye composite are made.
    sheet.recycle();
    blink.recycle();
    logo = BitmapFactory.decodeResource(getResources(), R.drawable.display_brand_logo, unscaled);
    if (logo == null) throw new IllegalStateException("Startup logo unavailable");
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    setFocusable(false);
    // Clickable so that a tap anywhere dismisses the overlay.
    setClickable(true);
    setOnClickListener(v -> dismiss());
    // The scene is laid out inside the system bars, while the background still fills the whole
    // view.
    setOnApplyWindowInsetsListener((v, insets) -> {
      insetTop = insets.getSystemWindowInsetTop();
      insetBottom = insets.getSystemWindowInsetBottom();
      insetLeft = insets.getSystemWindowInsetLeft();
      insetRight = insets.getSystemWindowInsetRight();
      invalidate();
      return insets;
    });
    animator.setDuration(StartupSequence.DURATION);
    animator.setInterpolator(new LinearInterpolator());
    // reveal 0 leaves the counting view invisible and 22 dp lower; reveal 1 leaves it opaque and
    // in place. Any failure ends the overlay.
    animator.addUpdateListener(value -> {
      try {
      if (finished) return;
      frame = sequence.advance((int) value.getAnimatedValue());
      counting.setAlpha(frame.reveal);
      counting.setTranslationY((1f - frame.reveal) * 22f
          * getResources().getDisplayMetrics().density);
      invalidate();
      } catch (RuntimeException | OutOfMemoryError ignored) { dismiss(); }
    });
    // dismiss removes this listener before it cancels the animator, so a cancel cannot call back
    // into dismiss.
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator done) {
        dismiss();
      }
    });
  }

  /** Returns the overlay when motion is enabled and remaining-lifecycle safe. */
  static StartupAnimation show(Activity activity, View counting) {
    StartupAnimation overlay = null;
    try {
      if (activity.isFinishing() || activity.isDestroyed()) return null;
      AccessibilityManager manager = (AccessibilityManager)
          activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
      if (manager != null && manager.isTouchExplorationEnabled()) return null;
      float scale = Settings.Global.getFloat(activity.getContentResolver(),
          Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
      if (scale == 0f || !ValueAnimator.areAnimatorsEnabled()) return null;
      overlay = new StartupAnimation(activity, counting);
      activity.addContentView(overlay, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      overlay.requestApplyInsets();
      // Posted so that start runs after the view is attached.
      overlay.post(overlay.start);
      return overlay;
    } catch (RuntimeException | OutOfMemoryError ignored) {
      if (overlay != null) overlay.dismiss();
      return null;
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    postDelayed(timeout, StartupSequence.DURATION + 1000L);
  }

  @Override protected void onDetachedFromWindow() {
    dismiss();
    super.onDetachedFromWindow();
  }

  /**
   * A focus loss before the animator starts leaves the overlay waiting; a loss after the start
   * ends it.
   */
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) start.run();
    else if (animator.isStarted()) dismiss();
  }

  boolean complete() { return finished; }

  /**
   * Safe to call more than once. finished is set first so pending callbacks and re-entrant calls
   * return early; the sequence is pinned to its end, callbacks and listeners go before the cancel,
   * and then the counting view is restored and the overlay detached.
   */
  void dismiss() {
    if (finished) return;
    finished = true;
    sequence.cancel();
    removeCallbacks(start);
    removeCallbacks(timeout);
    animator.removeAllUpdateListeners();
    animator.removeAllListeners();
    animator.cancel();
    counting.setAlpha(1f);
    counting.setTranslationY(0f);
    if (getParent() instanceof ViewGroup)
      ((ViewGroup) getParent()).removeView(this);
  }

  /**
   * save and restore keep the rotation about the oval's center from reaching later drawing.
   */
  private static void eyeOval(Canvas canvas, Paint paint, float cx, float cy,
      float rx, float ry, float angle) {
    canvas.save();
    canvas.rotate(angle, cx, cy);
    canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint);
    canvas.restore();
  }

  private void color(int c, float alpha) {
    paint.setColor(c);
    // Scales the color's own alpha: opaque white at 0.5 gives round(127.5) = 128.
    paint.setAlpha(Math.round(Color.alpha(c) * alpha));
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * White paint means only the alpha changes how the bitmap looks.
   */
  private void bitmap(Canvas canvas, Bitmap source, RectF target, float alpha) {
    color(0xffffffff, alpha);
    canvas.drawBitmap(source, null, target, paint);
  }

  /**
   * Centered on x; y is the text baseline.
   */
  private void text(Canvas canvas, String value, float x, float y,
      float size, int c, boolean bold) {
    color(c, 1f);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(size);
    paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    canvas.drawText(value, x, y, paint);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (finished) return;
    try {
      drawScene(canvas);
    } catch (RuntimeException | OutOfMemoryError ignored) {
      // Posted rather than called, so the view is not removed in the middle of a draw.
      post(timeout);
    }
  }

  private void drawScene(Canvas canvas) {
      // The area inside the insets; before layout it is zero or less and nothing is drawn.
      float w = getWidth() - insetLeft - insetRight;
      float h = getHeight() - insetTop - insetBottom;
      if (w <= 0 || h <= 0) return;
      // The whole scene goes into a layer whose alpha is 255 × (1 − reveal): 255 at reveal 0, 128
      // at 0.5 and 0 at 1, uncovering the counting view.
      int saved = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(),
          Math.round(255f * (1f - frame.reveal)));
      color(0xFFF7FCF8, 1f);
      canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
      canvas.translate(insetLeft, insetTop);
      // Grows to 1.045 at full reveal as the scene fades out.
      float exitScale = 1f + frame.reveal * 0.045f;
      canvas.scale(exitScale, exitScale, w / 2f, h / 2f);
      paint.setShader(new RadialGradient(w / 2f, h * 0.43f, Math.max(w, h) * 0.6f,
          0xFFE0F1E8, 0xFFF7FCF8, Shader.TileMode.CLAMP));
      canvas.drawRect(0, 0, w, h, paint);
      paint.setShader(null);

      // The design unit fits a 351 × 735 reference into the area; 702 × 1470 gives u = 2, and
      // taking the smaller ratio keeps the proportions.
      float u = Math.min(w / 351f, h / 735f);
      float heading = h * 0.15f;
      text(canvas, "EchoTally", w / 2f, heading + 36f * u, 36f * u, INK, true);
      text(canvas, "Make every count count.", w / 2f, heading + 59f * u, 11f * u, MUTED, false);

      canvas.save();
      float stage = h * 0.28f;
      float stageH = h * 0.45f;
      color(0x29598A79, 1f);
      paint.setMaskFilter(new BlurMaskFilter(6f * u, BlurMaskFilter.Blur.NORMAL));
      // The ground shadow widens by up to 8% at each tap hit.
      float shadowScale = 1f + frame.hit * 0.08f;
      float shadowHalf = 0.27f * w * shadowScale;
      canvas.drawOval(w / 2f - shadowHalf,
          stage + stageH * 0.88f, w / 2f + shadowHalf,
          stage + stageH * 0.96f, paint);
      paint.setMaskFilter(null);

      // Maps a 300 × 330 art box onto the stage. The final translate puts that box's center on the
      // stage center, and enter grows it from 0.97 to full size while lifting it 12u into place.
      float fit = Math.min(w / 300f, stageH / 330f);
      float entryScale = 0.97f + 0.03f * frame.enter;
      canvas.translate(w / 2f, stage + stageH / 2f + (1f - frame.enter) * 12f * u);
      canvas.scale(entryScale, entryScale);
      canvas.scale(fit, fit);
      canvas.translate(-150f, -165f);

      canvas.save();
      // Body, arm and eyes drop by up to 3 units on a hit, and the mic below by only 0.7.
      canvas.translate(0f, frame.hit * 3f);
      canvas.save();
      canvas.translate(153f, 170f);
      // The arm turns about (153, 170), from −48° at rest to −22° at arm = 1.
      canvas.rotate(-48f + 26f * frame.arm);
      canvas.scale(0.195f, 0.195f);
      bitmap(canvas, arm, new RectF(-30f, -80f, 390f, 150f), frame.enter);
      canvas.restore();
      bitmap(canvas, body, new RectF(30f, 20f, 195f, 294.8f), frame.enter);
      // Eyes are drawn over the body in the same rectangle only while a blink is under way.
      if (frame.blink > 0f)
        bitmap(canvas, eyes, new RectF(30f, 20f, 195f, 294.8f), frame.blink * frame.enter);
      canvas.restore();

      canvas.save();
      canvas.translate(0f, frame.hit * 0.7f);
      bitmap(canvas, mic, new RectF(196.3f, 162.5f, 257.2f, 272.7f), frame.enter);
      canvas.restore();

      if (frame.rippleVisible) {
        // The ring grows from radius 7 to 32 while its alpha falls from 0.8 to 0.
        color(0xFF28B89C, (1f - frame.ripple) * 0.8f);
        // Stroke settings come after color(), which resets the style to fill.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        canvas.drawCircle(225f, 168f, 7f + 25f * frame.ripple, paint);
      }
      color(0xFFDCAD45, frame.hit * 0.85f);
      paint.setStrokeWidth(2.2f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(235f, 150f, 239f, 142f, paint);
      color(0xFFDCAD45, frame.hit * 0.75f);
      canvas.drawLine(246f, 158f, 253f, 155f, paint);
      canvas.restore();

      // Dots for taps already made are teal; the pulsing dot grows up to 1.6 times its size.
      for (int i = 0; i < 3; i++) {
        color(i < frame.taps ? TEAL : 0xFFCEE1D6, 1f);
        float scale = 1f + (frame.pulseDot == i ? frame.dotPulse * 0.6f : 0f);
        canvas.drawCircle(w / 2f + (i - 1) * 17f * u, h * 0.77f + 3.5f * u,
            3.5f * u * scale, paint);
      }
      text(canvas, frame.taps == 3 ? "Ready when you are." : "A quick mic check.",
          w / 2f, h * 0.77f + 39f * u, 11f * u, 0xFF65867D, false);
      // With store branding the logo height is min(87u, 0.12h) with its bottom at 97%; otherwise
      // it is min(28u, the height of a 110u-wide logo) with its bottom at 95%. The width follows
      // from the aspect ratio.
      boolean storeBranding = getResources().getBoolean(R.bool.store_branding);
      float logoCap = Math.min(storeBranding ? (87f * u) : (28f * u),
          storeBranding ? (0.12f * h) : (110f * u * logo.getHeight() / logo.getWidth()));
      float logoW = logoCap * logo.getWidth() / logo.getHeight();
      float logoBottom = h * (storeBranding ? 0.97f : 0.95f);
      bitmap(canvas, logo, new RectF((w - logoW) / 2f, logoBottom - logoCap,
          (w + logoW) / 2f, logoBottom), 1f);

      // Undoes the translate and scale calls and composites the faded layer.
      canvas.restoreToCount(saved);
  }
}
