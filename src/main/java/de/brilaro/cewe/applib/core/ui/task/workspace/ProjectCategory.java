/*
 * Groups project types into the categories that workspace tabs filter by, and maps a single type
 * back to its category. fromType checks the categories in declaration order and returns the first
 * whose type list contains the type, or null if none does.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;

public enum ProjectCategory {
    PUREBOOK(ProjectType.PUREBOOK),
    PHOTOBOOK(ProjectType.PHOTOBOOK),
    PHOTO(ProjectType.PHOTODESK_XTCI, ProjectType.PHOTODESK_OMS, ProjectType.PRINT_CREATIVE),
    PHOTOSCREEN(ProjectType.PHOTOSCREEN, ProjectType.POSTER, ProjectType.WALLDECO),
    CARD(ProjectType.CARD),
    POSTCARD(ProjectType.POSTCARD),
    CALENDAR(ProjectType.CALENDAR, ProjectType.ADVENT_CALENDAR),
    MOBILECASE(ProjectType.CASES),
    EVENTBOX(ProjectType.EVENTBOX),
    /**
     * Declared with no types, so fromType can never return it.
     */
    DAMAGED();

    /**
     * values() returns a new array on every call, so it is read once for fromType.
     */
    private static final ProjectCategory[] VALUES = ProjectCategory.values();
    private ProjectType[] types;

    ProjectCategory(final ProjectType... types) {
        this.types = types;
    }

    public ProjectType[] getTypes() {
        return this.types;
    }

    public static ProjectCategory fromType(final ProjectType type) {
        for (ProjectCategory category : VALUES) {
            for (ProjectType t : category.types) {
                if (t == type) {
                    return category;
                }
            }
        }

        return null;
    }

}
