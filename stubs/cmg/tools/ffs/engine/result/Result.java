package cmg.tools.ffs.engine.result;

/**
 * Stand-in for the test tool's result of one request: its status, its time and the traffic both
 * ways.
 */
public class Result {

	private String status = "NOT EXECUTED";

	private long startTime;

	private long stopTime;

	private Object outgoingTrafficData = "";

	private Object incommingTrafficData = "";

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	public void markAsOK() {
		status = "OK";
	}

	public void markAsFailed() {
		status = "FAILED";
	}

	public void markAsTimeout() {
		status = "TIMEOUT";
	}

	public void markAsException(Exception e) {
		status = "EXCEPTION " + e;
	}

	public void setOutgoingTrafficData(Object data) {
		outgoingTrafficData = data;
	}

	public void setIncommingTrafficData(Object data) {
		incommingTrafficData = data;
	}

	public Object getIncommingTrafficData() {
		return incommingTrafficData;
	}

	public String getStatus() {
		return status;
	}

	public String toString() {
		return status + (stopTime > 0 ? " in " + (stopTime - startTime) + " ms" : "") + "\nOutgoing: "
				+ outgoingTrafficData + "\nIncoming: " + incommingTrafficData;
	}
}
