package de.brilaro.cewe.applib.core.ui.task.editor.projectengine;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;

/**
 * The part of the editor's engine controller that does not depend on the product: what it tells
 * the screen (rendering, selection, history, view port, invalidation). Ctx is the context the
 * objects live in (the group shown).
 */
public abstract class AbsProjectEngineController<Ctx>
{
	private ListenerOnRender<Ctx> mListenerRender;
	private ListenerOnSelectObject mListenerOnSelectObject;
	private ListenerHistory mListenerHistory;
	private ListenerOnInvalidate<Ctx> mListenerOnInvalidate;
	private ListenerOnSetViewport mListenerOnSetViewport;
	private ListenerOnClickObjSel mListenerOnClickObjSel;

	/**
	 * Told about each rendering of the context shown.
	 */
	public interface ListenerOnRender<Ctx>
	{
		void onRender();

		/**
		 * The progress of the rendering, 0..1.
		 */
		void onRender(float state);

		void onRendered(Ctx context);

		void onRenderFailed(Throwable e);
	}

	public interface ListenerOnSelectObject
	{
		void onSelectObject(String objId);

		void onClearSelection();
	}

	/**
	 * Told when an undo snapshot was taken and after an undo or redo (with the action undone or
	 * redone).
	 */
	public interface ListenerHistory
	{
		void onUndoSnapshot();

		void onUndo(HistoryAction action);

		void onRedo(HistoryAction action);
	}

	public interface ListenerOnInvalidate<Ctx>
	{
		void onInvalidate(Ctx context);
	}

	public interface ListenerOnSetViewport
	{
		void onSetViewport(int viewWidth, int viewHeight);
	}

	/**
	 * The selected object was tapped again (to edit it).
	 */
	public interface ListenerOnClickObjSel
	{
		void onClickObjSel(String objId);
	}

	public void setListenerRender(ListenerOnRender<Ctx> listener)
	{
		mListenerRender = listener;
	}

	public void setListenerOnSelectObject(ListenerOnSelectObject listener)
	{
		mListenerOnSelectObject = listener;
	}

	public void setListenerHistory(ListenerHistory listener)
	{
		mListenerHistory = listener;
	}

	public void setListenerOnInvalidate(ListenerOnInvalidate<Ctx> listener)
	{
		mListenerOnInvalidate = listener;
	}

	public void setListenerOnSetViewport(ListenerOnSetViewport listener)
	{
		mListenerOnSetViewport = listener;
	}

	public void setListenerOnClickObjSel(ListenerOnClickObjSel listener)
	{
		mListenerOnClickObjSel = listener;
	}

	protected void dispatchOnRender()
	{
		if (mListenerRender != null)
		{
			mListenerRender.onRender();
		}
	}

	protected void dispatchOnRendered(Ctx context)
	{
		if (mListenerRender != null)
		{
			mListenerRender.onRender(1f);
			mListenerRender.onRendered(context);
		}
	}

	protected void dispatchOnRenderFailed(Throwable e)
	{
		if (mListenerRender != null)
		{
			mListenerRender.onRenderFailed(e);
		}
	}

	protected void dispatchOnSelectObject(String objId)
	{
		if (mListenerOnSelectObject != null)
		{
			mListenerOnSelectObject.onSelectObject(objId);
		}
	}

	protected void dispatchOnClearSelection()
	{
		if (mListenerOnSelectObject != null)
		{
			mListenerOnSelectObject.onClearSelection();
		}
	}

	protected void dispatchOnUndoSnapshot()
	{
		if (mListenerHistory != null)
		{
			mListenerHistory.onUndoSnapshot();
		}
	}

	protected void dispatchOnUndo(HistoryAction action)
	{
		if (mListenerHistory != null)
		{
			mListenerHistory.onUndo(action);
		}
	}

	protected void dispatchOnRedo(HistoryAction action)
	{
		if (mListenerHistory != null)
		{
			mListenerHistory.onRedo(action);
		}
	}

	protected void dispatchOnInvalidate(Ctx context)
	{
		if (mListenerOnInvalidate != null)
		{
			mListenerOnInvalidate.onInvalidate(context);
		}
	}

	protected void dispatchOnSetViewport(int viewWidth, int viewHeight)
	{
		if (mListenerOnSetViewport != null)
		{
			mListenerOnSetViewport.onSetViewport(viewWidth, viewHeight);
		}
	}

	protected void dispatchOnClickObjSel(String objId)
	{
		if (mListenerOnClickObjSel != null)
		{
			mListenerOnClickObjSel.onClickObjSel(objId);
		}
	}
}
