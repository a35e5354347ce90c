package cat.game.liftapp.icons.menu;

/**
 * --- ForegroundIconsServiceCallback ---
 *
 * A simple callback interface for notifying whether
 * the foreground icons (overlay) service has successfully started
 * or failed to start.
 */
public interface ForegroundIconsServiceCallback {
    /**
     * Called when attempt to start the foreground icons service finishes.
     *
     * @param started true if the overlay successfully started,
     *                false if it failed (e.g. no permission).
     */
    void onForegroundIconsServiceStarted(boolean started);
}
