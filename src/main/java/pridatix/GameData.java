/*
 * The music player: one looping track at a time, 1 on the map, 2 in battle and 3 in the shop,
 * read from /res/<track>.mid. Where the machine cannot play sound, the game goes on silent.
 */
package pridatix;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameData {
    private Player player;

    /**
     * Stops the current track and starts the given one; loopCount -1 loops it until leave.
     */
    public void enter(int track, int loopCount) {
        leave();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/res/" + track + ".mid"), "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            leave();
        }
    }

    public void leave() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
