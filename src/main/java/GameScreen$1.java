class GameScreen$1 extends Thread {
	private final GameScreen gameScreen;

	GameScreen$1(final GameScreen gameScreen) {
		this.gameScreen = gameScreen;
	}

	public void run() {
		// Runs loadLevel on this thread, not on the thread that started it.
		this.gameScreen.loadLevel();
	}
}
