package de.brilaro.cewe.applib.core.utils;

import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

/**
 * Wrapps a large fixed float array so you can intercept reallocations more easily.
 * Uses a bitmask to store the metadata, whitch must be quickly available.
 */
public class FloatArrayWrapper {
	/**
	 * This backing array is handed out by base(). Indices returned by allocate point into it.
	 */
	float[] elements;
	/**
	 * One bit per float: bit k of word i marks element i * 32 + k as used. For example, 100 floats
	 * need (100 + 31) / 32 = 4 words.
	 */
	int[] freeCells;
	int size;

	public FloatArrayWrapper(int numOfFloats) {
		this.elements = new float[numOfFloats];
		this.freeCells = new int[(numOfFloats + 31) / 32];
		this.size = numOfFloats;
	}

	/**
	 * Searches a free piece of elements and marks them as used. Usually you want to fill your
	 * values into the array.
	 *
	 * @return The index of the first element or -1
	 */
	public int allocate(int num) {
		// A run must fit inside a single int word, which is why num is capped at 32.
		if (num > 32 || num < 0) {
			throw new RuntimeException("cannot allocate this much: " + num);
		}

		// This builds num low bits, e.g. num 8 gives 0xFF.
		int mask = 0;
		for (int i = 0; i < num; i++) {
			mask = (mask << 1) | 1;
		}
		int firstIndex = -1;

		for (int i = 0; i < freeCells.length; i++) {
			// k runs from 0 to 32 - num, e.g. num 8 tries offsets 0..24, so a run never crosses a
			// word boundary.
			for (int k = 0; k <= 32 - num; k++) {
				if ((freeCells[i] & (mask << k)) != 0) {
					continue;
				}
				// no we have space: lets mark it as used
				firstIndex = i * 32 + k;
				// The last word can cover bit positions past size. A run reaching there is
				// rejected and reported as -1.
				if (firstIndex + num > size) {
					firstIndex = -1;
					break;
				}
				freeCells[i] |= mask << k;
				return firstIndex;
			}
		}

		return firstIndex;
	}

	public float[] base() {
		return elements;
	}

	/**
	 * Writes 8 floats as (x, y) pairs, in the vertex order drawn below, starting at the given
	 * offset.
	 */
	static void rect4_to_floats(RectF r, float[] coords, int rectStartOffsetInTotalArray) {
		// vertex order:
		// 0---1
		// |  /|
		// | / |
		// |/  |
		// 3---2
		// ---> 0,1,2,3
		// ########## RECT 4 #########
		coords[rectStartOffsetInTotalArray + 0] = r.left;
		coords[rectStartOffsetInTotalArray + 1] = r.top;

		coords[rectStartOffsetInTotalArray + 2] = r.right;
		coords[rectStartOffsetInTotalArray + 3] = r.top;

		coords[rectStartOffsetInTotalArray + 4] = r.right;
		coords[rectStartOffsetInTotalArray + 5] = r.bottom;

		coords[rectStartOffsetInTotalArray + 6] = r.left;
		coords[rectStartOffsetInTotalArray + 7] = r.bottom;
		// ########## RECT 4 #########
	}

	static void rect4_to_floats(Rect r, float[] coords, int rectStartOffsetInTotalArray) {
		// vertex order:
		// 0---1
		// |  /|
		// | / |
		// |/  |
		// 3---2
		// ---> 0,1,2,3
		// ########## RECT 4 #########

		coords[rectStartOffsetInTotalArray + 0] = r.left;
		coords[rectStartOffsetInTotalArray + 1] = r.top;

		coords[rectStartOffsetInTotalArray + 2] = r.right;
		coords[rectStartOffsetInTotalArray + 3] = r.top;

		coords[rectStartOffsetInTotalArray + 4] = r.right;
		coords[rectStartOffsetInTotalArray + 5] = r.bottom;

		coords[rectStartOffsetInTotalArray + 6] = r.left;
		coords[rectStartOffsetInTotalArray + 7] = r.bottom;
		// ########## RECT 4 #########
	}

	/**
	 * Reserves 8 floats for the four vertices. When there is no room, it returns -1 and writes
	 * nothing.
	 */
	public int allocRect4(RectF rect) {
		int index = allocate(4 * 2);
		if (index >= 0) {
			rect4_to_floats(rect, base(), index);
		}

		return index;
	}
	public int allocRect4(Rect rect) {
		int index = allocate(4 * 2);
		if (index >= 0) {
			rect4_to_floats(rect, base(), index);
		}

		return index;
	}

}
