/*
 * Exposes the app's package-scoped C2D_MESSAGE permission name as a string constant for code that
 * needs it.
 */
package com.dravilix.freecell.solitaire;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dravilix.card.games.freecell.solitaire.free.permission.C2D_MESSAGE";
    }
}
