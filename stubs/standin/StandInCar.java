package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dorvonor.easyriding.data.ble.BleManager;
import com.dorvonor.easyriding.utils.FormatUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the car (the scooter is a device and is not rebuilt): a bonded BLE peripheral made
 * with Robolectric's Bluetooth shadows. It records every write, keeps a small register model that
 * the commands change, answers read-backs and the version query from it, and sends a 20-byte
 * status frame built from it every FRAME_MS, laid out as RndCar reads it:
 * 2-3 max speed rpm (parameter 0x19), 4 state (0x40 locked), 5 mode (register 0x03), 6-7 rpm,
 * 8-9 voltage, 10-13 odometer in wheel turns, 14 flags (1 imperial, 2 register 0x02, 4 cruise,
 * 16 locked), 18 battery percent, 19 zero.
 * A 3432 car (the default) has the FFC1/FFC2 OTA characteristics, acks each write there and
 * reassembles the flashed image; an 8258 car also has the Telink OTA characteristic.
 */
public class StandInCar {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID SERVICE_3432 = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    static final UUID SERVICE_8258 = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long FRAME_MS = 250;
    /** How long the car takes to answer a connection. */
    static final long CONNECT_MS = 1000;
    /** The answer to the version query F04D02: F1 4D 02, then major and minor. */
    static final byte[] VERSION = {(byte) 0xF1, 0x4D, 0x02, 0x01, 0x07};
    private static int cars = 0;

    public final String mac;
    public final boolean is8258;
    private long start;
    private final List<String> writes = new ArrayList<>();
    private final Map<Integer, Integer> registers = new HashMap<>();
    private final Map<Integer, Integer> params = new HashMap<>();
    private boolean locked;
    private long odometer;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback client;
    private BluetoothGattCharacteristic notify;
    private volatile UUID refused;

    private StandInCar(String mac, boolean is8258) {
        this.mac = mac;
        this.is8258 = is8258;
        reset();
    }

    /**
     * Pairs a new car named name with this sandbox's Bluetooth adapter; kind "8258" gives it the
     * Telink OTA characteristic.
     */
    public static StandInCar install(String name, String kind) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A new address each time: RxAndroidBle keeps its devices by address.
        StandInCar car = new StandInCar(String.format("C0:FF:EE:17:91:%02X", ++cars), "8258".equals(kind));
        BluetoothDevice device = adapter.getRemoteDevice(car.mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadow.setGattConnectionInterceptor(car::onConnect);
        return car;
    }

    private synchronized void reset() {
        registers.clear();
        params.clear();
        registers.put(0x02, 1);
        registers.put(0x03, 1);
        params.put(0x19, 0x019C);
        locked = false;
        odometer = 0;
    }

    private void onConnect(BluetoothGatt newGatt) {
        start = System.currentTimeMillis();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService main = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(BleManager.UUID_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        main.addCharacteristic(notify);
        main.addCharacteristic(writable(BleManager.UUID_SET));
        BluetoothGattService ota3432 = new BluetoothGattService(SERVICE_3432, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota3432.addCharacteristic(writable(BleManager.UUID_OTA_3432_FFC1));
        ota3432.addCharacteristic(writable(BleManager.UUID_OTA_3432_FFC2));
        shadow.addDiscoverableService(main);
        shadow.addDiscoverableService(ota3432);
        if (is8258) {
            BluetoothGattService telink = new BluetoothGattService(SERVICE_8258, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            telink.addCharacteristic(writable(BleManager.UUID_OTA_8258));
            shadow.addDiscoverableService(telink);
        }
        shadow.allowCharacteristicNotification(notify);
        client = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        gatt = newGatt;
        radio.schedule(() -> shadow.notifyConnection(mac), CONNECT_MS, TimeUnit.MILLISECONDS);
        radio.scheduleAtFixedRate(this::sendStatus, CONNECT_MS + FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    private static BluetoothGattCharacteristic writable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** Every write so far, in order, as "+ms NAME HEX", ms counted from the connection. */
    public synchronized List<String> writes() {
        return new ArrayList<>(writes);
    }

    /** The command writes (on UUID_SET) so far, in hex. */
    public synchronized List<String> commands() {
        List<String> list = new ArrayList<>();
        for (String w : writes) {
            if (w.contains(" SET ")) list.add(w.substring(w.lastIndexOf(' ') + 1));
        }
        return list;
    }

    /** The firmware image flashed over FFC1/FFC2. */
    public synchronized byte[] image() {
        return image.toByteArray();
    }

    /** Whether a client holds a link to the car: RxAndroidBle ends one by closing its GATT. */
    public boolean linked() {
        BluetoothGatt g = gatt;
        return g != null && !shadowOf(g).isClosed();
    }

    /** Sends one frame now, as the car's board would. */
    public void sendFrame(byte[] frame) {
        radio.execute(() -> send(frame));
    }

    /** From now on the car answers every write to uuid with a failure. */
    public void refuse(UUID uuid) {
        refused = uuid;
    }

    public synchronized long odometer() {
        return odometer;
    }

    private synchronized void onWrite(UUID uuid, byte[] value) {
        String name = uuid.equals(BleManager.UUID_SET) ? "SET"
                : uuid.equals(BleManager.UUID_OTA_3432_FFC1) ? "FFC1"
                : uuid.equals(BleManager.UUID_OTA_3432_FFC2) ? "FFC2" : "OTA8258";
        writes.add("+" + (System.currentTimeMillis() - start) + "ms " + name + " "
                + FormatUtil.byteArrayToHexString(value));
        if (name.equals("FFC1")) {
            image.reset();
        } else if (name.equals("FFC2")) {
            int block = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            if (block * 16 == image.size()) image.write(value, 2, value.length - 2);
        } else if (name.equals("SET")) {
            command(value);
        }
    }

    private void command(byte[] c) {
        int op = c.length > 1 ? c[1] & 0xFF : -1;
        if ((c[0] & 0xFF) != 0xF0) return;
        if (op == 0x4C && c.length >= 4) {
            int value = 0;
            for (int i = c.length - 1; i >= 3; i--) value = value << 8 | (c[i] & 0xFF);
            registers.put(c[2] & 0xFF, value);
        } else if (op == 0x52 && c.length >= 3) {
            for (int i = 3; i + 3 < c.length && (i - 3) / 4 < (c[2] & 0xFF); i += 4) {
                params.put(c[i + 1] & 0xFF, (c[i + 2] & 0xFF) | (c[i + 3] & 0xFF) << 8);
            }
        } else if (op == 0x4D && c.length == 3) {
            int register = c[2] & 0xFF;
            byte[] reply = register == 0x02
                    ? VERSION
                    : new byte[]{(byte) 0xF1, (byte) register, 0x00, registers.getOrDefault(register, 0).byteValue()};
            radio.execute(() -> send(reply));
        } else if (op == 0x41 || op == 0x42) {
            locked = op == 0x41;
        } else if (op == 0x5C && c.length == 5) {
            odometer = little(c, 2);
        } else if (op == 0x66 && c.length == 7 && c[2] == 0x40 && c[3] == 0x04) {
            odometer = little(c, 4);
        } else if (op == 0x66 && c.length == 3 && (c[2] & 0xFF) == 0xFF) {
            reset();
        }
    }

    private static long little(byte[] c, int from) {
        return (c[from] & 0xFF) | (c[from + 1] & 0xFF) << 8 | (c[from + 2] & 0xFF) << 16;
    }

    private synchronized byte[] status() {
        byte[] f = new byte[20];
        int maxRpm = params.getOrDefault(0x19, 0);
        f[2] = (byte) (maxRpm >> 8);
        f[3] = (byte) maxRpm;
        f[4] = (byte) (locked ? 0x40 : 0);
        f[5] = registers.getOrDefault(0x03, 0).byteValue();
        // An 8258 board reports its battery ADC reading, a 3432 board hundredths of a volt.
        int voltage = is8258 ? 700 : 4150;
        f[8] = (byte) (voltage >> 8);
        f[9] = (byte) voltage;
        for (int i = 0; i < 4; i++) f[10 + i] = (byte) (odometer >> (24 - 8 * i));
        f[14] = (byte) ((registers.getOrDefault(0x15, 0) == 0x3E ? 1 : 0)
                | (registers.getOrDefault(0x02, 0) & 1) << 1
                | (registers.getOrDefault(0x17, 0) != 0 ? 4 : 0)
                | (locked ? 16 : 0));
        f[18] = 80;
        return f;
    }

    private void sendStatus() {
        if (linked()) {
            send(status());
        } else {
            radio.shutdown();
        }
    }

    private void send(byte[] value) {
        BluetoothGatt g = gatt;
        if (!linked()) return;
        notify.setValue(value);
        client.onCharacteristicChanged(g, notify);
    }

    /** Sits between the shadow and RxAndroidBle's callback: sees each write, forwards everything. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            client.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onWrite(c.getUuid(), Arrays.copyOf(c.getValue(), c.getValue().length));
            client.onCharacteristicWrite(g, c, c.getUuid().equals(refused) ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            client.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            client.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            client.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            client.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            client.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            client.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            client.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            client.onPhyRead(g, txPhy, rxPhy, status);
        }
    }
}
