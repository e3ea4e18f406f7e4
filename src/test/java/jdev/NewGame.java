package jdev;

import org.junit.After;
import org.junit.Before;

/** Each test starts a new game on map 0 from the title menu; the game's thread ends after it. */
abstract class NewGame {
    Phone phone;
    GameScreen scene;
    Pet player;

    /**
     * Each test gets a new phone, which first deletes the store "game".
     */
    @Before
    public void newGame() throws Exception {
        phone = new Phone().newGame();
        scene = phone.scene;
        player = scene.player;
    }

    /**
     * Runs even after a failed test, so its worker ends before the next test starts another.
     */
    @After
    public void close() throws Exception {
        phone.close();
    }
}
