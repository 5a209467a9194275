/*
 * Another name for a plain list of screens, used as navigation history.
 */
package com.soldavel.mppos

import com.soldavel.mppos.ui.Screen

typealias NavigationStack = List<Screen>
