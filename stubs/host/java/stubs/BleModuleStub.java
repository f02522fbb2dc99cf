package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.gizwits.gizwifisdk.api.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for a BLE module on the Robolectric host. It advertises its mac, product key and work
 * status to the scan callbacks registered with the adapter's LE scanner, serves a GATT service
 * with a command and a notify characteristic, reads the app's 20-byte writes by the frame's
 * length field and answers each command of the frame protocol from its own state, posting its
 * answers on the main looper. Settings give it a refused login, a busy or other-type OTA state,
 * a held partial transfer, a wait after a package, refusals and ignored commands.
 */
public class BleModuleStub {
    public static final UUID SERVICE_UUID = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_UUID = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb");
    private static final int ADVERTISE_INTERVAL = 500;
    private static final int REBOOT_TIME = 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String mac;
    private final String productKey;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic commandChar = new BluetoothGattCharacteristic(COMMAND_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final List<JSONObject> attrs = new ArrayList<>();
    private final Map<String, Integer> values = new LinkedHashMap<>();

    public String passcode = "1234567890";
    public String moduleHardVer = "BLE00001";
    public String moduleSoftVer = "04020001";
    public String mcuHardVer = "MCU00001";
    public String mcuSoftVer = "00000001";
    public int workStatus = 0;
    public int packageMaxLen = 128;
    public int maxFirmwareSize = 64 * 1024;
    /** Settings: a login answered 1, OTA state busy, the OTA type reported (0 answers the type asked). */
    public boolean refuseLogin;
    public boolean busy;
    public int reportedOtaType;
    /** Settings: control commands left unanswered; the package after which state 4 and then 0x52 come. */
    public boolean ignoreControl;
    public int waitAfterPackage = -1;
    /** Settings: the state of the reply to package failPackage (1, 2 or 5). */
    public int failPackage = -1;
    public int failPackageState = 5;
    /** Setting: the product key that the pre-check accepts (null: the advertised one). */
    public String otaProductKey;

    private volatile boolean advertising;
    private volatile boolean powered = true;
    private volatile BluetoothGatt linkGatt;
    private volatile BluetoothGattCallback linkCallback;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private int incomingLength = -1;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] otaMd5;
    private int otaLength;
    private int otaType;
    private String otaVersion;
    private final List<Integer> packagesReceived = new ArrayList<>();

    /**
     * mac as "AA:BB:CC:DD:EE:01", productKey as 32 hex characters, productJson the product file.
     */
    public BleModuleStub(String mac, String productKey, String productJson) throws Exception {
        this.mac = mac;
        this.productKey = productKey;
        JSONArray list = new JSONObject(productJson).getJSONArray("attrs");
        for (int i = 0; i < list.length(); i++) {
            attrs.add(list.getJSONObject(i));
            values.put(list.getJSONObject(i).getString("name"), 0);
        }
        service.addCharacteristic(commandChar);
        service.addCharacteristic(notifyChar);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("GizBle_" + mac.substring(mac.length() - 5).replace(":", ""));
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public void startAdvertising() {
        if (advertising) return;
        advertising = true;
        main.post(advertise);
    }

    public void stopAdvertising() {
        advertising = false;
        main.removeCallbacks(advertise);
    }

    public boolean isLinked() {
        return linkGatt != null;
    }

    public synchronized int value(String name) {
        return values.get(name);
    }

    /**
     * Sets a data point on the module's side; a linked app gets a report (0x91).
     */
    public synchronized void setValue(String name, int value) {
        values.put(name, value);
        if (isLinked()) send(0, 0x91, p0(0x04));
    }

    /**
     * Holds the first bytes of a transfer as if an earlier upgrade had stopped there.
     */
    public synchronized void holdPartialTransfer(byte[] data) {
        received.reset();
        received.write(data, 0, data.length);
    }

    /**
     * The package numbers received, in order, for this stand-in's checks.
     */
    public synchronized List<Integer> packagesReceived() {
        return new ArrayList<>(packagesReceived);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!advertising) return;
            if (powered && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            main.postDelayed(this, ADVERTISE_INTERVAL);
        }
    };

    /**
     * Flags, then manufacturer data of the new format: [6][mac], [16][product key], [1][status].
     */
    private byte[] advertisement() {
        byte[] macBytes = Utils.hexStringToBytes(mac.replace(":", ""));
        byte[] pkBytes = Utils.hexStringToBytes(productKey);
        ByteArrayOutputStream manufacturer = new ByteArrayOutputStream();
        manufacturer.write(macBytes.length);
        manufacturer.write(macBytes, 0, macBytes.length);
        manufacturer.write(pkBytes.length);
        manufacturer.write(pkBytes, 0, pkBytes.length);
        manufacturer.write(1);
        manufacturer.write(workStatus);
        byte[] data = manufacturer.toByteArray();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 1, 6}, 0, 3);
        record.write(data.length + 1);
        record.write(0xFF);
        record.write(data, 0, data.length);
        record.write(0);
        return record.toByteArray();
    }

    /**
     * Called inside connectGatt: the link comes up later, on the main looper.
     */
    private void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new LinkCallback(appCallback));
        shadowGatt.addDiscoverableService(service);
        main.post(() -> {
            if (!powered || !advertising) return;
            synchronized (BleModuleStub.this) {
                linkGatt = gatt;
                linkCallback = appCallback;
                incoming.reset();
                incomingLength = -1;
            }
            shadowGatt.notifyConnection(mac);
        });
    }

    /**
     * Hands the app's callbacks on, posting link changes as a real stack does, and reads writes.
     */
    private class LinkCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        LinkCallback(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == linkGatt) linkGatt = null;
            main.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == linkGatt && COMMAND_UUID.equals(characteristic.getUuid())) {
                receive(characteristic.getValue());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /**
     * Collects 20-byte chunks into one frame by its length field; padding after it is dropped.
     */
    private synchronized void receive(byte[] chunk) {
        if (incomingLength < 0 && !(chunk.length > 4 && chunk[0] == 0 && chunk[1] == 0 && chunk[2] == 0 && chunk[3] == 3)) {
            return;
        }
        incoming.write(chunk, 0, chunk.length);
        byte[] data = incoming.toByteArray();
        if (incomingLength < 0) {
            int len = 0;
            int pos = 4;
            int shift = 0;
            int code;
            do {
                code = data[pos++] & 0xFF;
                len |= (code & 0x7F) << shift;
                shift += 7;
            } while ((code & 0x80) != 0);
            incomingLength = pos + len;
        }
        if (data.length < incomingLength) return;
        byte[] frame = Arrays.copyOf(data, incomingLength);
        incoming.reset();
        incomingLength = -1;
        int pos = 4;
        while ((frame[pos] & 0x80) != 0) pos++;
        pos++;
        int flag = frame[pos];
        int cmd = ((frame[pos + 1] & 0xFF) << 8) | (frame[pos + 2] & 0xFF);
        answer(flag, cmd, Arrays.copyOfRange(frame, pos + 3, frame.length));
    }

    private void answer(int flag, int cmd, byte[] content) {
        switch (cmd) {
            case 0x06:
                send(0, 0x07, passcode.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x08:
                boolean ok = !refuseLogin && Arrays.equals(content, passcode.getBytes(StandardCharsets.US_ASCII));
                send(0, 0x09, new byte[]{(byte) (ok ? 0 : 1)});
                break;
            case 0x13:
                send(0, 0x14, hardwareInfo());
                break;
            case 0x41:
                otaType = reportedOtaType != 0 ? reportedOtaType : content[0];
                String ver = otaType == 1 ? moduleSoftVer : mcuSoftVer;
                send(0, 0x42, new byte[]{(byte) otaType, (byte) (busy ? 1 : 0), (byte) ver.charAt(ver.length() - 1)});
                break;
            case 0x43:
                preCheck(content);
                break;
            case 0x45:
                int offset = Utils.toInt(Arrays.copyOfRange(content, 0, 4));
                byte[] kept = Arrays.copyOf(received.toByteArray(), Math.min(offset, received.size()));
                received.reset();
                received.write(kept, 0, kept.length);
                send(0, 0x46, Utils.intToByteArray(received.size()));
                break;
            case 0x47:
                otaPackage(content);
                break;
            case 0x93:
                control(flag, content);
                break;
            default:
                break;
        }
    }

    private byte[] hardwareInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String ver : new String[]{moduleHardVer, moduleSoftVer, mcuHardVer, mcuSoftVer}) {
            out.write(Utils.stringToBytes(ver, 8), 0, 8);
        }
        out.write(new byte[16], 0, 16);
        byte[] info = "ble".getBytes(StandardCharsets.US_ASCII);
        out.write(0);
        out.write(info.length);
        out.write(info, 0, info.length);
        byte[] pk = productKey.getBytes(StandardCharsets.US_ASCII);
        out.write(0);
        out.write(pk.length);
        out.write(pk, 0, pk.length);
        return out.toByteArray();
    }

    /**
     * pk length, pk, version (8), MD5 (16), length (4), CRC32 (4).
     */
    private void preCheck(byte[] content) {
        int pkLen = content[0] & 0xFF;
        String pk = new String(content, 1, pkLen, StandardCharsets.US_ASCII);
        int pos = 1 + pkLen;
        otaVersion = new String(content, pos, 8, StandardCharsets.US_ASCII);
        otaMd5 = Arrays.copyOfRange(content, pos + 8, pos + 24);
        otaLength = Utils.toInt(Arrays.copyOfRange(content, pos + 24, pos + 28));
        String current = otaType == 2 ? mcuSoftVer : moduleSoftVer;
        int status = 0;
        if (!pk.equals(otaProductKey != null ? otaProductKey : productKey)) {
            status = 1;
        } else if (otaVersion.compareTo(current) <= 0) {
            status = 2;
        } else if (otaLength > maxFirmwareSize) {
            status = 3;
        }
        packagesReceived.clear();
        byte[] held = received.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(held);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(status);
        reply.write(Utils.intToByteArray(held.length), 0, 4);
        reply.write(Utils.intToByteArray((int) crc.getValue()), 0, 4);
        reply.write(packageMaxLen >> 8);
        reply.write(packageMaxLen);
        send(0, 0x44, reply.toByteArray());
    }

    /**
     * number (2), length (2), CRC16 (2), data; answers number and state, then 0x50 after the last.
     */
    private void otaPackage(byte[] content) {
        int number = ((content[0] & 0xFF) << 8) | (content[1] & 0xFF);
        int length = ((content[2] & 0xFF) << 8) | (content[3] & 0xFF);
        byte[] crc = Arrays.copyOfRange(content, 4, 6);
        byte[] data = Arrays.copyOfRange(content, 6, content.length);
        packagesReceived.add(number);
        int state = 0;
        if (number == failPackage) {
            state = failPackageState;
        } else if (number != received.size() / packageMaxLen) {
            state = 1;
        } else if (length != data.length) {
            state = 2;
        } else if (!Arrays.equals(crc, crc16(data))) {
            state = 3;
        } else {
            received.write(data, 0, data.length);
            if (number == waitAfterPackage) state = 4;
        }
        send(0, 0x48, new byte[]{content[0], content[1], (byte) state});
        if (state == 4) {
            main.postDelayed(() -> send(0, 0x52, new byte[]{0}), 1000);
        } else if (state == 0 && received.size() >= otaLength) {
            complete();
        }
    }

    private void complete() {
        boolean md5Ok;
        try {
            md5Ok = Arrays.equals(MessageDigest.getInstance("MD5").digest(received.toByteArray()), otaMd5);
        } catch (Exception e) {
            md5Ok = false;
        }
        send(0, 0x50, new byte[]{(byte) (md5Ok ? 0 : 2)});
        received.reset();
        if (!md5Ok) return;
        final BluetoothGatt gatt = linkGatt;
        main.postDelayed(() -> {
            synchronized (BleModuleStub.this) {
                if (otaType == 2) {
                    mcuSoftVer = otaVersion;
                } else {
                    moduleSoftVer = otaVersion;
                }
                powered = false;
            }
            if (gatt != null) shadowOf(gatt).notifyDisconnection(mac);
            main.postDelayed(() -> powered = true, REBOOT_TIME);
        }, 200);
    }

    /**
     * CRC-16/CCITT-FALSE of the package data, big-endian.
     */
    private static byte[] crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i)) & 1) == 1;
                boolean top = ((crc >> 15) & 1) == 1;
                crc = (crc << 1) & 0xFFFF;
                if (top ^ bit) crc ^= 0x1021;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    /**
     * sn (4), [00, did length, did] when flag is 1, then P0: 0x01 write or 0x02 read.
     */
    private void control(int flag, byte[] content) {
        if (ignoreControl) return;
        int head = flag == 1 ? 6 + (content[5] & 0xFF) : 4;
        byte[] prefix = Arrays.copyOf(content, head);
        byte[] p0 = Arrays.copyOfRange(content, head, content.length);
        if (p0.length > 0 && p0[0] == 0x01) {
            List<JSONObject> writable = new ArrayList<>();
            for (JSONObject attr : attrs) {
                if ("status_writable".equals(attr.optString("type"))) writable.add(attr);
            }
            int pos = 1 + (writable.size() + 7) / 8;
            for (int i = 0; i < writable.size(); i++) {
                boolean wide = "uint16".equals(writable.get(i).optString("data_type"));
                int value = wide ? ((p0[pos] & 0xFF) << 8) | (p0[pos + 1] & 0xFF) : p0[pos] & 0xFF;
                pos += wide ? 2 : 1;
                if ((p0[1 + i / 8] & (1 << (i % 8))) != 0) {
                    synchronized (this) {
                        values.put(writable.get(i).optString("name"), value);
                    }
                }
            }
            send(flag, 0x94, prefix);
            send(0, 0x91, p0(0x04));
        } else if (p0.length > 0 && p0[0] == 0x02) {
            send(flag, 0x94, concat(prefix, p0(0x03)));
        }
    }

    private synchronized byte[] p0(int action) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(action);
        for (JSONObject attr : attrs) {
            int value = values.get(attr.optString("name"));
            if ("uint16".equals(attr.optString("data_type"))) out.write(value >> 8);
            out.write(value);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Frames the answer and notifies it in chunks of 20 bytes on the main looper.
     */
    private void send(int flag, int cmd, byte[] content) {
        int len = 3 + content.length;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{0, 0, 0, 3}, 0, 4);
        do {
            int code = len & 0x7F;
            len >>= 7;
            frame.write(len > 0 ? code | 0x80 : code);
        } while (len > 0);
        frame.write(flag);
        frame.write(cmd >> 8);
        frame.write(cmd);
        frame.write(content, 0, content.length);
        final byte[] data = frame.toByteArray();
        final BluetoothGatt gatt = linkGatt;
        final BluetoothGattCallback callback = linkCallback;
        if (gatt == null) return;
        main.post(() -> {
            if (gatt != linkGatt) return;
            for (int i = 0; i < data.length; i += 20) {
                notifyChar.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + 20)));
                callback.onCharacteristicChanged(gatt, notifyChar);
            }
        });
    }
}
