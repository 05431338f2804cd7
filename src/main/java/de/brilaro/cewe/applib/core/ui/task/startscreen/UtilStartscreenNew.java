package de.brilaro.cewe.applib.core.ui.task.startscreen;

import android.content.Context;

import de.brilaro.android.core.utils.UtilJKVC;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers that keep the start screen's active tab and per-screen scroll positions in
 * transient storage, all under keys scoped to this class.
 */
public class UtilStartscreenNew
{
  /**
   * Ids of screens whose scroll position was saved or queued for saving, with no duplicates;
   * clearSavedStartScreenSelectionState resets each of them to 0.
   */
  private static List<String> sVisitedStartscreenClasses = new ArrayList<>();

  public static Integer loadActiveTab(Context c)
  {
    try
    {
      return (Integer) UtilJKVC.getInstance().loadDataTransient("savedTab", UtilStartscreenNew.class).get();
    }
    catch (InterruptedException | ExecutionException e)
    {
      // Null means no tab could be loaded because the load failed or was interrupted.
      return null;
    }
  }

  /**
   * Saves the index of the active Tab.
   */
  public static void saveActiveTab(Context c, int activeTab)
  {
    UtilJKVC.getInstance().saveDataTransient("savedTab", UtilStartscreenNew.class, (Integer)activeTab);
  }

  /**
   * Removes the saved state of the active Tab.
   */
  public static void removeSavedActiveTab(Context c)
  {
    UtilJKVC.getInstance().removeDataTransient("savedTab", UtilStartscreenNew.class);
  }

  /**
   * Clears all saved ScrollPositions and the saved state.
   */
  public static void clearSavedStartScreenSelectionState(Context context)
  {
    // Each reset below goes through the ordered write queue, so it lands after any scroll save
    // that was requested earlier.
    UtilJKVC.getInstance().saveDataTransient("savedState", UtilStartscreenNew.class, null);

    List<String> visited;
    synchronized (sVisitedStartscreenClasses)
    {
      visited = new ArrayList<>(sVisitedStartscreenClasses);
    }
    for (String strId : visited)
    {
      saveLastStartScreenScrollPos(strId, 0);
    }
  }

  /**
   * Ticket counter: each save draws the next number when it is requested.
   */
  static AtomicInteger sWriteOrder = new AtomicInteger();

  /**
   * Number of the ticket allowed to write now; it only ever grows by one per finished save.
   */
  static AtomicInteger sCurrentWriter = new AtomicInteger();

  /**
   * Returns the last saved ScrollPosition of the insertet startscreen.
   * 
   * @param context
   *          Application context
   * @param strId
   *          Identifying String for the startscreen
   * @return The scroll position
   */
  public static int loadLastStartScreenScrollPos(Context context, String strId)
  {
    try
    {
      // When nothing is stored, the cast unboxes null and throws NullPointerException, which is
      // caught below and gives 0 like the other failures.
      int scroll = (int) UtilJKVC.getInstance().loadDataTransient("lastScrollPos|" + strId, UtilStartscreenNew.class).get();
      Log.d(UtilStartscreenNew.class, "Load scroll pos " + strId + "  = " + scroll);
      return scroll;
    }
    catch (NullPointerException | InterruptedException | ExecutionException e)
    {
      return 0;
    }
  }

  /**
   * Saves the last ScrollPosition from the given startscreen.
   * 
   * @param strId
   *          Identifying String for the startscreen
   * @param scrollPos
   *          ScrollPosition to save (or 0 to remove)
   */
  public static void saveLastStartScreenScrollPos(String strId, int scrollPos)
  {
    // writes are executed strictly in the order they were requested
    final int order = sWriteOrder.getAndIncrement();
    synchronized (sVisitedStartscreenClasses)
    {
      if (!sVisitedStartscreenClasses.contains(strId))
      {
        sVisitedStartscreenClasses.add(strId);
      }
    }
    GCD.submit("saveScrollPos", () -> {
      InterruptedException ex = null;
      synchronized (sCurrentWriter)
      {
        // Wait until every earlier ticket has finished. An interrupt is only recorded so the loop
        // keeps waiting and the order is kept.
        while (sCurrentWriter.get() != order)
        {
          try
          {
            sCurrentWriter.wait();
          }
          catch (InterruptedException e)
          {
            ex = e;
          }
        }
      }

      try
      {
        if (ex != null)
        {
          // The interrupt is raised only after this task's turn has come, so the finally block
          // still hands the turn on.
          throw ex;
        }

        Log.d(UtilStartscreenNew.class, "Save scroll pos " + strId + "  = " + scrollPos);

        UtilJKVC.getInstance().saveDataTransient("lastScrollPos|" + strId, UtilStartscreenNew.class, scrollPos);

        synchronized (sVisitedStartscreenClasses)
        {
          if (!sVisitedStartscreenClasses.contains(strId))
          {
            sVisitedStartscreenClasses.add(strId);
          }
        }
      }
      finally
      {
        synchronized (sCurrentWriter)
        {
          // Advancing even after a failure keeps later tickets from waiting forever.
          sCurrentWriter.incrementAndGet();
          sCurrentWriter.notifyAll();
        }
      }

      return null;
    });
  }
}
