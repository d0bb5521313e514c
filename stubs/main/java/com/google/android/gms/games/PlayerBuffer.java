// Stand-in for Google Play Games' PlayerBuffer (sign-in service, not served here): the local
// player has no connected players.
package com.google.android.gms.games;

import java.util.ArrayList;

public class PlayerBuffer extends ArrayList<Player> {
	public void release() {
		clear();
	}
}
