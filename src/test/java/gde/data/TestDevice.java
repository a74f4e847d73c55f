/*
 * Builds an IDevice as a dynamic proxy so that RecordSet can be created without HoTTAdapter. Each
 * call is answered by method name alone: the names "m0" to "m26", unit "u", all visible, the same
 * colour, a new MeasurementType, and translateValue returns its value argument unchanged. Every
 * other method returns null.
 */
package gde.data;

import gde.device.IDevice;
import gde.device.MeasurementType;

import java.lang.reflect.Proxy;

/**
 * A device of 27 measurements "m0".."m26" [u] that translates values 1:1, GPS in slots 22/23; HoTTAdapter can't be built yet.
 */
public class TestDevice {

	public static IDevice create() {
		return (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] { IDevice.class }, (proxy, method, args) -> {
			String[] names = new String[27];
			for (int i = 0; i < names.length; i++) names[i] = "m" + i;
			switch (method.getName()) {
			case "getMeasurementNames": return names;
			case "getMeasurementUnits": return java.util.Collections.nCopies(27, "u").toArray(new String[0]);
			case "getMeasurementVisibilities": return java.util.Collections.nCopies(27, true).toArray(new Boolean[0]);
			case "getMeasurementColors": return java.util.Collections.nCopies(27, 0xFFFF0000).toArray(new Integer[0]);
			case "getGpsRelatedOrdinals": return new int[] { 22, 23, 3, 7 };
			case "getMeasurement": return new MeasurementType();
			// args[1] is the value passed to translateValue(record, value), so display values
			// equal the values given.
			case "translateValue": return args[1];
			default: return null;
			}
		});
	}
}
