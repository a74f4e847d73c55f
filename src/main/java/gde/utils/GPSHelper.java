package gde.utils;

import gde.data.Record;
import gde.data.RecordSet;

/**
 * GPS calculations over a record set.
 */
public class GPSHelper {

	/**
	 * @return the first point index (within the scope window) where latitude and longitude are both set, the window size if none
	 */
	public static int getStartIndexGPS(RecordSet recordSet, int latitudeOrdinal, int longitudeOrdinal) {
		Record latitude = recordSet.get(latitudeOrdinal);
		Record longitude = recordSet.get(longitudeOrdinal);
		int size = recordSet.getRecordDataSize(false);
		for (int i = 0; i < size; i++) {
			if (latitude.get(i) != 0 && longitude.get(i) != 0) return i;
		}
		return size;
	}
}
