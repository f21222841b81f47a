/*
 * Drives a USB serial barcode scanner identified by a stored vendor/product id pair, which the
 * device picker sets or restore loads from saved JSON. connect registers a broadcast receiver for
 * permission results and attach/detach events, then calls tryConnect. tryConnect finds a matching
 * attached device, asks the user for USB permission and opens it as a 9600-baud 8N1 serial port.
 * The receiver completes the pending permission request, reconnects on attach and closes on
 * detach. Incoming bytes are decoded as US-ASCII, trimmed and posted as scanner events through the
 * handler. disconnect unregisters the receiver and then closes the port.
 */
package com.elderen.android.sdk.equipment.impl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.equipment.Equipment;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.equipment.UsbDeviceListActivity;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class COMScanner extends Equipment<UsbDevice> implements ScannerEquipment {

	public final static String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	public final static String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

	/**
	 * Message codes that ctsCallback and dsrCallback send to the equipment handler.
	 */
	public final static int CTS_CHANGE = 1;
	public final static int DSR_CHANGE = 2;

	/**
	 * The same action string is put on the PendingIntent in tryConnect and in the receiver filter
	 * in connect, so the permission result comes back to usbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = ElderenPlatform.instance().getPackageName()+".USB_PERMISSION";

	/**
	 * Set only while a permission request is pending; the receiver feeds the granted device into
	 * it, and its observer settles tryConnect's emitter and then resets the field to null.
	 */
	private PublishSubject<UsbDevice> connectionSubject = null;

	private UsbManager usbManager;
	private UsbDeviceConnection connection;
	private UsbSerialDevice serialPort;

	/**
	 * -1 means no device has been chosen; the attach handler reconnects only when both ids are
	 * positive.
	 */
	private int vendorId = -1;
	private int productId = -1;

	/**
	 * Collects bytes from the port; it is created anew on each successful open, before the read
	 * callback is attached.
	 */
	private ByteArrayOutputStream outputStream;

	private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action == null)
				return;

			final Bundle bundle = intent.getExtras();
			if (bundle == null)
				return;
			final UsbDevice device = bundle.getParcelable(UsbManager.EXTRA_DEVICE);

			// If permission is granted and nothing is bound yet, the device goes to the pending
			// subject. Otherwise the subject completes with no value, so tryConnect yields false,
			// and close releases any open connection.
			if (action.equals(ACTION_USB_PERMISSION)) {
				// A result without EXTRA_PERMISSION_GRANTED counts as denied.
				boolean permissionGranted = bundle.containsKey(UsbManager.EXTRA_PERMISSION_GRANTED)
						? bundle.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)
						: false;
				if (permissionGranted && getDevice() == null && device != null) {
					if (connectionSubject != null) {
						connectionSubject.onNext(device);
						connectionSubject.onComplete();
					}
				} else  {
					if (connectionSubject != null)
						connectionSubject.onComplete();

					close().subscribe(new DisposableSingleObserver<Boolean>() {
						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
						}

						@Override
						public void onSuccess(Boolean aBoolean) {
						}
					});



				}
			} else if (action.equals(ACTION_USB_ATTACHED)) {
				// Reconnects on its own only when no device is bound and a device was chosen
				// earlier.
				if (getDevice() == null && vendorId > 0 && productId > 0) {
					tryConnect().subscribe(new DisposableSingleObserver<Boolean>() {
						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
						}

						@Override
						public void onSuccess(Boolean aBoolean) {
						}
					});
				}
			} else if (action.equals(ACTION_USB_DETACHED)) {
				// Closes only when the detached device is the bound one; other USB devices going
				// away are ignored.
				if (getDevice() != null && getDevice().equals(device)) {
					close().subscribe(new DisposableSingleObserver<Boolean>() {
						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
						}

						@Override
						public void onSuccess(Boolean aBoolean) {
						}
					});
				}
			}
		}
	};

	private boolean usbReceiverRegistered = false;

	public COMScanner(ClientHelper clientHelper) {
		super(clientHelper);

		this.usbManager = (UsbManager) clientHelper.getContext().getSystemService(Context.USB_SERVICE);
	}

	public UsbManager getUsbManager() {
		return usbManager;
	}

	public UsbDeviceConnection getConnection() {
		return connection;
	}

	public UsbSerialDevice getSerialPort() {
		return serialPort;
	}

	@Override
	public Single<Boolean> connect() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(ACTION_USB_DETACHED);
		filter.addAction(ACTION_USB_ATTACHED);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getClientHelper().getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else 
			getClientHelper().getContext().registerReceiver(usbReceiver, filter);
		
		this.usbReceiverRegistered = true;

		// synchronizeDevice runs after every attempt, and the original status is passed through,
		// so a device that could not be opened still ends as false.
		return this.tryConnect().flatMap(status -> {
			return this.synchronizeDevice().andThen(Single.just(status));
		}).subscribeOn(getScheduler());
	}

	@Override
	public Single<Boolean> tryConnect() {
		// A bound device is returned at once. Otherwise the first attached device matching both
		// ids is chosen and permission is requested. With no match the Maybe completes empty, and
		// toSingle(false) turns that into false.
		return Maybe.<UsbDevice>create(emitter -> {
			if (getDevice() != null) {
				emitter.onSuccess(getDevice());
				return;
			}

			final HashMap<String, UsbDevice> usbDevices = this.usbManager.getDeviceList();
			UsbDevice usbDevice = null;
			if (usbDevices != null && !usbDevices.isEmpty()) {
				for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
					UsbDevice device = entry.getValue();

					if (device.getVendorId() == vendorId && device.getProductId() == productId) {
						usbDevice = device;
						break;
					}
				}
			}

			if (usbDevice != null) {
				Intent intent = new Intent(ACTION_USB_PERMISSION);
				// Setting the package limits delivery of the permission broadcast to this app.
				intent.setPackage(getClientHelper().getContext().getPackageName());

				// FLAG_MUTABLE в Android 12 обязателен
				PendingIntent permissionIntent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					permissionIntent = PendingIntent.getBroadcast(
							getClientHelper().getContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
				} else {
					permissionIntent = PendingIntent.getBroadcast(
							getClientHelper().getContext(), 0, intent, 0);
				}

				// The subject links the asynchronous permission broadcast to this emitter. onNext
				// binds the device, and onComplete emits the bound device or completes empty.
				connectionSubject = PublishSubject.create();
				connectionSubject.subscribe(new DisposableObserver<UsbDevice>() {
					@Override
					public void onNext(UsbDevice usbDevice) {
						setDevice(usbDevice);
					}

					@Override
					public void onError(Throwable e) {
						emitter.onError(e);
					}

					@Override
					public void onComplete() {
						if (getDevice() != null)
							emitter.onSuccess(getDevice());
						else 
							emitter.onComplete();
						
						connectionSubject = null;
					}
				});

				usbManager.requestPermission(usbDevice, permissionIntent);

			} else 
				emitter.onComplete();
		}).flatMap(device -> {
			if (device == null) 
				return Maybe.just(false);
			
			boolean open = false;
			// A new port is opened only when none exists. If a port is already open, open stays
			// false, no further read callback is attached and the result is false.
			if (this.serialPort == null) {
				// A leftover connection without a port is closed before a new one is opened.
				if (this.connection != null) {
					this.connection.close();
					this.connection = null;
				}
				
				this.connection = this.usbManager.openDevice(device);
				this.serialPort = UsbSerialDevice.createUsbSerialDevice(device, this.connection);
				// createUsbSerialDevice may return null for a device it cannot drive. On any
				// failure both the port and the connection are released, so the next attempt
				// starts from nothing.
				if (this.serialPort != null && this.serialPort.open()) {
					open = true;
					// Fixed line settings: 9600 baud, 8 data bits, 1 stop bit, no parity, no flow
					// control. The scanner has to use the same settings for its bytes to decode.
					this.serialPort.setBaudRate(9600);
					
					this.serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
					this.serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
					this.serialPort.setParity(UsbSerialInterface.PARITY_NONE);
					this.serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
					
					this.serialPort.getCTS(ctsCallback);
					this.serialPort.getDSR(dsrCallback);
				} else {
					this.serialPort = null;
					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
					}
				}
			}

			if (open) {
				// The buffer must exist before read() attaches usbReadCallback, which writes to
				// it.
				this.outputStream = new ByteArrayOutputStream();
				this.getSerialPort().read(usbReadCallback);
			}
			
			return Maybe.just(open);
		}).toSingle(false).subscribeOn(getScheduler());
	}
	
	/**
	 * The bound device is cleared first, so the receiver's getDevice()==null checks see the
	 * scanner as disconnected. Then the connection and the port are closed, and any exception is
	 * reported through the emitter. The receiver stays registered.
	 */
	public Single<Boolean> close() {
		return Single.<Boolean>create(emitter -> {
			try {
				setDevice(null);
				
				if (this.connection != null) {
					this.connection.close();
					this.connection = null;
				}
				
				if (this.serialPort != null) {
					this.serialPort.close();
					this.serialPort = null;
				}

				emitter.onSuccess(true);
			} catch (Exception e) {
				e.printStackTrace();
				emitter.onError(e);
			}
		}).subscribeOn(getScheduler());
	}
	
	@Override
	public Single<Boolean> disconnect() {
		// The flag keeps the receiver from being unregistered twice; Android throws
		// IllegalArgumentException for a receiver that is not registered.
		if (this.usbReceiverRegistered) {
			getClientHelper().getContext().unregisterReceiver(usbReceiver);
			this.usbReceiverRegistered = false;
		}
		
		return close();
	}

	@Override
	public String save() {
		JsonObject result = new JsonObject();
		
		result.addProperty("vendorId", this.vendorId);
		result.addProperty("productId", this.productId);
		
		return result.toString();
	}
	

	@Override
	public void restore(String data) {
		if (data != null) {
			JsonElement jsonElement = JsonParser.parseString(data);
			if (jsonElement != null && jsonElement.isJsonObject()) {
				JsonObject jsonObject = jsonElement.getAsJsonObject();
				
				JsonElement vendorIdJE = jsonObject.get("vendorId");
				if (vendorIdJE != null && !vendorIdJE.isJsonNull()) 
					this.vendorId = vendorIdJE.getAsInt();
				
				JsonElement productIdJE = jsonObject.get("productId");
				if (productIdJE != null && !productIdJE.isJsonNull()) 
					this.productId = productIdJE.getAsInt();
			} 
		} else {
			this.vendorId = -1;
			this.productId = -1;
		}
	}
	
	@Override
	public EquipmentHelper.EquipmentType getType() {
		return EquipmentHelper.EquipmentType.SCANNER;
	}
	
	@Override
	public String getDriverName() {
		return "Сканер COM";
	}

	@Override
	public String getAddress() {
		if (getDevice() != null)
			return String.format(Locale.getDefault(), "%s (%s)", this.getDevice().getProductName(), this.getDevice().getManufacturerName());
		else
			return null;
	}
	
	@Override
	public Intent startDevicePickActivity() {
		return new Intent(getClientHelper().getContext(), UsbDeviceListActivity.class);
	}
	
	@Override
	public void onDevicePickActivityResult(Intent data) {
		if (data != null && data.hasExtra("extras.device")) {
			UsbDevice device = data.getParcelableExtra("extras.device");
			if (device != null) {
				this.vendorId = device.getVendorId();
				this.productId = device.getProductId();
			}
		}
	}

	/**
	 * Each chunk is written to the buffer and drained at once, so every read callback gives one
	 * event. A barcode that arrives in two USB reads therefore gives two events.
	 */
	private UsbSerialInterface.UsbReadCallback usbReadCallback = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] data) {
			if (data != null && data.length > 0) {
				try {
					outputStream.write(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (outputStream.size() > 0) {
					final byte[] buffer = outputStream.toByteArray();
					
					outputStream.reset();
					
					if (buffer.length > 0) {
						// Posted through the handler so event bus subscribers receive it on the
						// handler's thread; trim drops surrounding whitespace such as CR/LF
						// terminators.
						getHandler().post(() -> {
							ScannerEquipment.OnDataReceived scannerEvent = new ScannerEquipment.OnDataReceived(COMScanner.this, new String(buffer, StandardCharsets.US_ASCII).trim());
							ElderenPlatform.instance().getEventBus().post(scannerEvent);
						});
					}
				}
			}
		}
	};

	/**
	 * Only signals that the line changed; the new isCTS or isDSR value is not passed on.
	 */
	private UsbSerialInterface.UsbCTSCallback ctsCallback = isCTS -> {
		COMScanner.this.getHandler().obtainMessage(CTS_CHANGE).sendToTarget();
	};

	private UsbSerialInterface.UsbDSRCallback dsrCallback = isDSR -> {
		COMScanner.this.getHandler().obtainMessage(DSR_CHANGE).sendToTarget();
	};

}
