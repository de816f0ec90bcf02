/*
 * Wraps a FontCallback so that on either outcome the shared TypefaceHolder is updated and marked
 * dirty before the wrapped callback is told.
 */
package unnamed;

import android.graphics.Typeface;
import android.text.TextPaint;

public class FontCallbackWrapper extends FontCallback {
    public final TypefaceHolder holder;
    public final TextPaint paint;
    public final FontCallback callback;

    public FontCallbackWrapper(TypefaceHolder holder, TextPaint paint, FontCallback callback) {
        this.holder = holder;
        this.paint = paint;
        this.callback = callback;
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        holder.reset();
        holder.dirty = true;
        callback.onFontRetrievalFailed(reason);
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        // The holder keeps a copy restyled with holder.style, while apply and the wrapped callback
        // get the typeface as retrieved.
        holder.typeface = Typeface.create(typeface, holder.style);
        holder.apply(paint, typeface);
        holder.dirty = true;
        callback.onFontRetrieved(typeface);
    }
}
