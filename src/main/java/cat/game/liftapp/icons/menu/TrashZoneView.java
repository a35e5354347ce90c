package cat.game.liftapp.icons.menu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws a dashed rounded frame inset by padding, white or red while hovered, with the trash icon
 * centred inside.
 */
public class TrashZoneView extends View {

    private final Paint stripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean hover = false;
    private final float cornerRadius = 10f; // Radio constante para las esquinas
    private final float borderWidth = 18f; // grosor del borde
    private final int padding = 20;

    // Icono de la papelera
    private Bitmap trashIcon;

    // Servicio padre
    private FloatingService _floatingService;

    public TrashZoneView(FloatingService floatingService) {
        super(floatingService);

        // 0) Guardar referencia al servicio padre
        _floatingService = floatingService;
        init();
    }

    private void init() {

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        // The dash lengths, corner radius, border width and padding are raw pixels and are not
        // scaled by density. Each dash is 75px drawn and 45px skipped.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{75f, 45f}, 0));
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setColor(Color.WHITE);

        // Carga el drawable "icon_trash" a Bitmap
        trashIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_trash);
    }

    public void setHover(boolean h) {
        hover = h;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        rect.set(padding, padding, w - padding, h - padding);

        // 1) Dibuja el borde
        drawBorder(canvas);

        // 2) Dibuja el icono centrado
        drawTrashIcon(canvas);
    }

    private void drawBorder(Canvas canvas) {
        // Dibuja el rectángulo con las esquinas redondeadas y el borde discontinuo
        borderPaint.setColor(hover ? Color.RED : Color.WHITE);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
    }

    private void drawTrashIcon(Canvas canvas) {
        // Usar 1/3 de la altura del rectángulo para el icono
        int iconHeight = (int)(rect.height() / 3);
        // This keeps the icon's aspect ratio, and integer division truncates. Example: a 96x128
        // icon in a 600px-high rect gives iconHeight 200 and width 150.
        int iconWidth = (trashIcon.getWidth() * iconHeight) / trashIcon.getHeight();
        Bitmap scaledIcon = Bitmap.createScaledBitmap(trashIcon, iconWidth, iconHeight, true);

        // The icon is centred horizontally on the view and vertically on the rect. These match
        // because the padding is equal on all sides.
        float cx = getWidth() / 2f - scaledIcon.getWidth() / 2f;
        float cy = rect.top + rect.height() / 2f - scaledIcon.getHeight() / 2f;
        canvas.drawBitmap(scaledIcon, cx, cy, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Pedir que la vista mida un 1/3 de la pantalla
        int screenHeight = _floatingService.getScreenHeight();
        int desiredHeight = screenHeight / 3;
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                desiredHeight
        );
    }
}
