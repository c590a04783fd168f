/*
 * Walks the skirmish menu through its side, map and speed choices and checks the fields and the
 * saved record. It then starts the battle and checks the map, the player's side and where the
 * cursor lands.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 3: the skirmish choices are saved, and Start opens the battle on the chosen map. */
public class SkirmishTest extends GameTest {
    @Test
    public void choicesAreSavedAndStartOpensTheChosenMap() throws Exception {
        StarWars_BFTR game = GameDriver.game();
        GameDriver.toSkirmishMenu();
        GameDriver.choose(38);
        GameDriver.waitFor(22);
        GameDriver.choose(39);
        GameDriver.waitFor(21);
        GameDriver.choose(57);
        GameDriver.waitFor(23);
        GameDriver.choose(60);
        GameDriver.waitFor(21);
        GameDriver.choose(61);
        GameDriver.waitFor(24);
        GameDriver.choose(62);
        GameDriver.waitFor(21);
        assertEquals("side", 1, game.playerSide);
        assertEquals("map", 3, game.mapChoice);
        assertEquals("speed", 1, game.aiSpeed);
        byte[] saved = MainMidlet.loadData();
        // The three choices are the last 12 bytes of the record, read back as big-endian ints in
        // the order side, map, speed.
        DataInputStream tail = new DataInputStream(new ByteArrayInputStream(saved, saved.length - 12, 12));
        assertEquals(1, tail.readInt());
        assertEquals(3, tail.readInt());
        assertEquals(1, tail.readInt());

        GameDriver.choose(88);
        GameDriver.waitFor(5);
        LevelBoard board = GameDriver.board();
        // Map choice 3 counts from zero, so it opens the fourth map, whose level number is 104.
        assertEquals("fourth map", 104, board.currentLevel);
        assertEquals(1, game.player.player);
        // Cell (7,1) is side 1's home, and the cursor starts on it.
        assertEquals("side 1's home", 1, board.getKind(7, 1));
        assertEquals(1, board.getOwner(7, 1));
        assertEquals("cursor on it", 7, game.player.getCursorX());
        assertEquals(1, game.player.getCursorY());
    }
}
