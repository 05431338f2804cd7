// Stands in for the maker's JNI list wrapper: a java.util.List view of a JNIList.
package de.brilaro.jni;

import java.util.AbstractList;

public class JNIObjectList<T> extends AbstractList<T> {
	private final JNIList<T> mList;

	public JNIObjectList(JNIList<T> list) {
		mList = list;
	}

	@Override
	public T get(int index) {
		return mList.get(index);
	}

	@Override
	public int size() {
		return mList.size();
	}

	@Override
	public void add(int index, T element) {
		mList.add(index, element);
	}

	@Override
	public T set(int index, T element) {
		T old = mList.get(index);
		mList.set(index, element);
		return old;
	}

	@Override
	public T remove(int index) {
		T old = mList.get(index);
		mList.remove(index);
		return old;
	}

	@Override
	public void clear() {
		mList.clear();
	}
}
