/*
 * Fills the whole view with a vertical gradient that is 80% opaque black at the bottom edge and
 * fades to transparent at the vertical midpoint, so the upper half stays clear.
 */
package cat.game.liftapp.icons.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * A view that draws a vertical gradient
 * (from dark black at the bottom -> transparent at the middle).
 */
public class DimGradientView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LinearGradient gradient;

    public DimGradientView(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rebuilt on every size change because the end points depend on h; for h 1000 the fade
        // runs from y 1000 up to y 500, and CLAMP keeps everything above y 500 transparent.
        gradient = new LinearGradient(
                0, h,
                0, h / 2f,
                Color.argb(204, 0, 0, 0), // 80% opaque black
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP
        );
        paint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
