import java.io.InputStream;

/**
 * Opens resources relative to the game's main class.
 *
 */
public final class ResourceLoader {

	/**
	 * Load a resource and return it as a stream.
	 * 
	 * @param resourceName Resource name
	 * @return Input stream of resource
	 */
	public static InputStream openResource(final String resourceName) {
		// The name resolves relative to the canvas class. The result is null when the resource is
		// missing.
		return BaseGameCanvas.instance.getClass().getResourceAsStream(resourceName);
	}
}
