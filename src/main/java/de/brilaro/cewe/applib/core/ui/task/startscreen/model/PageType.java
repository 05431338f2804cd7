/*
 * Start-screen page kinds, each paired with a fixed uri name. Two lookup maps are filled in static
 * blocks. fromUriName resolves uri names only, while fromString accepts either the constant name
 * or the uri name, and both return null for unknown keys.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.model;

import java.util.HashMap;
import java.util.Map;

public enum PageType
{
  WELCOME("welcome"),
  BOOK("photobook"),
  CALENDAR("calendar"),
  CALENDAR_ADVENT("advent_calender"),
  WALL_ART("wall_picture"),
  GREETING_CARDS("greeting_cards"),
  CASES("cases"),
  FOTO("photo"),
  POSTCARD("postcard"),
  INSTANTPRINT("dfm"),
  GIFT("more"),
  MORE_APPS("more_apps"),
  EVENTBOX_VALENTINE("eventbox_valentine"),
  EVENTBOX_EASTER("eventbox_easter");

  /**
   * Declared after the constants, so by the time the static blocks run every constant exists and
   * values() is complete.
   */
  private static final Map<String, PageType> stringToEnum = new HashMap<>();
  private static final Map<String, PageType> uriNameToEnum = new HashMap<>();
  static
  {
    // Map constant names and uri names to enum constants
    for (PageType op : values())
    {
      stringToEnum.put(op.toString(), op);
      stringToEnum.put(op.getUriName(), op);
    }
  }

  static
  {
    for (PageType type : values())
    {
      uriNameToEnum.put(type.getUriName(), type);
    }
  }

  private String uriName;

  PageType(String uriName)
  {
    this.uriName = uriName;
  }

  public String getUriName()
  {
    return uriName;
  }

  public static PageType fromUriName(String uriName)
  {
    return uriNameToEnum.get(uriName);
  }

  public static PageType fromString(String string)
  {
    return stringToEnum.get(string);
  }

}
