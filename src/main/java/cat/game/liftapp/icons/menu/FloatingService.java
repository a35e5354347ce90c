/*
 * Keeps a draggable floating button in overlay windows over other apps while this app is in the
 * background, running as a foreground service with an ongoing notification. onCreate builds a
 * dimming shadow window and a 200 px button window. It restores the button's height and side from
 * saved player data and starts a 500 ms loop that shows the button only when the system bars are
 * visible, the keyboard is hidden and the app's process is not foreground or visible. Tapping the
 * button fans four icon windows out in a half circle; tapping an icon fires a view intent and
 * collapses the fan, as does tapping anywhere else. Rotation arrives through the orientation
 * sensor, a configuration broadcast and onConfigurationChanged, and each one re-snaps the button
 * to the nearer edge and saves it.
 */
package cat.game.liftapp.icons.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FloatingService extends Service {

    /**
     * Action of the state broadcast, always addressed to this app's own package; EXTRA_STARTED
     * carries a boolean telling whether overlays may be drawn.
     */
    private static final String ACTION_OVERLAY_STATE = "com.valrinix.unity.core.OVERLAY_SERVICE_STATE";
    private static final String EXTRA_STARTED = "started";

    /**
     * Set in onCreate after the permission check; every window add, update and remove in this
     * class goes through it.
     */
    private WindowManager windowManager;
    /**
     * Root of the button window, 200 by 200 px, holding the background, spine animation, plate and
     * title; its handler also runs the visibility loop and the delayed repositioning.
     */
    private RelativeLayout catRelativeLayout;
    /**
     * The same object is handed to FloatingTouchListener, so moves made while dragging land in the
     * fields this service later reads for centring the fan and repositioning.
     */
    private WindowManager.LayoutParams catRelativeLayoutParams;
    /**
     * Which screen edge the button is snapped to; it decides the direction the icons fan out in
     * and whether the spine and bubbles are mirrored.
     */
    private boolean isOnRightSide = true;
    /**
     * True from spawnMenu until hideMenuWithReturnAnimation or removeMenu; while true, dragging is
     * switched off.
     */
    private boolean isMenuVisible = false;

    private SpineOverlayView catSpineView;
    /**
     * Each menu icon is a separate overlay window; the list exists only while the fan is open and
     * is emptied as soon as the collapse animations start.
     */
    private final List<RelativeLayout> menuIcons = new ArrayList<>();
    private ImageView fullScreenShadowImageView;
    private FloatingTouchListener floatingTouchListener;
    /**
     * Full-screen window present only while the fan is open, used to catch taps outside the icons.
     */
    private View touchInterceptorView;
    private SystemUiHelper systemUiHelper;
    private SaveLoadHelper saveLoadHelper;
    private TrashZoneController trashZone;

    /**
     * Position kept as fractions of the usable range, so after rotation it can be mapped onto new
     * screen sizes; relativeY 0.5 keeps the button vertically centred between the insets.
     */
    public float relativeX = 0.5f;
    public float relativeY = 0.5f;
    private OrientationEventListener orientationEventListener;
    private BroadcastReceiver configChangeReceiver;

    private static final int ROTATION_THRESHOLD = 10;

    /**
     * -1 means no sensor reading yet, so the first reading is only recorded and never counts as a
     * rotation.
     */
    private int lastRotation = -1;

    /**
     * Registers two independent rotation sources, and both call handleConfigurationChange;
     * together with onConfigurationChanged, a single turn can trigger it several times.
     */
    private void setupConfigurationChangeDetection() {
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // Buckets sensor degrees into quarter turns: 315 to 44 gives 0, 45 to 134 gives 1,
                // 135 to 224 gives 2 and 225 to 314 gives 3. A reading of 100 gives 1, 300 gives 3
                // and 10 gives 0.
                int rotation = 0;
                if (orientation >= 45 && orientation < 315) {
                    if (orientation >= 45 && orientation < 135) {
                        rotation = 1;
                    } else if (orientation >= 135 && orientation < 225) {
                        rotation = 2;
                    } else {
                        rotation = 3;
                    }
                }

                // Only a move from one bucket to another fires, so a device held steady at 80
                // degrees keeps reporting 1 and does nothing.
                if (lastRotation != -1 && lastRotation != rotation) {
                    Log.d(TAG, "OrientationEventListener detected rotation change: " + rotation);
                    handleConfigurationChange();
                }

                lastRotation = rotation;
            }
        };

        // Without a usable sensor the listener stays off, which leaves the broadcast and
        // onConfigurationChanged as the only triggers.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
            Log.d(TAG, "OrientationEventListener enabled");
        } else {
            orientationEventListener.disable();
            Log.w(TAG, "OrientationEventListener cannot detect orientation");
        }

        configChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                    Log.d(TAG, "BroadcastReceiver detected configuration change");
                    handleConfigurationChange();
                }
            }
        };

        // Registered at runtime and unregistered in onDestroy.
        IntentFilter configFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configChangeReceiver, configFilter);

        Log.d(TAG, "Configuration change BroadcastReceiver registered");

    }

    /**
     * An open fan is closed first, because its icons were placed from the button's old centre and
     * would be left stranded by the move.
     */
    private void handleConfigurationChange() {
        if (isMenuVisible) {
            // Если меню открыто, закрываем его
            hideMenuWithReturnAnimation();
        }

        if (catRelativeLayout != null) {
            // The reposition runs 150 ms later on the button's handler and is skipped if the
            // button has been detached in the meantime, because only the visibility loop is
            // cancelled in onDestroy.
            catRelativeLayout.postDelayed(() -> {
                if (isViewAttached()) {
                    repositionFloatingIcon();
                    updateOverlayVisibility();
                }
            }, 150); // 150ms задержка
        } else {
            if (isViewAttached()) {
                repositionFloatingIcon();
                updateOverlayVisibility();
            }
        }
    }

    /**
     * Started only, never bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Уведомляем консьюмеров, что сервис стартовал
        sendBroadcast(new Intent(ACTION_OVERLAY_STATE)
                .setPackage(getPackageName())
                .putExtra(EXTRA_STARTED, Settings.canDrawOverlays(this)));
        // The state broadcast is limited to this package by setPackage and is sent on every start
        // command. Without overlay permission onCreate has stopped the service, so it reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isForeground()) {

            // On Q and later the service re-enters the foreground unless the running-services
            // lookup already reports it there; failures are printed, not rethrown.
            try {
                startForeground(NOTIF_ID, createNotification());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // START_STICKY lets the system recreate the service after it is killed; this method never
        // reads the intent, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel must exist before any notification is posted on it.
        createChannel();


        // Goes to the foreground first, before any other work; if building the full notification
        // throws, a minimal one without a tap action is used instead.
        try {
            Notification notification = createNotification();
            startForeground(NOTIF_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(getString(R.string.iconsmenu_notif_title))
                    .setOngoing(true)
                    .build();
            startForeground(NOTIF_ID, notification);
        }

        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        // Уведомляем консьюмеров, что сервис стартовал
        sendBroadcast(new Intent(ACTION_OVERLAY_STATE)
                .setPackage(getPackageName())
                .putExtra(EXTRA_STARTED, true));

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Загрузка данных игрока
        saveLoadHelper = new SaveLoadHelper(getApplication());
        // Read once here; only ButtonPosY and IsOnRightSide are used, to restore where the button
        // was left.
        SaveLoadHelper.PlayerData playerData = saveLoadHelper.GetPlayerData();

        // helper для системных UI элементов
        systemUiHelper = new SystemUiHelper(this, windowManager);

        // Only a drop acts: releasing the button over the trash zone stops the service, and
        // onDestroy then removes every window.
        trashZone = new TrashZoneController(this, windowManager, new TrashZoneController.Callback() {
            @Override
            public void onEntered() {
            }

            @Override
            public void onExited() {
            }

            @Override
            public void onDropped() {
                stopSelf();
            }
        });



        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        // создание слоя с затемнением
        fullScreenShadowImageView = new ImageView(this);
        fullScreenShadowImageView.setBackgroundColor(Color.argb(127, 0, 0, 0));

        // Both sides are width plus height, centred with no layout limits, so the shadow covers
        // the display in either orientation without resizing; a 1080 by 2400 screen gives a 3480
        // px square.
        WindowManager.LayoutParams fullScreenShadowImageViewLayoutParams = new WindowManager.LayoutParams(screenWidth + screenHeight, screenWidth + screenHeight, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSPARENT);

        fullScreenShadowImageViewLayoutParams.gravity = Gravity.CENTER;

        // If the overlay window cannot be added, the service stops instead of running with no UI.
        try {
            windowManager.addView(fullScreenShadowImageView, fullScreenShadowImageViewLayoutParams);
        } catch (WindowManager.BadTokenException e) {
            stopSelf();
            return;
        }

        // The shadow window stays added for the service's lifetime and is only shown while the fan
        // is open.
        hideShadow();

        // создание топовой кнопки (содержит панель и котова с другими кнопками)
        catRelativeLayout = new RelativeLayout(this);
        // Top-left gravity makes x and y absolute screen coordinates; the window is not focusable
        // and not touch modal, so touches outside it reach the apps below.
        catRelativeLayoutParams = new WindowManager.LayoutParams(200, 200, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);

        catRelativeLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        Rect systemInsets = getSystemInsets();
        // maxX and maxY are the largest top-left coordinates that keep the button clear of the
        // right and bottom insets; with a width of 1080 and no right inset, maxX is 880.
        int maxX = screenWidth - catRelativeLayoutParams.width - systemInsets.right;
        int maxY = screenHeight - catRelativeLayoutParams.height - systemInsets.bottom;

        // A saved Y above 0 is clamped into the range from the top inset to maxY; 0 means nothing
        // was saved, so the button is centred, for example top 80 and maxY 2100 give 80 + 1010 =
        // 1090.
        if (playerData.ButtonPosY > 0) {
            catRelativeLayoutParams.y = Math.max(systemInsets.top, Math.min(playerData.ButtonPosY, maxY));
        } else {
            catRelativeLayoutParams.y = systemInsets.top + (maxY - systemInsets.top) / 2;
        }

        isOnRightSide = playerData.IsOnRightSide;
        // X is only ever one of the two edges, never somewhere in between.
        catRelativeLayoutParams.x = isOnRightSide ? maxX : 0;
        // Создаем относительные значения с поправкой на отступы
        relativeX = (float) catRelativeLayoutParams.x / maxX;
        relativeY = (float) (catRelativeLayoutParams.y - systemInsets.top) / (maxY - systemInsets.top);

        try {
            windowManager.addView(catRelativeLayout, catRelativeLayoutParams);
        } catch (WindowManager.BadTokenException e) {
            stopSelf();
            return;
        }

        // Starts the visibility loop; the runnable schedules its own next run.
        catRelativeLayout.post(overlayVisibilityChecker);

        // создание основы панели
        ImageView buttonBackImageView = new ImageView(this);
        buttonBackImageView.setImageResource(R.drawable.back);
        RelativeLayout.LayoutParams buttonBackImageViewLayoutParams = new RelativeLayout.LayoutParams(200, 200);
        buttonBackImageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The 200 px background fills the window; the spine view, 150 px, sits centred on top of
        // it.
        catRelativeLayout.addView(buttonBackImageView, buttonBackImageViewLayoutParams);

        // создание спайн анимации на панели
        catSpineView = new SpineOverlayView(this);
        RelativeLayout.LayoutParams catSpineViewLayoutParams = new RelativeLayout.LayoutParams(150, 150);
        catSpineViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        catRelativeLayout.addView(catSpineView, catSpineViewLayoutParams);

        ImageView plateImageView = new ImageView(this);
        plateImageView.setImageResource(R.drawable.button_plate);
        // The plate, 190 by 70, hangs at the bottom edge; the title below is 170 by 70 and sits 5
        // px higher so its text lies over the plate.
        RelativeLayout.LayoutParams plateImageViewLayoutParams = new RelativeLayout.LayoutParams(190, 70);
        plateImageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        plateImageViewLayoutParams.topMargin = 145;
        catRelativeLayout.addView(plateImageView, plateImageViewLayoutParams);


        // Upper-cased using the default locale.
        String buttonTitle = getString(R.string.iconsmenu_button_title).toUpperCase();

        StrokeTextView titleTextView = new StrokeTextView(this);
        titleTextView.setText(buttonTitle);
        titleTextView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextColor(Color.WHITE);

        titleTextView.setTypeface(getResources().getFont(R.font.pusia_extra_bold));
        RelativeLayout.LayoutParams titleTextViewLayoutParams = new RelativeLayout.LayoutParams(170, 70);
        titleTextViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        titleTextViewLayoutParams.topMargin = 140;
        catRelativeLayout.addView(titleTextView, titleTextViewLayoutParams);

        // попробовать отключить ночную тему
        disableForceDarkRecursively(catRelativeLayout);

        // создание слушателя основной кнопки
        floatingTouchListener = new FloatingTouchListener(this, catRelativeLayout, windowManager, catRelativeLayoutParams, side -> isOnRightSide = side == FloatingTouchListener.Side.RIGHT, saveLoadHelper, trashZone);
        try {
            // If installing the listener throws a null pointer exception, the service stops.
            updateTouchListener();
        } catch (NullPointerException e) {
            stopSelf();
            return;
        }


        // создание показа/сворачивания слотов с активностями
        catRelativeLayout.setOnClickListener(view -> {
            if (!isMenuVisible) {

                spawnMenu();
            } else {
                hideMenuWithReturnAnimation();
            }
        });

        // проверяем видимость панели
        updateOverlayVisibility();

        // настраиваем (двумя способами) детекция ротации
        setupConfigurationChangeDetection();
    }

    /**
     * Scans the running services for this class and returns its foreground flag; it returns false
     * below Q, when the service is not listed, or on any exception.
     */
    private boolean isForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                    if (getClass().getName().equals(service.service.getClassName())) {
                        return service.foreground;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Depth first: on Q and later each view opts out of force dark; on older versions the walk
     * still runs but changes nothing.
     */
    private void disableForceDarkRecursively(View view) {
        // Отключаем force dark глобально для всех Views в любых запросах для Android API >= 29
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setForceDarkAllowed(false);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                disableForceDarkRecursively(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * False both before the button exists and after its window has been removed.
     */
    private boolean isViewAttached() {
        return (catRelativeLayout != null && catRelativeLayout.isAttachedToWindow());
    }

    /**
     * Maps the stored fractions onto the current screen, clamps, snaps to the nearer edge, then
     * saves and moves the window.
     */
    private void repositionFloatingIcon() {
        if (!isViewAttached()) {
            return;
        }

        Rect insets = getSystemInsets();


        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        int maxX = screenWidth - catRelativeLayoutParams.width - insets.right;


        Log.d(TAG, "repositionFloatingIcon availableWidth(" + maxX + ") = screenWidth(" + screenWidth + ") + catRelativeLayoutParams.width(" + catRelativeLayoutParams.width + ");; insets.left=" + insets.left + "; insets.right=" + insets.right + "; insets.top=" + insets.top + "; insets.bottom=" + insets.bottom);

        // Here maxY is the height of the range below the top inset: 2400 high, a 200 px window, a
        // top of 80 and a bottom of 120 give 2000, and relativeY 0.5 puts y at 80 + 1000 = 1080.
        int maxY = screenHeight - catRelativeLayoutParams.height - insets.top - insets.bottom;

        catRelativeLayoutParams.x = (int) (relativeX * maxX);
        catRelativeLayoutParams.y = insets.top + (int) (relativeY * maxY);

        // Clamps x to the range from 0 to maxX and y to the range from the top inset to the screen
        // height minus the window height and bottom inset.
        catRelativeLayoutParams.x = Math.max(0, Math.min(catRelativeLayoutParams.x, maxX));
        catRelativeLayoutParams.y = Math.min(screenHeight - insets.bottom, Math.max(insets.top, Math.min(catRelativeLayoutParams.y, screenHeight - catRelativeLayoutParams.height - insets.bottom)));

        // Edge choice compares the button's centre with the screen's; in landscape with a width of
        // 2400, x 880 gives a centre of 980, which is below 1200, so it snaps left to x 0.
        int center = (screenWidth / 2);
        int catRelativeLayout_center = catRelativeLayoutParams.x  +  catRelativeLayoutParams.width/2;

        if (catRelativeLayout_center < center) {
            catRelativeLayoutParams.x = 0;
            isOnRightSide = false;
        } else {
            catRelativeLayoutParams.x = maxX;
            isOnRightSide = true;
        }

        Log.d(TAG, "repositionFloatingIcon catRelativeLayoutParams.x=" + catRelativeLayoutParams.x + " catRelativeLayoutParams.y=" + catRelativeLayoutParams.y);

        // Recomputed from the snapped values, so relativeX becomes exactly 0 or 1 again.
        relativeX = (float) catRelativeLayoutParams.x / maxX;
        relativeY = (float) (catRelativeLayoutParams.y - insets.top) / maxY;

        // Сохраняем данные игрока
        SaveLoadHelper.PlayerData playerData = saveLoadHelper.GetPlayerData();
        playerData.ButtonPosY = catRelativeLayoutParams.y;
        playerData.IsOnRightSide = isOnRightSide;
        saveLoadHelper.SavePlayerData();
        windowManager.updateViewLayout(catRelativeLayout, catRelativeLayoutParams);

    }

    /**
     * Dragging is allowed only while the fan is closed, so the button cannot leave icons that were
     * placed from its centre.
     */
    private void updateTouchListener() {
        if (catRelativeLayout == null) return;

        // Если меню видимо - отключаем перетаскивание
        if (isMenuVisible) {
            catRelativeLayout.setOnTouchListener(null);
        } else { // иначе включаем слушатель тапов
            catRelativeLayout.setOnTouchListener(floatingTouchListener);
        }
    }

    /**
     * Flag first, then drag off and shadow on; the icon windows are added and animated last.
     */
    private void spawnMenu() {
        isMenuVisible = true;
        updateTouchListener();
        showShadow();

        if (catSpineView != null) {
            catSpineView.showAnim("open", true);
            // On the left edge the spine is mirrored to face inward; closing restores a positive
            // scale.
            if (!isOnRightSide) {
                catSpineView.setScaleX(-Math.abs(catSpineView.getScaleX()));
            }
        }

        // Button centre in screen coordinates; every icon window starts centred here and fans out
        // from it.
        int catButtonCenterX = (catRelativeLayoutParams.x + catRelativeLayoutParams.width / 2);
        int catButtonCenterY = (catRelativeLayoutParams.y + catRelativeLayoutParams.height / 2);


        // создаем touch interceptor
        touchInterceptorView = new View(FloatingService.this);
        WindowManager.LayoutParams touchInterceptorViewLayoutParams = new WindowManager.LayoutParams(

                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        touchInterceptorViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;


        windowManager.addView(touchInterceptorView, touchInterceptorViewLayoutParams);

        // добавляем обработчик на interceptor
        touchInterceptorView.setOnTouchListener((v, event) -> {
            // Any touch down outside the icons closes the fan; returning true consumes every
            // event, so nothing passes through while it is open.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // при клике по пустому месту скрываем меню
                hideMenuWithReturnAnimation();
            }
            // возвращаем true для блокирования дальнейшей передачи события
            return true;
        });


        // Index 0 to 3 picks the bubble shape, the icon image, its offsets and the view intent
        // together, so all four switches must stay in the same order.
        for(int iconIndex = 0; iconIndex < 4; ++iconIndex) {

            RelativeLayout iconRelativeLayout = new RelativeLayout(FloatingService.this);

            iconRelativeLayout.setAlpha(0f);

            ImageView bubbleImageView = new ImageView(FloatingService.this);
            iconRelativeLayout.addView(bubbleImageView);

            switch (iconIndex) {
                case 0:
                    bubbleImageView.setImageResource(R.drawable.bubble_top);
                    break;
                case 1:
                    bubbleImageView.setImageResource(R.drawable.bubble_top_left);
                    break;
                case 2:
                    bubbleImageView.setImageResource(R.drawable.bubble_bottom_left);
                    break;
                case 3:
                    bubbleImageView.setImageResource(R.drawable.bubble_bottom);
                    break;
            }

            // On the left edge the bubble is mirrored, so its tail still points back toward the
            // button.
            if (!isOnRightSide) {
                bubbleImageView.setScaleX(-1);
            }


            ImageView iconImageView = new ImageView(FloatingService.this);

            switch (iconIndex) {
                case 0:
                    iconImageView.setImageResource(R.drawable.iconsmenu_food);
                    break;
                case 1:
                    iconImageView.setImageResource(R.drawable.iconsmenu_toilet);
                    break;
                case 2:
                    iconImageView.setImageResource(R.drawable.iconsmenu_games);
                    break;
                case 3:
                    iconImageView.setImageResource(R.drawable.iconsmenu_sleep);
                    break;
            }
            // The icon is sized from its bitmap's pixel size, which requires each icon resource to
            // load as a bitmap drawable for the cast to succeed.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) iconImageView.getDrawable();
            Bitmap bitmap = bitmapDrawable.getBitmap();
            int iconWidth = bitmap.getWidth();
            int iconHeight = bitmap.getHeight();

            WindowManager.LayoutParams iconLayoutParams = new WindowManager.LayoutParams(
                    iconWidth,
                    iconHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, // тип окна
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSPARENT
            );

            iconLayoutParams.gravity = Gravity.CENTER;
            // Offsets centre the icon on 100, the middle of the 200 px window, then nudge it per
            // index; a 120 px icon at index 0 lands at x 40, y 30.
            switch (iconIndex) {
                case 0:
                    // Для иконки "Еда"

                        iconImageView.setX(100 - (iconWidth / 2));
                        iconImageView.setY(100 - (iconHeight / 2) - 10);
                    break;
                case 1:
                    // Для иконки "Туалет"
                        iconImageView.setX(100 - (iconWidth / 2) + 4);
                        iconImageView.setY(100 - (iconHeight / 2));
                    break;
                case 2:
                    // Для иконки "Игры"
                        iconImageView.setX(100 - (iconWidth / 2) + 4);
                        iconImageView.setY(100 - (iconHeight / 2));
                    break;
                case 3:
                    // Для иконки "Сон"
                        iconImageView.setX(100 - (iconWidth / 2) + 4);
                        iconImageView.setY(100 - (iconHeight / 2) + 10);
                    break;
                default:
                    iconImageView.setX(100 - (iconWidth / 2));
                    iconImageView.setY(100 - (iconHeight / 2));
                    break;

            }

            // Добавляем иконку на iconRelativeLayout с настроенными LayoutParams
            iconRelativeLayout.addView(iconImageView, iconLayoutParams);

            // Добавляем OnClickListener для иконки
            int finalIconIndex = iconIndex;
            iconImageView.setOnClickListener(v -> openDeeplinkByIndex(finalIconIndex));
            // Each icon window starts the same size as the button and centred on it, fully
            // transparent.
            WindowManager.LayoutParams iconRelativeLayoutLayoutParams = new WindowManager.LayoutParams(
                    200,
                    200,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,

                    PixelFormat.TRANSLUCENT);

            iconRelativeLayoutLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            iconRelativeLayoutLayoutParams.x = catButtonCenterX - (200 / 2);
            iconRelativeLayoutLayoutParams.y = catButtonCenterY - (200 / 2);


            windowManager.addView(iconRelativeLayout, iconRelativeLayoutLayoutParams);
            menuIcons.add(iconRelativeLayout);

            // анимация появления слотов
            double angleDelta = 180.0 / 3;
            double angleStart;

            if (isOnRightSide) {
                angleStart = 270 - angleDelta * iconIndex;
            } else {
                angleStart = -90 + angleDelta * iconIndex;
            }

            double angle = Math.toRadians(angleStart);

            // Index 1 on the right edge uses 210 degrees: 215 times cos gives -186 after
            // truncation and 215 times sin gives -107, so the window ends 186 px left of the
            // centre and 107 px above it, less half its size.
            int endX = catButtonCenterX + (int) (215 * Math.cos(angle)) - (200 / 2);
            int endY = catButtonCenterY + (int) (215 * Math.sin(angle)) - (200 / 2);

            // Value animators only compute integers; the listeners write them into the params and
            // push each one with updateViewLayout, while the alpha animator acts on the view
            // itself.
            ValueAnimator translateX = ValueAnimator.ofInt(iconRelativeLayoutLayoutParams.x, endX);
            ValueAnimator translateY = ValueAnimator.ofInt(iconRelativeLayoutLayoutParams.y, endY);

            ObjectAnimator opacity = ObjectAnimator.ofFloat(iconRelativeLayout, "alpha", 0f, 1f);

            translateX.setDuration(300);
            translateY.setDuration(300);
            opacity.setDuration(300);

            translateX.addUpdateListener(v -> {
                iconRelativeLayoutLayoutParams.x = (Integer) v.getAnimatedValue();
                windowManager.updateViewLayout(iconRelativeLayout, iconRelativeLayoutLayoutParams);
            });
            translateY.addUpdateListener(v -> {
                iconRelativeLayoutLayoutParams.y = (Integer) v.getAnimatedValue();
                windowManager.updateViewLayout(iconRelativeLayout, iconRelativeLayoutLayoutParams);
            });

            // All three run together for 300 ms; no end listener is needed, since the icons stay
            // in menuIcons until collapse.
            AnimatorSet set = new AnimatorSet();
            set.playTogether(translateX, translateY, opacity);

            set.start();

        }
    }

    /**
     * Resets state before animating, and also works when no icons are open, because the loop then
     * has nothing to do.
     */
    private void hideMenuWithReturnAnimation() {
        isMenuVisible = false;
        updateTouchListener();
        hideShadow();

        if (catSpineView != null) {
            catSpineView.showAnim("idle", true);
            catSpineView.setScaleX(Math.abs(catSpineView.getScaleX()));
        }

        // Icons fly back to the button's current centre and fade out over 300 ms.
        int catButtonCenterX = (catRelativeLayoutParams.x + catRelativeLayoutParams.width / 2);
        int catButtonCenterY = (catRelativeLayoutParams.y + catRelativeLayoutParams.height / 2);

        for (RelativeLayout optionButton : menuIcons) {
            final WindowManager.LayoutParams optionLayoutParams = (WindowManager.LayoutParams) optionButton.getLayoutParams();

            int endX = catButtonCenterX - optionLayoutParams.width / 2;
            int endY = catButtonCenterY - optionLayoutParams.height / 2;

            ValueAnimator translateX = ValueAnimator.ofInt(optionLayoutParams.x, endX);
            ValueAnimator translateY = ValueAnimator.ofInt(optionLayoutParams.y, endY);

            ObjectAnimator opacity = ObjectAnimator.ofFloat(optionButton, View.ALPHA, 1f, 0f);

            translateX.setDuration(300);
            translateY.setDuration(300);
            opacity.setDuration(300);

            translateX.addUpdateListener(v -> {
                optionLayoutParams.x = (Integer) v.getAnimatedValue();
                windowManager.updateViewLayout(optionButton, optionLayoutParams);
            });
            translateY.addUpdateListener(v -> {
                optionLayoutParams.y = (Integer) v.getAnimatedValue();
                windowManager.updateViewLayout(optionButton, optionLayoutParams);
            });

            AnimatorSet set = new AnimatorSet();
            set.playTogether(translateX, translateY, opacity);
            // Each window is removed only when its own animation ends; errors are ignored, for
            // example when removeMenu has already taken it out.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        optionButton.setVisibility(View.GONE);
                        windowManager.removeView(optionButton);
                    } catch (Exception ignored) {
                    }
                }
            });

            set.start();
        }

        // Emptied at once; the running animators keep their own references, so reopening the fan
        // builds a fresh set while old icons are still fading.
        menuIcons.clear();

        // The interceptor goes immediately, without animation, so touches reach other apps again
        // right away.
        if (touchInterceptorView != null) {
            try {
                windowManager.removeView(touchInterceptorView);
            } catch (Exception ignored) {
            }
            touchInterceptorView = null;
        }


    }

    /**
     * Only toggles the visibility of the existing window; after onDestroy the field is null and
     * this does nothing.
     */
    private void showShadow() {

        if (fullScreenShadowImageView != null)
            fullScreenShadowImageView.setVisibility(View.VISIBLE);
    }

    private void hideShadow() {

        if (fullScreenShadowImageView != null)
            fullScreenShadowImageView.setVisibility(View.GONE);
    }




    /**
     * Maps the icon index to its view intent; an index with no mapping returns early and leaves
     * the fan open.
     */
    private void openDeeplinkByIndex(int index) {
        String deeplink = null;
        switch (index) {
            case 0: deeplink = "mycat://icons_menu_food"; break;
            case 1: deeplink = "mycat://icons_menu_toilet"; break;
            case 2: deeplink = "mycat://icons_menu_play"; break;
            case 3: deeplink = "mycat://icons_menu_bed"; break;
        }
        if (deeplink == null) return;

        // Launch failures, such as no activity handling the link, are printed and never end the
        // service.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_FloatingService_startActivity_65e304db73379a6e618eba571935d695(this, i);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The button is made invisible and the fan collapsed; the visibility loop later sets it
        // visible again once the app is back in the background.
        catRelativeLayout.setVisibility(View.INVISIBLE);
        hideMenuWithReturnAnimation();
    }

    /**
     * Logs a fixed message, ignores a null intent and otherwise starts the activity from the given
     * service; the caller adds the new-task flag that starting from a service needs.
     */
    public static void safedk_FloatingService_startActivity_65e304db73379a6e618eba571935d695(FloatingService service, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcat/game/liftapp/icons/menu/FloatingService;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        service.startActivity(intent);
    }


    /**
     * The button is shown only when all four checks pass; otherwise it is set to gone and any open
     * fan collapses. The loop runs this every 500 ms.
     */
    private void updateOverlayVisibility() {
        if (catRelativeLayout == null) return;

        boolean navbarVisible = isNavigationBarVisible();
        boolean keyboardVisible = isKeyboardVisible();
        boolean statusBarVisible = isStatusBarVisible();
        boolean reallyInBackground = isAppReallyInBackground();


        // Условие: показываем когда (навбар видим) (статусбар видим) (клавиатура скрыта) И (приложение по-настоящему в фоне)
        if (navbarVisible && statusBarVisible && !keyboardVisible && reallyInBackground) {
            if (catRelativeLayout.getVisibility() != View.VISIBLE) {
                catRelativeLayout.setVisibility(View.VISIBLE);
            }
            // The trash zone is updated only on the visible path.
            if (trashZone != null) trashZone.updateVisibility();

        } else {
            if (catRelativeLayout.getVisibility() != View.GONE) {
                catRelativeLayout.setVisibility(View.GONE);
            }
            if (isMenuVisible) {
                hideMenuWithReturnAnimation();
            }

        }
    }

    private boolean isKeyboardVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = windowManager.getCurrentWindowMetrics().getWindowInsets();
            Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
            // On R and later a keyboard shows up as a bottom inset greater than 0 on the current
            // window metrics.
            return imeInsets.bottom > 0;
        } else {

            // Старый метод для старых версий Андроида
            // The button window is only 200 px high, so the keyboard is read from the visible
            // display frame, whose bottom rises to the keyboard's top edge.
            Rect visibleFrame = new Rect();
            catRelativeLayout.getWindowVisibleDisplayFrame(visibleFrame);
            // With a 2400 px screen and a frame bottom of 1500, the gap is 900, above 150, so the
            // keyboard counts as shown; a navigation bar of about 130 px stays under the limit.
            return getScreenHeight() - visibleFrame.bottom > 150; // Эмпирическое значение

        }
    }

    /**
     * Without a helper this returns false, which keeps the button hidden.
     */
    private boolean isNavigationBarVisible() {
        if (systemUiHelper != null) {
            return systemUiHelper.isNavigationBarVisible();
        }
        return false;
    }

    /**
     * Like the navigation bar check: false without a helper, which hides the button.
     */
    private boolean isStatusBarVisible() {
        if (systemUiHelper != null) {
            return systemUiHelper.isStatusBarVisible();
        }
        return false;
    }


    @Override
    public void onTimeout(int startId) {
        // Handled by onTimeout(int, int) on API 35+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) return;

        handleTimeout(startId);
    }

    /**
     * Both timeout callbacks end in handleTimeout.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        handleTimeout(startId);
    }


    /**
     * Removes the notification, then stops only if startId is still the latest start.
     */
    private void handleTimeout(int startId) {
        stopForeground(true);          // убираем уведомление, чтобы не оставлять "висячий" UI
        stopSelf(startId);             // кормектно завершаем сервис
    }

    /**
     * Looks only at the process named after the package. It counts as background when its
     * importance is neither foreground nor visible, so a process kept alive just by this
     * foreground service is background. It returns false when nothing is found.
     */
    private boolean isAppReallyInBackground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return false;

        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return false;

        String myPkg = getPackageName();

        for (ActivityManager.RunningAppProcessInfo p : procs) {
            if (p.processName.equals(myPkg)) {
                // Статус переднего плана = твой UI в фокусе
                if (p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return true;
                }
            }
        }
        // Не нашли процесс — по страховке считаем не в фоне (лучше не показывать)
        return false;
    }

    /**
     * Created only when missing, with low importance, no sound, vibration, lights or badge, and
     * hidden on the lock screen; later calls see the existing channel and skip.
     */
    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Custom Overlay", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Custom Overlay notifications");
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.enableLights(false);
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Tapping the notification opens its view intent in a new task; on S and later, pending
     * intents must state their mutability, so immutable is added.
     */
    private Notification createNotification() {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(DEEPLINK_NOTIFICATION));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int pFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 0 with update-current means each call reuses and refreshes the same pending
        // intent.
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, open, pFlags);

        return new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getString(R.string.iconsmenu_notif_title)).setContentIntent(contentPi)
                .setOngoing(true).setOnlyAlertOnce(true).build();
    }

    /**
     * Swiping the task away only hides the shadow; the button window and the service keep running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // При свайпе задачи из последних
        hideShadow();
    }

    @Override
    public void onDestroy() {

        // Rotation sources are shut down first, so no new reposition is scheduled while windows
        // are being removed.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
            orientationEventListener = null;
        }

        if (configChangeReceiver != null) {
            // Unregister errors are ignored so teardown always continues.
            try {
                unregisterReceiver(configChangeReceiver);
            } catch (Exception ignored) {
            }
            configChangeReceiver = null;
        }

        // чистка меню
        removeMenu();
        // удаление затененония
        if (fullScreenShadowImageView != null) {
            try {
                windowManager.removeView(fullScreenShadowImageView);
            } catch (Exception ignored) {
            }
            fullScreenShadowImageView = null;
        }
        // удаление основной кнопки
        if (catRelativeLayout != null) {
            // Cancels the 500 ms loop before the button window goes.
            catRelativeLayout.removeCallbacks(overlayVisibilityChecker);
            try {
                windowManager.removeView(catRelativeLayout);
            } catch (Throwable ignored) {
            }
        }

        super.onDestroy();
    }

    /**
     * Instant counterpart of hideMenuWithReturnAnimation: removes every window, ignores errors,
     * clears the flag and turns dragging back on.
     */
    private void removeMenu() {
        for (View v : menuIcons) {
            try {
                windowManager.removeView(v);
            } catch (Exception ignored) {
            }
        }
        menuIcons.clear();
        // удаление interceptor
        if (touchInterceptorView != null) {
            try {
                windowManager.removeView(touchInterceptorView);
            } catch (Exception ignored) {
            }
            touchInterceptorView = null;
        }
        isMenuVisible = false;
        updateTouchListener();
    }



    /**
     * Third rotation source, alongside the sensor listener and the broadcast receiver.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged called: orientation=" + newConfig.orientation);

        // Обрабатываем изменение конфигурации
        handleConfigurationChange();
    }

    public int getScreenOrientation() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            // A display wider than tall counts as landscape, whatever its natural orientation.
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                return Configuration.ORIENTATION_LANDSCAPE;
            } else {
                return Configuration.ORIENTATION_PORTRAIT;
            }
        }

    /**
     * Because orientation comes from the same metrics, this equals the current short or long side;
     * a 1080 by 2400 portrait screen gives width 1080 and height 2400.
     */
    public int getScreenWidth() {

        return getScreenWidth(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT);
    }

    public int getScreenHeight() {
        return getScreenHeight(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * The flag picks the short side for portrait and the long side for landscape, so callers can
     * ask for either orientation's width.
     */
    public int getScreenWidth(boolean portrait) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return portrait ? Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) : Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Mirror of the width overload: the long side for portrait and the short side for landscape.
     */
    public int getScreenHeight(boolean portrait) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return portrait ? Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) : Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }



    /**
     * Returns pixel margins that keep the button clear of the system bars.
     */
    public Rect getSystemInsets() {
        Rect insets = new Rect();

        int orientation = getScreenOrientation();
        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();

            // Ignoring visibility means hidden bars and cutouts still reserve space, so the button
            // does not jump when bars hide.
            Insets systemBarsInsets = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            );

            // in landscape fixed right/bottom margins are used
            insets.left = systemBarsInsets.left;
            insets.top = systemBarsInsets.top;
            insets.right = isPortrait ? systemBarsInsets.right : 200;
            insets.bottom = isPortrait ? systemBarsInsets.bottom : 100;
        } else {
            // Below R the bar sizes come from platform dimension resources looked up by name; a
            // missing resource leaves 0.
            Resources resources = getResources();
            int statusBarHeight = 0;
            int navigationBarHeight = 0;
            int navigationBarWidth = 0;

            // status bar
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId);
            }

            // navigation bar
            resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(resourceId);
            }

            // navigation bar width
            resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
            if (resourceId > 0) {
                navigationBarWidth = resources.getDimensionPixelSize(resourceId);
            }

            // Portrait uses the top and bottom bars; landscape puts the navigation bar on the left
            // and leaves right and bottom at 0.
            if (isPortrait) {
                insets.top = statusBarHeight;
                insets.bottom = navigationBarHeight;
            } else {
                insets.left = navigationBarWidth;
                insets.top = statusBarHeight;
            }
        }

        return insets;
    }

    /**
     * First run is posted from onCreate once the button window is added; each run schedules the
     * next one, until onDestroy removes it.
     */
    private final Runnable overlayVisibilityChecker = new Runnable() {
        @Override
        public void run() {
            updateOverlayVisibility();
            // Проверяем видимость каждые 500ms
            catRelativeLayout.postDelayed(this, 500);
        }
    };

    private static final String TAG = "IconsMenu_FloatingService";
    /**
     * Must match the channel created in createChannel.
     */
    private static final String CHANNEL_ID = "fg_service_ch";
    /**
     * A fixed id, so every startForeground call replaces the same notification.
     */
    private static final int NOTIF_ID = 9321;

    /**
     * Public view intent used as the notification's tap target.
     */
    public static final String DEEPLINK_NOTIFICATION = "mycat://charging_notification";

}
