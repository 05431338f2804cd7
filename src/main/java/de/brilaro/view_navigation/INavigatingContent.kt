package de.brilaro.view_navigation

/**
 * A view that is given the navigation showing it, so it can forward to another view.
 */
interface INavigatingContent {
    var navigation: INavigation?
}
