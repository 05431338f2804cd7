package std;

/**
 * Something that feeds its content into a HashCalculator.
 */
public interface Hashable {
	void hash(HashCalculator calculator);
}
