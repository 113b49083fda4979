/*
 * A text view that draws its text in a font loaded from the app's assets, with a black drop shadow
 * offset down and right. onMeasure and onDraw both rewrite the same shared Paint. onMeasure sets a
 * blurred stroke in the outline colour. onDraw sets a plain fill in the text colour and the shadow
 * before drawing. Whichever of the two ran last decides the paint state.
 */
package app.scene;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenletor.baseopengl2.MainActivity;

public final class OutlineTextView extends TextView
{
    public final float    shadowRadius = 30F;
    public final float    shadowDx     = 15F;
    public final float    shadowDy     = 15F;
    public final int      shadowColor  = Color.BLACK;
    /**
     * Stroke width in pixels that onMeasure applies. It defaults to 5.
     */
    public int            outlineSize;
    public int            outlineColor;
    /**
     * The fill colour is kept apart from the view's current colour because onMeasure replaces that
     * colour with outlineColor. onDraw restores it from here.
     */
    public int            textColor;

    public OutlineTextView(MainActivity activity)
    {
        super(activity, null);
        setAttributes(null);
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font.data"), Typeface.NORMAL);
    }

    private void setAttributes(AttributeSet attrs)
    {
        outlineSize = 5;
        outlineColor = Color.BLACK;
        // Captures the colour before any outline swap has happened.
        textColor = getCurrentTextColor();
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        Paint paint = getPaint();

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0F);
        super.setTextColor(textColor);
        setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        paint.setMaskFilter(null);
        super.onDraw(canvas);

    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineSize);
        // This calls super directly so that textColor keeps the fill colour. The override would
        // overwrite it with outlineColor.
        super.setTextColor(outlineColor);
        setShadowLayer(0, 0, 0, 0);
        // The blur scales with the text: a text size of 60 gives a radius of 2.
        float radius = getTextSize()/30F;
        paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOutlineColor(int color)
    {
        outlineColor = color;
    }

    public void setOutlineSize(int size)
    {
        outlineSize = size;
    }

    @Override
    public void setTextColor(int color)
    {
        // Keeps the field in step so that onDraw does not revert to an older colour.
        super.setTextColor(color);
        textColor = color;
    }

}
