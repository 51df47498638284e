/*
 * Returns a new, empty MapEvent on each call; no instance is shared.
 */
package cmg.services.mapevent;

/**
 * Creates map events.
 */
public class MapEventFactory {

	public static MapEvent createMapEvent() {
		return new MapEvent();
	}
}
