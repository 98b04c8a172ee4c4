public class GameText {

	// Names per sprite index: the hero, the enemy, the talker, the walker.
	static final String nameList[] = {"\u5c11\u4fa0", "\u5c71\u72fc", "\u6751\u957f", "\u6a35\u592b"};
}
