package com.dravilix.freecell.solitaire;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dravilix.card.games.freecell.solitaire.free";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "all";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.1";
}
