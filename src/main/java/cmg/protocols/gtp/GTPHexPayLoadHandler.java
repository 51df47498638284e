package cmg.protocols.gtp;

import cmg.services.mapevent.MapEvent;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

/**
 * Makes the Data Record Packet from GTPDataRecords, records in hex separated by commas: the number
 * of records, data record format 1, format version 0 in 2 octets, then each record as a 2-octet
 * length and its octets.
 */
public class GTPHexPayLoadHandler implements GTPPayLoadHandler {

	private Logger logger;

	public byte[] getPayLoad(MapEvent event) throws GTPValidationException {
		String[] hexRecords = String.valueOf(event.get("GTPDataRecords")).split(",");
		ByteArrayOutputStream payLoad = new ByteArrayOutputStream();
		payLoad.write(hexRecords.length);
		payLoad.write(1);
		payLoad.write(0);
		payLoad.write(0);
		for (String record : hexRecords) {
			if (!record.matches("(\\p{XDigit}{2})+")) {
				throw new GTPValidationException("GTPDataRecords missing or not hex: " + record);
			}
			payLoad.write(record.length() / 2 >> 8);
			payLoad.write(record.length() / 2);
			for (int i = 0; i < record.length(); i += 2) {
				payLoad.write(Integer.parseInt(record.substring(i, i + 2), 16));
			}
		}
		return payLoad.toByteArray();
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
