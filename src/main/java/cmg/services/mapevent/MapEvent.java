package cmg.services.mapevent;

import java.util.HashMap;

/**
 * The named values of one event, such as the data of a request.
 */
public class MapEvent extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
