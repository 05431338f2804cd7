package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

/**
 * What a touch gesture in the editor does: nothing yet, a tool on the selected area (move, rotate,
 * scale at an edge or corner, the photo inside it, swap its content), a tap on an area info, or a
 * change of the view (pan and zoom, or a product's own view tool).
 */
public class ToolMode
{
	public enum TMType
	{
		NONE,
		SEL_AREA_MOVE,
		SEL_AREA_ROTATE,
		SEL_AREA_SCALE_TOP,
		SEL_AREA_SCALE_BOTTOM,
		SEL_AREA_SCALE_LEFT,
		SEL_AREA_SCALE_RIGHT,
		SEL_AREA_SCALE_TOPLEFT,
		SEL_AREA_SCALE_TOPRIGHT,
		SEL_AREA_SCALE_BOTTOMLEFT,
		SEL_AREA_SCALE_BOTTOMRIGHT,
		SEL_AREA_INNER_MATRIX,
		SEL_AREA_CUSTOM,
		SEL_AREA_SWAP_CONTENT,
		ANY_AREA_INFO,
		VIEW_VIEW,
		VIEW_CUSTOM
	}

	public static final ToolMode NONE = new ToolMode(TMType.NONE);
	public static final ToolMode SEL_AREA_MOVE = new ToolMode(TMType.SEL_AREA_MOVE);
	public static final ToolMode SEL_AREA_ROTATE = new ToolMode(TMType.SEL_AREA_ROTATE);
	public static final ToolMode SEL_AREA_SCALE_TOP = new ToolMode(TMType.SEL_AREA_SCALE_TOP);
	public static final ToolMode SEL_AREA_SCALE_BOTTOM = new ToolMode(TMType.SEL_AREA_SCALE_BOTTOM);
	public static final ToolMode SEL_AREA_SCALE_LEFT = new ToolMode(TMType.SEL_AREA_SCALE_LEFT);
	public static final ToolMode SEL_AREA_SCALE_RIGHT = new ToolMode(TMType.SEL_AREA_SCALE_RIGHT);
	public static final ToolMode SEL_AREA_SCALE_TOPLEFT = new ToolMode(TMType.SEL_AREA_SCALE_TOPLEFT);
	public static final ToolMode SEL_AREA_SCALE_TOPRIGHT = new ToolMode(TMType.SEL_AREA_SCALE_TOPRIGHT);
	public static final ToolMode SEL_AREA_SCALE_BOTTOMLEFT = new ToolMode(TMType.SEL_AREA_SCALE_BOTTOMLEFT);
	public static final ToolMode SEL_AREA_SCALE_BOTTOMRIGHT = new ToolMode(TMType.SEL_AREA_SCALE_BOTTOMRIGHT);
	public static final ToolMode SEL_AREA_INNER_MATRIX = new ToolMode(TMType.SEL_AREA_INNER_MATRIX);
	public static final ToolMode SEL_AREA_CUSTOM = new ToolMode(TMType.SEL_AREA_CUSTOM);
	public static final ToolMode SEL_AREA_SWAP_CONTENT = new ToolMode(TMType.SEL_AREA_SWAP_CONTENT);
	public static final ToolMode ANY_AREA_INFO = new ToolMode(TMType.ANY_AREA_INFO);
	public static final ToolMode VIEW_VIEW = new ToolMode(TMType.VIEW_VIEW);
	public static final ToolMode VIEW_CUSTOM = new ToolMode(TMType.VIEW_CUSTOM);

	public final TMType type;

	private ToolMode(TMType type)
	{
		this.type = type;
	}

	/**
	 * True for the eight handles that scale the selected area.
	 */
	public boolean isAreaScale()
	{
		switch (type)
		{
			case SEL_AREA_SCALE_TOP:
			case SEL_AREA_SCALE_BOTTOM:
			case SEL_AREA_SCALE_LEFT:
			case SEL_AREA_SCALE_RIGHT:
			case SEL_AREA_SCALE_TOPLEFT:
			case SEL_AREA_SCALE_TOPRIGHT:
			case SEL_AREA_SCALE_BOTTOMLEFT:
			case SEL_AREA_SCALE_BOTTOMRIGHT:
				return true;
			default:
				return false;
		}
	}

	@Override
	public String toString()
	{
		return type.name();
	}
}
