package game;

/**
 * The type of GameCanvas.gameData; no member of it is used.
 */
public class GameData {
}
