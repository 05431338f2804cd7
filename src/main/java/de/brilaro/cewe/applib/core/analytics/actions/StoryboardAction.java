package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Page actions in the storyboard.
 */
public enum StoryboardAction {
    PAGE_MOVE, PAGE_DELETE,
}
