package cat.game.liftapp.icons.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

/**
 * Clase de ayuda para detectar la visibilidad de la barra de estado y la barra de navegación
 * de forma compatible con todas las versiones de Android.
 */
public class SystemUiHelper {

    private final Context context;
    private final WindowManager windowManager;

    public SystemUiHelper(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
    }

    /**
     * Comprueba si la barra de navegación del sistema está visible
     * @return true si la barra de navegación está visible
     */
    public boolean isNavigationBarVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30 - Android 11
            return isNavigationBarVisibleApi30();
        } else {
            return isNavigationBarVisibleLegacy();
        }
    }

    /**
     * Comprueba si la barra de estado está visible
     * @return true si la barra de estado está visible
     */
    public boolean isStatusBarVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30 - Android 11
            return isStatusBarVisibleApi30();
        } else {
            return isStatusBarVisibleLegacy();
        }
    }

    /**
     * Detección para API 30+ (Android 11+)
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private boolean isNavigationBarVisibleApi30() {
        try {
            WindowInsets insets = windowManager.getCurrentWindowMetrics().getWindowInsets();

            // Comprobación primaria usando el nuevo API
            boolean isNavBarVisible = insets.isVisible(WindowInsets.Type.navigationBars());
            boolean isSystemBarVisible = insets.isVisible(WindowInsets.Type.systemBars());

            // isVisible(systemBars()) is true only when every system bar is shown, the navigation
            // bar among them.
            if (isNavBarVisible || isSystemBarVisible) {
                return true;
            }

            // Segunda comprobación por insets visibles
            Insets systemBarInsets = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets navBarInsets = insets.getInsets(WindowInsets.Type.navigationBars());

            // These insets are the space the shown bars take, so a hidden navigation bar reports
            // false.
            return navBarInsets.bottom > 0 || navBarInsets.left > 0 || navBarInsets.right > 0 ||
                    systemBarInsets.bottom > 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback si hay error en el API nuevo
            return isNavigationBarVisibleLegacy();
        }
    }

    /**
     * Detección para API anteriores a 30 (Android 10-), también usada como fallback
     */
    private boolean isNavigationBarVisibleLegacy() {
        try {
            Resources resources = context.getResources();

            // Comprobar si la barra de navegación está definida en el sistema
            int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            // If the resource does not exist (id 0), the check falls through to the size
            // comparison instead of assuming there is no bar.
            if (id > 0) {
                boolean hasNavBar = resources.getBoolean(id);
                // Si el sistema no muestra barra de navegación, no está visible
                if (!hasNavBar) return false;
            }

            // Información de métricas del display
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            int totalHeight = displayMetrics.heightPixels;
            int totalWidth = displayMetrics.widthPixels;

            // Obtenemos las dimensiones reales
            Display d = windowManager.getDefaultDisplay();
            Rect realDisplayRect = new Rect();
            Point size = new Point();
            d.getRealSize(size);
            realDisplayRect.right = size.x;
            realDisplayRect.bottom = size.y;

            // Obtenemos las dimensiones utilizables
            Rect displayRect = new Rect();
            d.getRectSize(displayRect);

            // Si el área real excede el área utilizable, la barra está visible
            return realDisplayRect.bottom > displayRect.bottom ||
                    realDisplayRect.right > displayRect.right ||
                    realDisplayRect.left < displayRect.left ||
                    realDisplayRect.top < displayRect.top;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the legacy navigation check reports not visible, while the legacy status
            // check reports visible.
            return false;
        }
    }

    /**
     * Detección de visibilidad de barra de estado para API 30+
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private boolean isStatusBarVisibleApi30() {
        try {
            WindowInsets insets = windowManager.getCurrentWindowMetrics().getWindowInsets();
            if (insets.isVisible(WindowInsets.Type.statusBars())) {
                return true;
            }
            Insets statusInsets = insets.getInsets(WindowInsets.Type.statusBars());
            // Only a shown status bar takes space, so a hidden one reports false.
            return statusInsets.top > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return isStatusBarVisibleLegacy();
        }
    }

    /**
     * Detección de visibilidad de barra de estado para API anteriores a 30
     */
    private boolean isStatusBarVisibleLegacy() {
        try {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int height = resources.getDimensionPixelSize(resourceId);
                // This only shows that the platform defines a non-zero height. It does not reflect
                // whether the bar is currently hidden.
                return height > 0;
            }
            return true; // Asumir visible por defecto si no podemos determinar
        } catch (Exception e) {
            e.printStackTrace();
            return true; // Por defecto la barra está visible
        }
    }

    /**
     * Obtiene información sobre la visibilidad de componentes de la UI
     * @return Un objeto Rect con top=1 si hay barra de estado, bottom=1 si hay barra de navegación
     */
    public Rect getSystemUiVisibility() {
        Rect result = new Rect();
        // The Rect is used as two flags: top and bottom are each 0 or 1, and left and right stay
        // 0.
        result.top = isStatusBarVisible() ? 1 : 0;
        result.bottom = isNavigationBarVisible() ? 1 : 0;
        return result;
    }

    /**
     * Obtiene la altura de la barra de navegación
     * @return Altura en píxeles
     */
    public int getNavigationBarHeight() {
        if (!isNavigationBarVisible()) return 0;

        try {
            Resources resources = context.getResources();
            // The generic name is tried first, then landscape, then portrait. The first resource
            // found wins, whatever the current orientation.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }

            // Alternativa
            resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }

            resourceId = resources.getIdentifier("navigation_bar_height_portrait", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Obtiene la altura de la barra de estado
     * @return Altura en píxeles
     */
    public int getStatusBarHeight() {
        if (!isStatusBarVisible()) return 0;

        try {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
