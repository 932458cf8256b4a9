/*
 * Supplies the header view showing the brand: with the store_branding resource set it is a custom
 * view drawing a fixed crop of a wordmark bitmap, otherwise an ImageView of the logo fitted to
 * center. The custom view decodes its bitmap once in the constructor, and each onDraw scales the
 * crop to the largest size that keeps its aspect ratio inside the view, centered both ways. Both
 * variants carry the brand name as their accessibility description.
 */
package com.draretra.frytally;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

/** Draws the cropped brand wordmark centered and scaled to fit the view. */
final class DisplayBrand extends View {
    private final Bitmap logo;
    /**
     * Crop in raw bitmap pixels, 2026 wide by 486 high.
     */
    private final Rect wordmark = new Rect(75, 112, 2101, 598);
    private final RectF destination = new RectF();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    private DisplayBrand(Context context) {
        super(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding without density scaling keeps the bitmap at its raw pixel size, so the crop
        // coordinates stay valid on every screen density.
        options.inScaled = false;
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.display_brand_wordmark, options);
        setContentDescription(context.getString(R.string.display_brand_name));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    static View header(Context context) {
        if (context.getResources().getBoolean(R.bool.store_branding)) return new DisplayBrand(context);
        ImageView image = new ImageView(context);
        image.setImageResource(R.drawable.display_brand_logo);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(context.getString(R.string.display_brand_name));
        return image;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A failed decode leaves logo null and the view blank.
        if (logo == null) return;
        // Height is the smaller of the view height and the height the full width implies; width is
        // then recomputed from it, e.g. a 1000×100 view gives height 100 and width 2026×100/486 ≈
        // 416.9, centered at x ≈ 291.5.
        float wordmarkWidth = getWidth(), wordmarkHeight = Math.min(getHeight(), wordmarkWidth
                * this.wordmark.height() / this.wordmark.width());
        float adjustedWordmarkWidth = this.wordmark.width() * wordmarkHeight / this.wordmark.height();
        destination.set((getWidth() - adjustedWordmarkWidth) / 2, (getHeight() - wordmarkHeight) / 2,
                (getWidth() + adjustedWordmarkWidth) / 2, (getHeight() + wordmarkHeight) / 2);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(logo, wordmark, destination, paint);
    }
}
