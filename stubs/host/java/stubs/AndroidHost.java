package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.gizwits.gizwifisdk.api.MessageHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part, on Robolectric: Bluetooth on, scan and connect permissions granted,
 * the app in front with the screen on, NFC present, and the main looper run with its clock kept
 * near real time while the SDK's own threads work.
 */
public class AndroidHost {

    /**
     * Prepares the host and drops the SDK's engine of an earlier run in this process.
     */
    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NFC, Manifest.permission.INTERNET);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        resetEngine();
        return app;
    }

    private static void resetEngine() throws Exception {
        Class<?> engineClass = Class.forName("com.gizwits.gizwifisdk.api.BluetoothChannelEngine");
        Field instance = engineClass.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object engine = instance.get(null);
        if (engine != null) {
            Field searching = engineClass.getDeclaredField("isSearchDevice");
            searching.setAccessible(true);
            searching.set(engine, false);
            Field thread = engineClass.getDeclaredField("searchDeviceThread");
            thread.setAccessible(true);
            if (thread.get(engine) != null) ((Thread) thread.get(engine)).interrupt();
            instance.set(null, null);
        }
        Field handler = MessageHandler.class.getDeclaredField("mInstance");
        handler.setAccessible(true);
        handler.set(null, null);
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds or
     * timeoutMs pass; returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        long last = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (now > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    public static void runFor(long ms) {
        runUntil(() -> false, ms);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
