package std;

/**
 * Something that holds resources until destroy() is called.
 */
public interface Destroyable {
	void destroy();
}
