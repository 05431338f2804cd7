package de.brilaro.cewe.resources.layout;

import com.brilaro.wdg.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page layout of the resources: its photo and text boxes, each as a part (0..1) of the page.
 * The photos fill a grid; the text boxes are stacked in a band below it.
 */
public class Template {

	public enum SlotType {
		IMAGE,
		TEXT
	}

	/**
	 * A box of the layout, in parts of the page.
	 */
	public static class Slot {
		private final SlotType type;
		private final RectF rect;

		public Slot(SlotType type, RectF rect) {
			this.type = type;
			this.rect = rect;
		}

		public SlotType getType() {
			return type;
		}

		public RectF getRect() {
			return rect;
		}

		/**
		 * The box placed in the target rectangle.
		 */
		public RectF place(RectF target) {
			return new RectF(target.left + rect.left * target.width(), target.top + rect.top * target.height(),
					target.left + rect.right * target.width(), target.top + rect.bottom * target.height());
		}
	}

	/**
	 * The gap between two boxes and to the edges, as a part of the page.
	 */
	private static final float GAP = 0.04f;
	/**
	 * The height of one text box, as a part of the page.
	 */
	private static final float TEXT_HEIGHT = 0.1f;

	private final int id;
	private final String name;
	private final String layoutCollection;
	private final int imageCount;
	private final int textCount;
	private final List<Slot> slots;

	public Template(int id, String name, String layoutCollection, int imageCount, int textCount) {
		this.id = id;
		this.name = name;
		this.layoutCollection = layoutCollection;
		this.imageCount = imageCount;
		this.textCount = textCount;
		this.slots = Collections.unmodifiableList(createSlots(imageCount, textCount));
	}

	private static List<Slot> createSlots(int images, int texts) {
		List<Slot> slots = new ArrayList<>();
		float photosBottom = 1 - GAP - texts * (TEXT_HEIGHT + GAP);
		if (images > 0) {
			int cols = (int) Math.ceil(Math.sqrt(images));
			int rows = (int) Math.ceil(images / (float) cols);
			float h = (photosBottom - GAP - rows * GAP + GAP) / rows;
			int i = 0;
			for (int r = 0; r < rows; r++) {
				// the last row may hold fewer photos; they share its width
				int inRow = Math.min(cols, images - i);
				float w = (1 - GAP - inRow * GAP) / inRow;
				for (int c = 0; c < inRow; c++, i++) {
					float left = GAP + c * (w + GAP);
					float top = GAP + r * (h + GAP);
					slots.add(new Slot(SlotType.IMAGE, new RectF(left, top, left + w, top + h)));
				}
			}
		}
		for (int t = 0; t < texts; t++) {
			float top = (images > 0 ? photosBottom + GAP : GAP) + t * (TEXT_HEIGHT + GAP);
			slots.add(new Slot(SlotType.TEXT, new RectF(GAP, top, 1 - GAP, top + TEXT_HEIGHT)));
		}
		return slots;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The layout collection (design element) the layout belongs to.
	 */
	public String getLayoutCollection() {
		return layoutCollection;
	}

	public int getImageCount() {
		return imageCount;
	}

	public int getTextCount() {
		return textCount;
	}

	public List<Slot> getSlots() {
		return slots;
	}

	@Override
	public String toString() {
		return name + " (" + imageCount + " photos, " + textCount + " texts)";
	}
}
