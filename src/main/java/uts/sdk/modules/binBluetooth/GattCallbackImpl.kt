/*
 * Adapts Android's BluetoothGattCallback to an AndroidPeripheral by forwarding every overridden
 * GATT event to the owner's matching underscore-prefixed method and dropping the BluetoothGatt
 * argument. Characteristics are passed on as UUID strings. For descriptor writes, the UUID passed
 * on is that of the descriptor's parent characteristic.
 */
package uts.sdk.modules.binBluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

// Forwards GATT events to the owning peripheral.
open class GattCallbackImpl(
  private val owner: AndroidPeripheral
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(_gatt: BluetoothGatt, status: Int, newState: Int) {
        owner._onConnectionStateChange(status, newState)
    }

    override fun onServicesDiscovered(_gatt: BluetoothGatt, status: Int) {
        owner._onServicesDiscovered(status)
    }

    override fun onCharacteristicRead(
        _gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // A null characteristic value is passed as an empty byte array, so the owner receives a
        // non-null array here and in the change callback.
        owner._onCharacteristicRead(
            characteristic.uuid.toString(),
            characteristic.value ?: ByteArray(0),
            status
        )
    }

    override fun onCharacteristicWrite(
        _gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        owner._onCharacteristicWrite(
            characteristic.uuid.toString(),
            status
        )
    }

    override fun onDescriptorWrite(
        _gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        // The event is reported under the UUID of the descriptor's characteristic, not under the
        // descriptor's own UUID.
        owner._onDescriptorWrite(
            descriptor.characteristic.uuid.toString(),
            status
        )
    }

    override fun onCharacteristicChanged(
        _gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        owner._onCharacteristicChanged(
            characteristic.uuid.toString(),
            characteristic.value ?: ByteArray(0)
        )
    }

    override fun onReadRemoteRssi(_gatt: BluetoothGatt, rssi: Int, status: Int) {
        owner._onReadRemoteRssi(rssi, status)
    }

    override fun onMtuChanged(_gatt: BluetoothGatt, mtu: Int, status: Int) {
        owner._onMtuChanged(mtu, status)
    }

    /**
     * The status argument is not forwarded, so only the two PHY values reach the owner.
     */
    override fun onPhyUpdate(_gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
        owner._onPhyUpdate(txPhy, rxPhy)
    }
}
