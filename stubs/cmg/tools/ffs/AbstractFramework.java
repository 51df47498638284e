package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for the test tool's plugin API, which this project does not have: the base class of a
 * framework plugin, with the members the GTP plugin uses.
 */
public abstract class AbstractFramework {

	private final Logger logger;

	public AbstractFramework(String name) {
		logger = Logger.getLogger(name);
	}

	public abstract void init(boolean shallLogData, Map<String, Object> arguments) throws Exception;

	public abstract Result exec(Map<String, Object> data, Result result);

	public abstract void terminate();

	public abstract List<String> getMandatoryArguments();

	public Logger getLogger() {
		return logger;
	}

	public void logWarning(String message) {
		logger.warning(message);
	}

	public String exceptionMessage(Exception e) {
		return String.valueOf(e);
	}

	/**
	 * @return the value as a String, null when absent
	 */
	public String getValueFromKey(String key, Map<String, Object> map) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}
}
