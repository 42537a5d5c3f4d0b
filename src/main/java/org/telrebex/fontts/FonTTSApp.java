/*
 * Sets up the application process: crash reporting with ACRA, the storage context shared by the
 * other classes, and a first-run copy of the bundled rulex.db asset. From Android N on, crash
 * reporting is deferred by a Handler loop that checks once a second whether the user has unlocked
 * the device; on older versions it starts at once. onCreate picks the device-protected storage
 * context where the platform offers one and keeps it in a static field. RuTTSService and the
 * settings screen read that field through getStorageContext, so they share one storage area for
 * preferences and the database.
 */
package org.telrebex.fontts;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.UserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;

public class FonTTSApp extends Application {
    /**
     * Assigned in onCreate and null before then, so getStorageContext callers must run after the
     * application's onCreate.
     */
    private static Context storageContext;
    /**
     * Kept in a field so waitForUnlock can remove this same callback from the handler once the
     * device is unlocked.
     */
    private Runnable runnable;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the application,
     * so delayed checks run on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);

        // Below N, crash reporting starts at once; from N on, it waits until the user has unlocked
        // the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            initAcra();
        else{
            // poll once a second until the user unlocks the device
            runnable = new Runnable() {
                public void run() {
                    if (!waitForUnlock())
                        handler.postDelayed(this, 1000);
                }
            };
            // The first check runs synchronously; while the device stays locked, run reposts
            // itself with a 1000 ms delay, so checks repeat about once a second until
            // waitForUnlock returns true.
            runnable.run();
        }
    }

    /**
     * Returns true only after starting crash reporting on an unlocked device; it also removes any
     * pending repost, and the caller then stops rescheduling.
     */
    private boolean waitForUnlock(){
        UserManager mUserManager = (UserManager) getSystemService(Context.USER_SERVICE);
        if (mUserManager.isUserUnlocked()){
            initAcra();
            handler.removeCallbacks(runnable);
            return true;
        }
        return false;
    }

    /**
     * Reports use JSON, take build details from BuildConfig, show the user a fixed toast message
     * and are sent by HTTP to a fixed URI.
     */
    private void initAcra(){
        ACRA.init(this, new CoreConfigurationBuilder()
                .withBuildConfigClass(BuildConfig.class)
                .withReportFormat(StringFormat.JSON)
                .withPluginConfigurations(
                        new ToastConfigurationBuilder()
                                .withText("В приложении произошла ошибка. Отчет будет отправлен разработчику.")
                                .build(),
                        new HttpSenderConfigurationBuilder()
                                .withUri("https://crash-reports.example/report")
                                .build()
                )
        );
    }

    public void onCreate()
    {
        super.onCreate();

        Context appContext = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            storageContext = appContext.createDeviceProtectedStorageContext();
        else
            storageContext = appContext;

        // The asset is copied only when no file exists yet, so a present file is never
        // overwritten; a copy that fails is removed so the next start tries again.
        File dbFile = new File(storageContext.getFilesDir(), "rulex.db");
        if(!dbFile.exists()) {
            try {
                FileOutputStream oS = storageContext.openFileOutput("rulex.db", Context.MODE_PRIVATE);
                InputStream iS = storageContext.getAssets().open("rulex.db");
                // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
                // loop.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = iS.read(buffer)) > 0) {
                    oS.write(buffer, 0, length);
                }
                iS.close();
                oS.close();
            } catch (Exception ign) {
                dbFile.delete();
            }
        }
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getStorageContext(){
        return storageContext;
    }
}
