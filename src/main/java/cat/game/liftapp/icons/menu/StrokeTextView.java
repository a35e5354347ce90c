package cat.game.liftapp.icons.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Renders its single line of text into an offscreen bitmap, outline first and fill on top, with
 * the text size chosen to fit the view. TextView's own drawing is never used.
 */
public class StrokeTextView extends AppCompatTextView {

    // Valores base en DP para el borde
    private static final float MIN_STROKE_DP = 2f;      // Borde mínimo
    private static final float DEFAULT_STROKE_DP = 2.5f;   // Borde por defecto
    private static final float MAX_STROKE_DP = 4f;      // Borde máximo

    private static final float MIN_PADDING_DP = 2f;      // Padding mínimo
    private static final float MAX_PADDING_DP = 12.5f;   // Padding máximo
    private static final float PADDING_RATIO  = 0.05f;   // Padding como ratio del tamaño

    private static final float MIN_TEXT_SP  = 8f;
    private static final float MAX_TEXT_SP  = 42f;

    private static final float SHADOW_RATIO = 0.10f;  // 10% del alto para sombra inferior

    // Valores en px, recalculados cuando la vista conoce su tamaño
    private float strokeWidthPx;
    private float paddingPx;
    private Bitmap textBitmap;
    private Canvas bitmapCanvas;
    
    public StrokeTextView(Context context) {
        super(context);
        init();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Configura la vista inicial.
     * - Activa el dibujo propio (onDraw).
     * - Quita el padding de fuente.
     * - Desactiva el modo oscuro forzado (solo desde Android 10).
     */
    private void init() {
        setWillNotDraw(false); // Necesario para que onDraw se llame y podamos dibujar nosotros.

        setIncludeFontPadding(false);

        // Desactivar forceDarkAllowed desde Android 10 (API 29)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
    }

    // Color del borde = #0036A3
    private int getStrokeColor() {
        return Color.parseColor("#0036A3");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Calculamos los valores ahora que conocemos w y h
        calculateSizes();

        rebuildBitmap();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);

        // setText puede llamarse incluso antes de onSizeChanged, en ese caso no necesitamos rebuildBitmap, porque onSizeChanged se llamará después y ya se encargará.
        if (getWidth() > 0 && getHeight() > 0) {
            // También queremos recalcular aquí por si la vista ya conoce su tamaño
            calculateSizes();
            rebuildBitmap();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // En lugar de llamar a super.onDraw(canvas), dibujamos nuestro bitmap manualmente:
        if (textBitmap != null) {
            // super.onDraw is never called, so only the bitmap appears. TextView gravity, padding,
            // ellipsizing and shadow attributes have no visible effect. Before the first size
            // change the view draws nothing.
            canvas.drawBitmap(textBitmap, 0, 0, null);
        }
    }

    /**
     * Calcula el tamaño del borde y el padding según el tamaño de la vista.
     * Se recalcula en onSizeChanged y en setText cuando la vista ya tiene tamaño.
     */
    private void calculateSizes() {
        // Obtenemos el tamaño en DP de referencia
        float widthDp = getWidth() / getResources().getDisplayMetrics().density;
        float heightDp = getHeight() / getResources().getDisplayMetrics().density;
        float minDimensionDp = Math.min(widthDp, heightDp);

        // 1) Calculamos el strokeWidth ajustando según el tamaño real de la vista.
        float strokeDp;
        // The step depends on the smaller side in dp: below 48 gives 2dp, above 96 gives 4dp, and
        // 48 to 96 inclusive gives 2.5dp. Example: a 100x60dp view uses 2.5dp.
        if (minDimensionDp < 48f) {               // Si la dimensión mínima es menor a 48dp
            strokeDp = MIN_STROKE_DP;
        } else if (minDimensionDp > 96f) {        // Si la dimensión mínima es mayor a 96dp
            strokeDp = MAX_STROKE_DP;
        } else {
            strokeDp = DEFAULT_STROKE_DP;
        }
        strokeWidthPx = dp(strokeDp);

        // 2) Calculamos el padding proporcional a la dimensión mínima de la vista.
        paddingPx = Math.min(getWidth(), getHeight()) * PADDING_RATIO;
        // Limitar el padding con min y max
        float minPaddingPx = dp(MIN_PADDING_DP);
        float maxPaddingPx = dp(MAX_PADDING_DP);
        if (paddingPx < minPaddingPx)  paddingPx = minPaddingPx;
        if (paddingPx > maxPaddingPx)  paddingPx = maxPaddingPx;
    }

    /**
     * Recrea el Bitmap (textBitmap) del tamaño de la vista y dibuja en él el texto con borde.
     */
    private void rebuildBitmap() {
        // The previous bitmap is recycled before a new one is allocated. Each text or size change
        // allocates a full ARGB_8888 bitmap at 4 bytes per pixel, for example 400x100 uses 160,000
        // bytes.
        if (getWidth() <= 0 || getHeight() <= 0) return;

        if (textBitmap != null && !textBitmap.isRecycled()) {
            textBitmap.recycle();
        }
        textBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(textBitmap);

        drawTextToBitmap();

        invalidate();
    }

    /**
     * Lógica principal para dibujar el texto con borde, tamaño automático y reservar padding,
     * sin usar lineWidth ni maxLines (una sola línea).
     */
    private void drawTextToBitmap() {
        if (bitmapCanvas == null) return;

        // 1) Limpiamos el bitmap
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // 2) Creamos un Paint con las propiedades del original
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Only typeface, fake bold and letter spacing are copied. The TextView's text size is
        // ignored, because the size comes from fitting.
        paint.setTypeface(getTypeface());
        paint.setFakeBoldText(getPaint().isFakeBoldText());
        paint.setLetterSpacing(getPaint().getLetterSpacing());
        paint.setTextAlign(Paint.Align.CENTER);

        // 3) Tomamos el texto COMPLETO
        String text = getText().toString();
        // The bitmap was already cleared above, so empty text leaves the view fully transparent.
        if (text.isEmpty()) return;   // Si no hay texto, no dibujamos nada.

        // 4) Definimos el ancho disponible, reservando padding y borde a izquierda/derecha.
        float availableWidth = getWidth() - (paddingPx * 2) - (strokeWidthPx * 2);

        // This reserve only shrinks the height budget. The text is still centred on the full view
        // height.
        float reserveShadowPx = getHeight() * SHADOW_RATIO; // Reservamos un 10% de la altura para sombra inferior.

        float availableHeight = getHeight()
                - (paddingPx * 2)   // padding arriba/abajo
                - (strokeWidthPx * 2) // espacio que ocupa el borde.
                - reserveShadowPx; // extra por la sombra inferior.

        // 5) Calculamos el máximo textSize que entra en esa área
        float textSizePx = calculateTextSizePx(text, paint, availableWidth, availableHeight);
        paint.setTextSize(textSizePx);

        // 6) Centramos el texto en la vista.
        float x = getWidth() / 2f;  // centro horizontal
        float y = getHeight() / 2f; // centro vertical

        // 7) Ajustamos Y según la altura del texto para centrarlo
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent; // alto total del texto
        float textWidth = paint.measureText(text);
        float nudgePx = -(getHeight() * 0.05f); // sube el texto un 5% de la altura de la vista.
        // Subtracting (ascent + descent) / 2 puts the middle of the glyph box on y, then the nudge
        // lifts it. Example: height 100px, ascent -30, descent 8 gives 50 + 11 - 5 = 56.
        float baselineY = y - ((fm.ascent + fm.descent) / 2f) + nudgePx;

        // 8) Recalculamos si aún no cabe a nivel de borde (por seguridad)
        // Incluir el strokeWidth en la validación
        if (textWidth + (strokeWidthPx * 2) > availableWidth ||
                textHeight + (strokeWidthPx * 2) > availableHeight) {
            // Si no cabe, reducimos todavía más el tamaño
            textSizePx *= 0.9f;
            paint.setTextSize(textSizePx);
            // The baseline is centred again with the smaller size's metrics.
            fm = paint.getFontMetrics();
            baselineY = y - ((fm.ascent + fm.descent) / 2f) + nudgePx;
        }

        // 9) Dibujamos el borde
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidthPx);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(getStrokeColor());
        bitmapCanvas.drawText(text, x, baselineY, paint);

        // 10) Dibujamos el relleno
        paint.setStyle(Paint.Style.FILL);
        // The fill follows the TextView's current text colour, while the outline colour is fixed.
        paint.setColor(getCurrentTextColor());
        bitmapCanvas.drawText(text, x, baselineY, paint);
    }

    /**
     * Calcula el tamaño máximo de texto que cabe en un rectángulo dado
     * (availableWidth x availableHeight) SIN hacer un wrap real,
     * verificando que la línea quepa dentro del ancho y de la altura.
     */
    private float calculateTextSizePx(String text, TextPaint paint, float availableWidth, float availableHeight) {
        float minSizePx = sp(MIN_TEXT_SP);
        float maxSizePx = sp(MAX_TEXT_SP);

        // BÚSQUEDA BINARIA
        while (maxSizePx - minSizePx > 0.5f) {
            float midSizePx = (minSizePx + maxSizePx) / 2;
            paint.setTextSize(midSizePx);

            // Calculamos la altura total de la única línea
            Paint.FontMetrics fm = paint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            // El ancho de la línea
            float totalWidth = paint.measureText(text);

            // Verificamos si cabe, considerando el borde
            if (totalWidth + (strokeWidthPx * 2) <= availableWidth && textHeight + (strokeWidthPx * 2) <= availableHeight) {
                // Entra
                minSizePx = midSizePx;
            } else {
                // No entra, reducimos
                maxSizePx = midSizePx;
            }
        }
        return minSizePx;
    }

    // Conversión de SP a px
    private float sp(float sp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                getResources().getDisplayMetrics()
        );
    }

    // Conversión de DP a px
    private float dp(float dpValue) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                getResources().getDisplayMetrics()
        );
    }
}
