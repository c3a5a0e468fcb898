/*
 * Manages one BLE link to a motion controller. scan() reports advertisers of SERVICE to the
 * listener, and connect() opens GATT. The callbacks then discover services, enable DATA
 * notifications through the CCCD and, once that write succeeds, mark the snapshot ready. Each
 * notification is decoded into a new volatile Snapshot that other threads poll, and command()
 * writes single bytes to COMMAND. Every callback checks its handle against the current gatt to
 * ignore stale ones, and failures go through fail() to the main thread, which disconnects and
 * posts a message.
 */
package ir.valvaro.ar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.Collections;
import java.util.UUID;

/**
 * One process-wide instance, created lazily by get(), owns at most one GATT handle at a time.
 */
final class BleController {
    static final UUID SERVICE = UUID.fromString("4f4a1000-a1c0-4c55-9a12-6cbf73040001");
    static final UUID DATA = UUID.fromString("4f4a1001-a1c0-4c55-9a12-6cbf73040001");
    static final UUID COMMAND = UUID.fromString("4f4a1002-a1c0-4c55-9a12-6cbf73040001");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it asks
     * the peripheral to send DATA notifications.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Both methods are only invoked through posts to the main looper, never directly on Bluetooth
     * callback threads.
     */
    interface Listener {
        void found(BluetoothDevice device, String name);

        void changed();
    }

    /**
     * Immutable reading published by swapping the volatile snapshot field, so a reader sees
     * packet, time and ready flag from one consistent moment.
     */
    static final class Snapshot {
        final ControllerPacket packet;
        final long received;
        final int generation;
        final boolean ready;

        Snapshot(ControllerPacket packet, long received, int generation, boolean ready) {
            this.packet = packet;
            this.received = received;
            this.generation = generation;
            this.ready = ready;
        }

        /**
         * True only after notifications are confirmed and a packet arrived under 400 ms ago: a
         * packet received at 10 000 is fresh at 10 350 and stale from 10 400.
         */
        boolean fresh() {
            return ready && packet != null
                    && SystemClock.elapsedRealtime() - received < 400;
        }
    }

    private static BleController instance;

    static synchronized BleController get(Context context) {
        // Keeps the application context rather than the one passed in, since the static instance
        // lives for the whole process.
        if (instance == null) instance = new BleController(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic commands;
    private boolean scanning;
    /**
     * scanGeneration numbers each scan() call so that a 12 s timeout only stops the scan that
     * posted it. generation counts disconnects and is stamped into every snapshot.
     */
    private int scanGeneration;
    private int generation;
    private long announced;
    volatile Listener listener;
    volatile Snapshot snapshot = new Snapshot(null, 0, 0, false);
    volatile String status = "دسته متصل نیست";

    private BleController(Context context) {
        this.context = context;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Sets status immediately on the calling thread; the listener only hears of it later, on the
     * main thread.
     */
    private void say(String value) {
        status = value;
        main.post(() -> {
            Listener current = listener;
            if (current != null) current.changed();
        });
    }

    void scan() {
        // Any earlier scan is stopped first, because all scans share scanCallback.
        stopScan();
        try {
            BluetoothAdapter adapter = adapter();
            if (adapter == null || !adapter.isEnabled()) {
                say("بلوتوث گوشی را روشن کن.");
                return;
            }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                say("جست‌وجوی بلوتوث در دسترس نیست.");
                return;
            }
            // For example, a scan with token 3 followed by another scan makes scanGeneration 4, so
            // the first scan's timeout sees 3 ≠ 4 and leaves the newer scan running.
            int token = ++scanGeneration;
            scanning = true;
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(SERVICE)).build();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
            say("در حال جست‌وجوی Aisa Controller…");
            main.postDelayed(() -> {
                if (scanning && token == scanGeneration) {
                    stopScan();
                    say("جست‌وجو تمام شد؛ دسته را روشن کن و دوباره جست‌وجو کن.");
                }
            }, 12000);
        } catch (SecurityException exception) {
            say("اجازهٔ دستگاه‌های نزدیک / مکان لازم است.");
        } catch (Exception exception) {
            say("جست‌وجوی بلوتوث انجام نشد.");
        }
    }

    void stopScan() {
        if (scanning && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception ignored) {
            }
        }
        scanning = false;
    }

    void connect(BluetoothDevice device) {
        // disconnect() runs first so the old handle is closed and its callbacks become stale
        // before the new handle is assigned.
        disconnect();
        stopScan();
        say("در حال اتصال به دسته…");
        try {
            // autoConnect false makes a direct attempt.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            // The timeout captures this handle, so it only acts if the same connection is still
            // current and has not reached ready within 12 s. A reconnect in between makes it a
            // no-op.
            BluetoothGatt pending = gatt;
            main.postDelayed(() -> {
                if (gatt == pending && !snapshot.ready) {
                    disconnect();
                    say("اتصال کامل نشد؛ دسته را خاموش و روشن کن و دوباره وصل شو.");
                }
            }, 12000);
        } catch (Exception exception) {
            say("اتصال بلوتوث انجام نشد؛ اجازه‌ها را بررسی کن.");
        }
    }

    void disconnect() {
        BluetoothGatt old = gatt;
        // Fields are cleared before closing, so late callbacks from the old handle fail their
        // current != gatt check. They are cleared under receive's lock, so a notification
        // in flight cannot carry the old ready flag into the reset snapshot.
        synchronized (this) {
            gatt = null;
            commands = null;
            // The new generation marks every later snapshot as belonging to a different session
            // than any snapshot before this call.
            generation++;
            snapshot = new Snapshot(null, 0, generation, false);
        }
        if (old != null) {
            try {
                // Exceptions during teardown are swallowed so the status update below is always
                // reached.
                old.disconnect();
                old.close();
            } catch (Exception ignored) {
            }
        }
        say("دسته متصل نیست");
    }

    /**
     * Returns false unless a connection is current, COMMAND was found and notifications were
     * confirmed. True means only that the platform accepted the write request, not that the device
     * acknowledged it. Only the low 8 bits of value are sent, so 257 goes out as 1.
     */
    boolean command(int value) {
        BluetoothGatt currentGatt = gatt;
        BluetoothGattCharacteristic characteristic = commands;
        if (currentGatt == null || characteristic == null || !snapshot.ready) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return currentGatt.writeCharacteristic(characteristic,
                        new byte[]{(byte) value},
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
            }
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(new byte[]{(byte) value});
            return currentGatt.writeCharacteristic(characteristic);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Reports every matching advertisement without de-duplicating, so the listener may receive the
     * same device several times. Devices that advertise no name get the default label.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int type, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = result.getScanRecord() == null ? null
                    : result.getScanRecord().getDeviceName();
            String label = name == null ? "Aisa Controller" : name;
            main.post(() -> {
                Listener current = listener;
                if (current != null) current.found(device, label);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing scanning also makes the pending 12 s timeout do nothing.
            scanning = false;
            say("جست‌وجو ناموفق بود؛ چند لحظه بعد دوباره تلاش کن. (" + errorCode + ")");
        }
    };

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt current, int gattStatus, int state) {
            // Callbacks from a handle that disconnect() or a newer connect() has already replaced
            // are ignored.
            if (current != gatt) return;
            if (gattStatus != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
                fail(current, "ارتباط دسته قطع شد؛ برای ادامه دوباره وصل و تنظیم مرکز کن.");
                return;
            }
            if (state == BluetoothProfile.STATE_CONNECTED) {
                say("اتصال برقرار شد؛ بررسی سرویس حرکت…");
                try {
                    // High priority shortens the connection interval so motion notifications
                    // arrive with less delay.
                    current.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    if (!current.discoverServices()) fail(current, "خواندن سرویس دسته ممکن نشد.");
                } catch (Exception exception) {
                    fail(current, "اجازهٔ بلوتوث موجود نیست.");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt current, int gattStatus) {
            if (current != gatt) return;
            BluetoothGattService service = current.getService(SERVICE);
            if (gattStatus != BluetoothGatt.GATT_SUCCESS || service == null) {
                fail(current, "این دستگاه پروتکل Aisa Controller را ندارد.");
                return;
            }
            BluetoothGattCharacteristic data = service.getCharacteristic(DATA);
            commands = service.getCharacteristic(COMMAND);
            BluetoothGattDescriptor notifyDescriptor = data == null
                    ? null
                    : data.getDescriptor(CCCD);
            if (data == null || notifyDescriptor == null || commands == null) {
                fail(current, "سرویس دسته ناقص است؛ فریم‌ور همراه بازی را نصب کن.");
                return;
            }
            try {
                // Enabling notification locally only routes incoming values to this callback; the
                // CCCD write below is what makes the peripheral start sending.
                if (!current.setCharacteristicNotification(data, true)) {
                    fail(current, "فعال‌کردن دادهٔ حرکت ممکن نشد.");
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int result = current.writeDescriptor(notifyDescriptor,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (result != BluetoothGatt.GATT_SUCCESS) {
                        fail(current, "درخواست دادهٔ حرکت ارسال نشد.");
                    }
                } else {
                    notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!current.writeDescriptor(notifyDescriptor)) {
                        fail(current, "درخواست دادهٔ حرکت ارسال نشد.");
                    }
                }
            } catch (Exception exception) {
                fail(current, "راه‌اندازی دادهٔ حرکت انجام نشد.");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt current, BluetoothGattDescriptor descriptor,
                                      int gattStatus) {
            // The CCCD is the only descriptor written here, so a successful write means
            // notifications are on and command() becomes allowed.
            if (current != gatt) return;
            if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
                fail(current, "دسته ارسال داده را نپذیرفت.");
                return;
            }
            // ready is set with no packet yet, so fresh() stays false until the first DATA
            // notification arrives.
            snapshot = new Snapshot(null, 0, generation, true);
            say("متصل؛ منتظر دادهٔ حسگر…");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt current,
                                            BluetoothGattCharacteristic characteristic) {
            // Older API levels deliver the value on the characteristic object, while the overload
            // below receives it as an argument; both feed receive().
            receive(current, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt current,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            receive(current, characteristic.getUuid(), value);
        }
    };

    private void fail(BluetoothGatt owner, String message) {
        // Only acts if owner is still current, so a late failure from a replaced handle cannot
        // tear down a newer connection. The message is set after disconnect()'s own status, so it
        // is the one left shown.
        main.post(() -> {
            if (gatt == owner) {
                disconnect();
                say(message);
            }
        });
    }

    /**
     * Synchronized with the clearing block in disconnect(). It drops values from stale handles,
     * other characteristics, undecodable payloads and packets whose sequence is not newer than the
     * last one kept, so a duplicate or reordered notification never replaces fresher data. The
     * ready flag carries over from the previous snapshot.
     */
    private synchronized void receive(BluetoothGatt owner, UUID uuid, byte[] bytes) {
        if (owner != gatt || !DATA.equals(uuid)) return;
        ControllerPacket decoded = ControllerPacket.decode(bytes);
        if (decoded == null) return;
        Snapshot old = snapshot;
        if (old.packet != null
                && !ControllerPacket.newer(decoded.sequence, old.packet.sequence)) return;
        long now = SystemClock.elapsedRealtime();
        snapshot = new Snapshot(decoded, now, generation, old.ready);
        // Three states: sensor data not valid, valid but calibrating, and valid and streaming.
        status = decoded.valid
                ? decoded.calibrating
                ? "کالیبراسیون حسگر در حال انجام است"
                : "دسته متصل است؛ دادهٔ حرکت دریافت می‌شود"
                : "دسته وصل است؛ حسگر حرکت آماده نیست";
        // Throttle listener notifications to at most one per 200 ms.
        if (now - announced > 200) {
            // For example, posts at 1 000 and at 1 201 are both sent, while a packet at 1 150 only
            // updates snapshot and status.
            announced = now;
            main.post(() -> {
                Listener current = listener;
                if (current != null) current.changed();
            });
        }
    }
}
