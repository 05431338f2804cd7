package de.brilaro.cewe.applib.core.ui.views.actionbar;

/**
 * Implemented by a context (usually the activity) that owns the action bar menu; MenuContainer.get
 * finds it along the ContextWrapper chain.
 */
public interface IMenuProvider {

    MenuContainer getMenuContainer();
}
