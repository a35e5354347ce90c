package cat.game.liftapp.icons.menu;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Controlador que gestiona la visibilidad y comportamiento de la zona de eliminación.
 * Administra las vistas de zona de soltar para modos horizontal y vertical.
 */
public class TrashZoneController {

    public interface Callback {
        void onEntered();
        void onExited();
        void onDropped();
    }

    // Servicio padre que contiene esta zona
    private final FloatingService service;

    // Administrador de ventanas del sistema
    private final WindowManager windowManager;

    // Callback para notificar eventos a la clase padre
    private final Callback callback;

    // Estado de inicialización
    private boolean isInitialized = false;

    // Estado de visibilidad
    private boolean visible = false;

    // Estado de hover sobre la zona
    private boolean isHover = false;

    // Tracking de orientación actual
    private int currentOrientation;

    // Referencias a las vistas
    private TrashZoneView viewPortrait, viewLandscape;
    private View dimViewPortrait, dimViewLandscape;

    // Parámetros de layout para cada vista
    private WindowManager.LayoutParams paramsPortrait, paramsLandscape;
    private WindowManager.LayoutParams dimParamsPortrait, dimParamsLandscape;

    /**
     * Both orientation layers are created and added once, and rotation only toggles their
     * visibility. If overlay permission is missing or addView throws, isInitialized stays false
     * and the view fields are null. Every method that touches the views must check isInitialized
     * first.
     */
    public TrashZoneController(FloatingService service, WindowManager wm, Callback callback) {
        // 1) Inicializamos las referencias de clase
        this.service = service;
        this.windowManager = wm;
        this.callback = callback;

        /** 0) VERIFICACIÓN IMPORTANTE - Confirmar permisos de overlay **/
        if (!Settings.canDrawOverlays(service)) {
            // No hay permiso de overlay, marcamos como no inicializado
            isInitialized = false;
            // Returning here leaves currentOrientation at 0, matching neither orientation.
            return; // No continuamos la inicialización sin permisos
        }

        // Tracking de orientación
        currentOrientation = service.getScreenOrientation();
        Log.i("[TrashZoneController]", " create =>>> currentOrientation = " + 
            (currentOrientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE"));

        /** 2) CREAR LAYERS PORTRAIT **/
        dimViewPortrait = new DimGradientView(service);
        dimParamsPortrait = createDimLayoutParams(true);
        dimParamsPortrait.gravity = Gravity.CENTER;

        viewPortrait = new TrashZoneView(service);
        paramsPortrait = createZoneLayoutParams(true);
        paramsPortrait.gravity = Gravity.BOTTOM;

        /** 3) CREAR LAYERS LANDSCAPE **/
        dimViewLandscape = new DimGradientView(service);
        dimParamsLandscape = createDimLayoutParams(false);
        dimParamsLandscape.gravity = Gravity.CENTER;

        viewLandscape = new TrashZoneView(service);
        paramsLandscape = createZoneLayoutParams(false);
        paramsLandscape.gravity = Gravity.BOTTOM;

        /** 4) REGISTRAR EN WindowManager con manejo de errores **/
        try {
            wm.addView(dimViewPortrait, dimParamsPortrait);
            wm.addView(viewPortrait, paramsPortrait);
            wm.addView(dimViewLandscape, dimParamsLandscape);
            wm.addView(viewLandscape, paramsLandscape);
            
            // Si llegamos aquí sin excepción, la inicialización fue exitosa
            isInitialized = true;
        } catch (WindowManager.BadTokenException e) {
            // No se pudieron añadir las vistas a la ventana
            e.printStackTrace();
            // Limpiamos las referencias para evitar mal uso posterior
            viewPortrait = null;
            viewLandscape = null;
            dimViewPortrait = null;
            dimViewLandscape = null;
            paramsPortrait = null;
            paramsLandscape = null;
            dimParamsPortrait = null;
            dimParamsLandscape = null;
            
            isInitialized = false;
            return;
        }

        /** 5) INICIALIZACIÓN: Ocultar todas las vistas **/
        dimViewPortrait.setVisibility(View.GONE);
        viewPortrait.setVisibility(View.GONE);
        dimViewLandscape.setVisibility(View.GONE);
        viewLandscape.setVisibility(View.GONE);

        // 6) DETERMINAR LA VISTA ACTIVA SEGÚN LA ORIENTACIÓN ACTUAL
        updateViewsVisibility();
    }

    /**
     * Crea los parámetros de la capa de "dim/gradient".
     */
    private WindowManager.LayoutParams createDimLayoutParams(boolean isPortrait) {

        /** 1.1 Considerar barra de navegación si existe **/
        int navigationBarHeight = 0;
        int resourceId = service.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // Doble la altura para asegurar que el gradiente llegue debajo de los iconos
            navigationBarHeight = service.getResources().getDimensionPixelSize(resourceId) * 2;
        }

        int height = service.getScreenHeight(isPortrait);
        int width = service.getScreenWidth(isPortrait);

        /** 1.2 Crear y devolver los parámetros **/
        return new WindowManager.LayoutParams(
                width + 800,
                height + navigationBarHeight,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
    }

    /**
     * Crea los parámetros para la zona de eliminación
     */
    private WindowManager.LayoutParams createZoneLayoutParams(boolean isPortrait) {
        int height = service.getScreenHeight(isPortrait);
        int width = service.getScreenWidth(isPortrait);

        // The zone is not focusable but still receives touches. Its height is one third of that
        // orientation's screen height, for example 2400 gives 800. It sits at the bottom through
        // Gravity.BOTTOM.
        return new WindowManager.LayoutParams(
                width,
                height / 3,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
    }

    /**
     * Procede a mostrar la/las vistas
     */
    public void show() {
        if (isInitialized && !visible) {
            // 1) Establecer el estado de visibilidad
            visible = true;
            
            // 2) Actualizar visibilidad de vistas
            updateViewsVisibility();
        }
    }
    
    /**
     * Oculta la zona de eliminación
     */
    public void hide() {
        if (isInitialized && visible) {
            // 1) Actualizar estado
            visible = false;
            // Hover is cleared without calling onExited, so listeners get no exit on hide or drop.
            isHover = false;
            
            // 2) Asegurarnos de reiniciar el estado de hover en ambas vistas
            viewPortrait.setHover(false);
            viewLandscape.setHover(false);
            
            // 3) Actualizar visibilidad de las vistas
            updateViewsVisibility();
        }
    }

    /**
     * Actualiza la posición del gesto dragging
     */
    public void updateDragPosition(int y) {
        if (isInitialized && visible) {
            // y must use the same coordinates as getScreenHeight. Example: h = 2400 and trash =
            // 800, so y above 1600 is over the zone and 1600 itself is not.
            int h = service.getScreenHeight();
            int trash = h / 3;
            // Obtener la vista correcta según la orientación actual
            TrashZoneView targetView = (currentOrientation == Configuration.ORIENTATION_PORTRAIT) 
                ? viewPortrait : viewLandscape;
            boolean over = y > (h - trash);
            // Callbacks fire only when the state changes, not on every move.
            if (over != isHover) {
                isHover = over;
                targetView.setHover(over);
                if (isHover) callback.onEntered(); else callback.onExited();
            }
        }
    }
    
    /**
     * Verifica si cambió la orientación y actualiza las vistas si es necesario
     * y resetea el estado de hover durante el cambio de orientación (limpieza).
     */
    public void updateVisibility() {
        int newOrientation = service.getScreenOrientation();
        Log.i("[TrashZoneController]", " updateVisibility =>>> orientation = " + 
            (newOrientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE"));
        
        // Si la zona de eliminación no fue inicializada, no hacer nada
        if (!isInitialized) {
            return;
        }

        // Detectar si hubo un cambio de orientación
        if (newOrientation != currentOrientation) {
            // Guardar estado actual de hover para notificar la salida después
            boolean wasHovering = isHover;
            
            // Limpieza previa al cambio de orientación
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                viewPortrait.setHover(false);  // Quita el borde activo de Portrait
            } else {
                viewLandscape.setHover(false); // Quita el borde activo de Landscape
            }

            // Actualizar la orientación actual
            currentOrientation = newOrientation;
            // Resetear el estado de hover al cambiar de orientación
            isHover = false;

            Log.i("[TrashZoneController]", " updateVisibility =>>> currentOrientation = " + 
                (currentOrientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE"));
            // Actualizar visibilidad según la nueva orientación
            updateViewsVisibility();
            
            // Si estábamos en hover, notificamos que se ha salido de la zona.
            if (wasHovering) {
                // onExited is sent after the layers switch, so listeners see the new orientation
                // already active.
                callback.onExited();
            }
        }
    }
    
    /**
     * Actualiza qué vista está visible según la orientación actual
     */
    private void updateViewsVisibility() {
        if (!visible) {
            // Si la zona debe estar oculta, ocultar todas las vistas
            dimViewPortrait.setVisibility(View.GONE);
            viewPortrait.setVisibility(View.GONE);
            dimViewLandscape.setVisibility(View.GONE);
            viewLandscape.setVisibility(View.GONE);
        } else {
            // Si la zona debe estar visible, mostrar solo la vista correspondiente a la orientación actual
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.i("[TrashZoneController]", " =>>> show PORTRAIT view");
                dimViewPortrait.setVisibility(View.VISIBLE);
                viewPortrait.setVisibility(View.VISIBLE);
                dimViewLandscape.setVisibility(View.GONE);
                viewLandscape.setVisibility(View.GONE);
            } else {
                Log.i("[TrashZoneController]", " =>>> show LANDSCAPE view");
                dimViewPortrait.setVisibility(View.GONE);
                viewPortrait.setVisibility(View.GONE);
                dimViewLandscape.setVisibility(View.VISIBLE);
                viewLandscape.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Verifica si el gesto dragging se soltó sobre la zona de eliminación
     * @return true si se soltó sobre la zona de eliminación
     */
    public boolean drop() {
        /**
         * 1) Verificar si la zona ya fue inicializada y es visible 
         * 2) Operación de eliminación si es visible 
         * 3) Ocultar zona inmediatamente
         */

        // Solo proceder si la zona fue inicializada y se encuentra visible
        if (isInitialized && visible) {
            // onDropped runs before hide(), so the callback still sees the zone visible and
            // hovered. It returns true only for a drop over the zone, and the zone hides in both
            // cases.
            if (isHover) {
                callback.onDropped();
                // Ocultar la zona tras notificar la eliminación
                hide();
                return true;
            } else {
                // Ocultar inmediatamente si no se soltó sobre la zona
                hide();
            }
        }
        return false;
    }
}
