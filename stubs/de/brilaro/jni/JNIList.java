// Stands in for the maker's JNI list interface: a list whose elements live on the native side,
// reached by index.
package de.brilaro.jni;

public interface JNIList<T> {
	int size();

	void add(int index, T elem);

	void remove(int index);

	void clear();

	T get(int index);

	void set(int index, T elem);
}
