/*
 * Lists the card readers an app can offer and builds a manager for the one chosen. getReaders
 * always returns the eight built-in CardReaderInfo entries, then adds paired Bluetooth devices
 * matched by address prefix or name. findManager makes one EmvProcessingService per call and wraps
 * the presenter for non-Miura types. It then hands both to createFromType, which loads the type's
 * managerClassName through the thread's context class loader. A manager class with a public
 * constructor taking only a ReaderConfigContext gets every value through that object; otherwise
 * its no-argument constructor runs and init receives everything except the processing service and
 * proprietary config.
 */
package com.ixrenor.android.sdk.reader;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.impl.EmvProcessingService;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class CardReaderFactory implements Serializable {

    private static final Logger LOG = LoggerUtil.create(CardReaderFactory.class);

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static List<CardReaderInfo> getReaders() {
		List<CardReaderInfo> infos = new ArrayList<CardReaderInfo>();
		// test reader
		infos.add(CardReaderInfo.TEST);
		// UniLight reader
		infos.add(CardReaderInfo.UNILIGHT);
		// IDTech reader
		infos.add(CardReaderInfo.IDTECH);
        // Wizarpos reader
		infos.add(CardReaderInfo.WIZARPOS);
        // Gaosi-seed magnetic stripe card reader
		infos.add(CardReaderInfo.GDSEED);
        // Gaosi-seed light chip card reader
		infos.add(CardReaderInfo.GDSEED_LIGHT);
        // BBPOS android card readers
		infos.add(CardReaderInfo.BBPOS);
        //DRD50 payment terminal
        infos.add(CardReaderInfo.DRD50);

		// bluetooth reader
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no default adapter, or with Bluetooth turned off, only the built-in entries are
		// returned and no exception is raised.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			// If there are paired devices
			if (pairedDevices != null) {
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {
					String deviceAddress = device.getAddress();
                    // A null name becomes empty so the startsWith checks below can't throw; the
                    // CardReaderInfo objects still receive the raw, possibly null, name.
                    String deviceName = device.getName() != null ? device.getName() : "";
					LOG.debug("BT device: {} - {}", device.getName(), deviceAddress);
					// The branches are tested in order, so a device joins at most one of them; the
					// address test comes first, so a device matching this prefix and also named
					// "PP..." is listed as P25.
					if (deviceAddress.startsWith("00:12:6F")) {
						// P25
						CardReaderInfo reader = new CardReaderInfo(device.getName(), CardReaderType.P25, deviceAddress);
						infos.add(reader);
						LOG.debug("Found p25 reader: {}", reader);
                    } else if (deviceName.startsWith("PP")) {
                        // Datecs MPED400
                        CardReaderInfo reader = new CardReaderInfo(device.getName(), CardReaderType.MPED_400, deviceAddress);
                        infos.add(reader);
                        LOG.debug("Found Datecs MPED-400 reader: {}", reader);

                        // Each MPED-400 match adds two entries with the same address, the second
                        // typed MPED_400_DEMO and named with a " demo" suffix.
                        infos.add(new CardReaderInfo(device.getName() + " demo", CardReaderType.MPED_400_DEMO, deviceAddress));
					} else if (deviceAddress.startsWith("20:13") || deviceName.toLowerCase().startsWith("miura")) { // miura
						CardReaderInfo reader = new CardReaderInfo(device.getName(), CardReaderType.MIURA, deviceAddress);
						infos.add(reader);
						LOG.debug("Found Miura reader: {}", reader);
					}
				}
			}
		}
		return infos;
	}

    public static ICardReaderManager findManager(
            Context aContext,
            CardReaderInfo aInfo,
            ICardReaderPresenter aPresenter,
            BigDecimal aAmount,
            String aCurrency,
            Object aProprietaryReaderConfig
    ) {
        // A null aInfo is reported before any service is made; aContext is read next, so it must
        // be non-null too.
        if (aInfo == null) {
            throw new IllegalStateException("CardReaderInfo is null");
        }

        LocationManager locationManager =
                (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
        // The same service instance goes into the wrapping presenter and into the manager, so both
        // share it for the sale.
        EmvProcessingService svc = new EmvProcessingService(
                locationManager, aInfo, aAmount, aCurrency
        );

        // Every type except the Miura ones gets its presenter wrapped, so that accepted cards start
        // online processing. A Miura reader runs its own sale, so its presenter is passed through unwrapped.
        if (aInfo.type != CardReaderType.MIURA && aInfo.type != CardReaderType.MIURA_RXTX) {
            aPresenter = new OnlineProcessingPresenter(aPresenter, svc);
        }

        return CardReaderFactory.createFromType(
                aInfo.type, aContext, aInfo, aPresenter, aAmount, aCurrency, svc,
                aProprietaryReaderConfig
        );
    }

    /**
     * Any failure while finding or invoking a constructor becomes an IllegalStateException,
     * including exceptions from the constructor, from init or from a failed cast; only a missing
     * class gets its own message.
     */
    private static ICardReaderManager createFromType(
            CardReaderType aType,
            Context aContext,
            CardReaderInfo aInfo,
            ICardReaderPresenter aPresenter,
            BigDecimal aAmount,
            String aCurrency,
            IProcessingService aProcessingService,
            Object aProprietaryReaderConfig
    ) {
        LOG.debug("Creating reader manager {}, " + aType);
        ICardReaderManager result;
        String className = aType.managerClassName;
        try {
            // The cast is unchecked: a class that doesn't implement ICardReaderManager still loads
            // and fails only when the instance is assigned, inside the inner catch.
            Class<? extends ICardReaderManager> clazz = (Class<? extends ICardReaderManager>) Thread.currentThread().getContextClassLoader().loadClass(className);
            try {
                Constructor<? extends ICardReaderManager> constructor = findConstructor(clazz, ReaderConfigContext.class);
                if(constructor != null) {
                    ReaderConfigContext ctx = new ReaderConfigContext.Builder()
                            .amount(aAmount)
                            .currency(aCurrency)
                            .context(aContext)
                            .presenter(aPresenter)
                            .readerInfo(aInfo)
                            .processingService(aProcessingService)
                            .proprietaryConfig(aProprietaryReaderConfig)
                            .build();
                    result = constructor.newInstance(ctx);
                } else {
                    // This path needs a public no-argument constructor, and the manager receives
                    // neither the processing service nor the proprietary config.
                    result = clazz.newInstance();
                    result.init(aContext, aInfo, aPresenter, aAmount, aCurrency);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Can't invoke constructor for class " + className, e);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Manager class " + className + " not found", e);
        }
        return result;
    }

    /**
     * Returns the first public constructor whose only parameter type is exactly aParameterType; a
     * subclass or supertype parameter does not match, and null means none was found.
     */
    private static Constructor<? extends ICardReaderManager> findConstructor(
            Class<? extends ICardReaderManager> aClass,
            Class<ReaderConfigContext> aParameterType) {
        Constructor<?>[] constructors = aClass.getConstructors();
        Class<?>[] params;
        for (Constructor<?> constructor : constructors) {
            params = constructor.getParameterTypes();
            if(params != null && params.length == 1 && params[0] == aParameterType) {
                return (Constructor<? extends ICardReaderManager>)constructor;
            }
        }
        return null;
    }

}
