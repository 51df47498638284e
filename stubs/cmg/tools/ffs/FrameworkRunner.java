package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the test tool: inits the plugin with a settings file, execs one request a line of
 * standard input (key=value pairs) and prints each result. Arguments: plugin class, settings file.
 */
public class FrameworkRunner {

	public static void main(String[] args) throws Exception {
		AbstractFramework plugin = (AbstractFramework) Class.forName(args[0]).newInstance();
		Properties properties = new Properties();
		properties.load(new FileReader(args[1]));
		Map<String, Object> settings = new HashMap<String, Object>();
		for (String name : properties.stringPropertyNames()) {
			settings.put(name, properties.getProperty(name));
		}
		List<String> missing = new ArrayList<String>(plugin.getMandatoryArguments());
		missing.removeAll(settings.keySet());
		if (!missing.isEmpty()) {
			System.err.println(args[1] + " lacks the mandatory arguments " + missing);
			System.exit(1);
		}
		plugin.init(true, settings);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().length() == 0) {
				continue;
			}
			Map<String, Object> data = new HashMap<String, Object>();
			for (String pair : line.trim().split("\\s+")) {
				String[] keyValue = pair.split("=", 2);
				data.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
			System.out.println(plugin.exec(data, new Result()));
		}
		plugin.terminate();
	}
}
