/*
 * Models one map character, the hero, an enemy, a talking NPC or a trader, that moves on a
 * 16-pixel tile grid and also fights in a side-view battle. setup loads animation tables from the
 * shared GameScreen and then sets role-specific data: stats, patrol paths or dialogue. Each frame,
 * update calls handleInteraction, which advances the animation and resolves battle hits, and then
 * runs per-role movement. Movement goes through setAction, moveStep and tick. Every actor shares
 * the world's walkMap, where 0 marks a free tile and 2 a tile held by an actor, and reads
 * world.player2 as the hero. draw renders the sprite and an elliptical shadow, either scrolled
 * with the map or at fixed battle positions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The kind value chooses the branch taken in setup, update, isNearPlayer and moveStep; fields
 * cover map movement, animation state and battle stats in one object.
 */
public class Actor {

	boolean hidden;
	boolean inBattle;
	boolean moving;
	/**
	 * Last requested action code: -5..-1 or the matching keypad constants, or NO_ACTION when
	 * nothing is queued; tick reads it to chain steps.
	 */
	int pendingAction;
	/**
	 * Pixel foot point; setup places it at tile*16+8 and tile*16+12, so dividing by 16 always
	 * recovers the tile column and row.
	 */
	int posX;
	int posY;
	/**
	 * Camera offsets from updateCamera, always zero or negative, copied into the layers' scroll
	 * values.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Counts up by speed each tick; a step ends once it reaches MAX_TIMER, so with speed 4 a
	 * 16-pixel step takes four ticks.
	 */
	int moveTimer;
	/**
	 * Per-tick pixel velocity: plus or minus speed on one axis, zero on the other, zero when
	 * standing.
	 */
	int dirDx;
	int dirDy;
	/**
	 * When set, the next setFacing call only swaps the animation table and leaves state and frame
	 * untouched.
	 */
	boolean skipTurn;
	boolean finished;
	boolean paused;
	boolean nearPlayer;
	/**
	 * On the hero, the NPC that isNearPlayer last found beside it; the talk action in moveStep
	 * reads it.
	 */
	Actor partner;
	/**
	 * Waypoints as two parallel rows: path[0] holds tile columns and path[1] tile rows; patrol
	 * walks them back and forth.
	 */
	short path[][];
	boolean forward;
	int pathIndex;
	/**
	 * Dialogue sets from parseStringTable; setup strips the leading letter of each line's first
	 * field and stores it in dialogueCodes.
	 */
	String dialogueLines[][][];
	int dialogueCodes[][];
	/**
	 * The opponent or reference actor: setup points it at world.player2, and checkEncounter points
	 * the hero's copy at the enemy it meets.
	 */
	Actor player;
	/**
	 * Tile being entered during a step, held at 2 in walkMap until the actor leaves it.
	 */
	int targetX;
	int targetY;
	/**
	 * While true, update ticks the actor whatever its kind, and kinds 2-5 skip their own patrol.
	 */
	boolean waiting;
	/**
	 * Set for enemies with index above 8: they neither chase nor patrol, always drop from slot 1,
	 * and draw their attack through frameMap.
	 */
	boolean altSprite;
	/**
	 * Rows by battle state and columns by frame; each entry selects an effect in world.iconLayout.
	 */
	byte frameMap[][];
	/**
	 * Size of the last hit taken; draw shows it as "-damage", and damageTimer lifts the text 3
	 * pixels per draw after being zeroed on each hit.
	 */
	int damage;
	int damageTimer;
	/**
	 * Battle states; attack-like states are 2 and up, and actionRanges row state-2 drives their
	 * lunge.
	 */
	final int STATE_IDLE = 0;
	final int STATE_HURT = 1;
	final int STATE_ATTACK = 2;

	/**
	 * Map animation states, used as block numbers in the length-prefixed animation table.
	 */
	final int STAND_UP = 0;
	final int STAND_DOWN = 1;
	final int STAND_LEFT = 2;
	final int STAND_RIGHT = 3;
	final int WALK_UP = 4;
	final int WALK_DOWN = 5;
	final int WALK_LEFT = 6;
	final int WALK_RIGHT = 7;

	/**
	 * The facing values equal the matching STAND values, so tick can pass a facing straight to
	 * setFacing as a standing state.
	 */
	final int FACE_UP = 0;
	final int FACE_DOWN = 1;
	final int FACE_LEFT = 2;
	final int FACE_RIGHT = 3;

	int halfViewWidth;
	int halfViewHeight;
	/**
	 * Sits outside every action code, so it never matches a case in moveStep or tick.
	 */
	final int NO_ACTION = 100;

	/**
	 * Length-prefixed frame list: each state's block is a frame count followed by that many sprite
	 * indices; animDefault serves the map and animAlt battles.
	 */
	byte currentAnim[];
	byte animAlt[];
	byte animDefault[];
	int currentState;
	int frameIndex, spriteIndex, animOffset, baseIndex, frameCount;
	int facing;

	/**
	 * Map sprite metrics, all indexed by spriteIndex - baseIndex; the shadow arrays below are the
	 * battle equivalents.
	 */
	byte spriteWidths[];
	byte spriteOffsetX[];
	byte spriteHeight;
	short spriteHeights[];
	byte shadowOffsets[];
	byte shadowHeight;
	short shadowWidths[];
	byte actionRanges[][];
	byte shadowX[];
	GameScreen world;

	String name;
	int typeId;
	int index;
	int kind;
	int level;
	int hp;
	int maxHp;
	int exp;
	int attack;
	int defense;
	byte animTable[];

	/**
	 * startTileX and startTileY receive pixel coordinates in setup, not tile numbers.
	 */
	int startTileX, startTileY, startFacing, tileIndex;
	int speed;
	/**
	 * Equal to the 16-pixel tile size, so a step ends after exactly one tile's worth of speed
	 * increments.
	 */
	final int MAX_TIMER = 0x10;
	/**
	 * Fixed battle screen position: the hero stands at 16,115 and an enemy 2 pixels in from the
	 * right edge.
	 */
	int drawX, drawY;


 /**
  * world must be assigned before setup, which reads world.player2 and the world tables; setup
  * later raises the hero's speed to 8.
  */
 Actor(GameScreen game, String name, int typeId, int kind, int animIndex, int level, int tileX, int tileY, int startFacing, int tileIndex) {
		speed=8;
		world = game;
		speed = 4;

		setup(name, typeId, kind, animIndex, level, tileX, tileY, startFacing, tileIndex);

	}

	/**
	 * Resets every movement, path and dialogue field first, so an Actor can be set up again for
	 * reuse. loadAnimFrames has to run before the kind branch because enemies read the index it
	 * sets, and setFacing runs last because it needs currentAnim.
	 */
	void setup(String name, int typeId, int kind, int animIndex, int level, int tileX, int tileY,
		int startFacing, int tileIndex) {

		this.nearPlayer = false;
		this.paused = false;
		this.finished = false;
		this.skipTurn = false;
		this.moving = false;
		this.inBattle = false;
		this.hidden = false;
		this.waiting = false;
		this.forward = true;
		this.pendingAction = NO_ACTION;
		this.pathIndex = 0;

		this.dirDy = 0;
		this.dirDx = 0;
		this.moveTimer = 0;
		this.partner = null;
		this.dialogueLines = null;
		this.path = null;

		this.typeId = typeId;
		this.name = name;
		this.kind = kind;
		this.level = level;

		// Example: tileX 3, tileY 2 gives posX 56 and posY 44, which divide back to tile 3,2.
		startTileX = posX = tileX * 16 + 8;
		startTileY = posY = tileY * 16 + 12;
		this.startFacing = startFacing;
		this.tileIndex = tileIndex;

		this.dialogueCodes = null;

		player = world.player2;

		loadAnimFrames(animIndex);

		// With baseIndex 0, the sprite metric arrays are indexed by spriteIndex directly.
		this.baseIndex = 0;

		// ---- Set up behavior and stats based on actor kind ----
		if (this.kind < 2) {
			// Hero (0) or enemy (1): combat stats
			setLevelStats(this.level);

			if (this.kind == 0) {
				// Hero (player character)
				this.speed = 8;
				drawX = 16;
				drawY = 115;
				this.frameMap = world.frameMaps[0];
			} else {
				// Enemy with a patrol path
				this.name = GameText.nameList[index];
				// Up or down starting facings get a vertical patrol four tiles each way, others a
				// horizontal one; for example, tile 10,5 facing up patrols between 10,1 and 10,9.
				if (startFacing < 2) {
					this.path = new short[][]{
						{(short) tileX, (short) tileX},
						{(short) (tileY - 4), (short) (tileY + 4)}
					};
				} else {
					this.path = new short[][]{
						{(short) (tileX - 4), (short) (tileX + 4)},
						{(short) tileY, (short) tileY}
					};
				}

				// Right-aligns the enemy using the third spriteMetrics row as its width.
				drawX = world.screenWidth - world.spriteMetrics[2][index] - 2;
				drawY = 115;

				// Index >8 means the alternate sprite variant should be used
				if (index > 8) {
					this.altSprite = true;
					// The hero uses frameMaps[0], so enemy index 9 maps to frameMaps[1], and so
					// on.
					this.frameMap = world.frameMaps[index - 8];
				}
			}
		} else if (this.kind < 5) {
			// Talking NPC — parse dialogue data
			if (this.kind == 2) {
				// The wanderer's path is the pathXs/pathYs entry at the first tileData slot equal
				// to its typeId; with no match path stays null and update never moves it.
				int wandererPathIndex = -1;

				for (int k = 0; k < world.tileData.length; k++) {
					if (world.tileData[k] == this.typeId) {
						 this.path = new short[2][];
						 wandererPathIndex = k;
						 break;
					}
				}

				if (wandererPathIndex != -1) {
					this.path[0] = world.pathXs[wandererPathIndex];
					this.path[1] = world.pathYs[wandererPathIndex];
				}
			}

			this.dialogueLines = world.parseStringTable(world.stringTable[tileIndex], 11);
			this.dialogueCodes = new int[this.dialogueLines.length][];

			int l = 0;

			while (l < this.dialogueCodes.length) {
				this.dialogueCodes[l] = new int[this.dialogueLines[l].length];

				for (int i1 = 0; i1 < this.dialogueCodes[l].length; i1++) {
					// The first character minus 'A' becomes the code, so a line beginning with C
					// gives code 2 and is stored without the C.
					this.dialogueCodes[l][i1] = this.dialogueLines[l][i1][0].charAt(0) - 65;
					this.dialogueLines[l][i1][0] = this.dialogueLines[l][i1][0].substring(1);
				}

				l++;
			}
		} else {
			// Merchant / trader (kind 5+)
			this.name = "\u4ea4\u6613\u4eba\u7269";
		}

		// Lock the walk map tile under this actor as blocked (value 2)
		if (world.walkMap != null && !world.walkMapLocked) {
			// moveStep later sets this cell back to 0 when the actor steps away.
			world.walkMap[tileY][tileX] = 2;
		}

		// startFacing values 0-3 double as STAND states, so the actor begins standing that way.
		this.setFacing(this.startFacing);
	}

	/**
	 * Clears the optional battle arrays first, so an index outside animAltTable leaves them null
	 * instead of holding values from an earlier setup.
	 */
	void loadAnimFrames(int animIndex) {
		this.spriteOffsetX = this.animAlt = null;
		this.currentAnim = null;
		this.shadowOffsets = this.shadowX = null;
		this.shadowWidths = null;
		this.spriteHeights = null;
		this.actionRanges = null;
		this.index = animIndex;
		this.animTable = world.animTables[this.index];
		this.spriteHeight = world.spriteMetrics[0][this.index];
		this.spriteWidths = world.spriteWidthTable[this.index];
		this.spriteOffsetX = world.spriteOffsetTable[this.index];
		this.spriteHeights = world.spriteHeightTable[this.index];
		// The default table is chosen by frame count. For 12 frames each direction stands on one
		// sprite and walks 4 frames, for example walk up plays 0,1,2,1.
		if (this.spriteWidths.length == 12) {
			this.currentAnim = this.animDefault = new byte[]{
				1, 1, 1, 4, 1, 7, 1, 10, 4, 0, 1, 2, 1, 4, 3, 4, 5, 4, 4, 6, 7, 8, 7, 4, 9, 10, 11, 10
			};
		} else if (this.spriteWidths.length == 8) {
			// Decodes as stands 3,1,5,7 and walks {0,1},{2,3},{4,5},{6,7}, eight blocks in all.
			this.currentAnim = this.animDefault = new byte[]{
				1, 3, 1, 1, 1, 5, 1, 7, 2, 0, 1, 2, 2, 3, 2, 4, 5, 2, 6, 7
			};
		} else if (this.spriteWidths.length == 6) {
			// Six frames: the left and right blocks reuse the up and down sprites.
			this.currentAnim = this.animDefault = new byte[]{
				1, 1, 1, 4, 1, 1, 1, 4, 4, 0, 1, 2, 1, 4, 3, 4, 5, 4, 4, 0, 1, 2, 1, 4, 3, 4, 5, 4
			};
		} else if (this.spriteWidths.length == 4) {
			this.currentAnim = this.animDefault = new byte[]{
				1, 0, 1, 1, 1, 2, 1, 3,
				1, 0, 1, 1, 1, 2, 1, 3
			};
		} else if (this.spriteWidths.length == 2) {
			// Two frames: all eight blocks alternate sprites 0 and 1.
			this.currentAnim = this.animDefault = new byte[]{
				2, 0, 1, 2, 0, 1, 2, 0,
				1, 2, 0, 1, 2, 0, 1, 2,
				0, 1, 2, 0, 1, 2, 0, 1
			};
		} else {
			this.currentAnim = this.animDefault = new byte[]{
				1, 0, 1, 0, 1, 0, 1, 0,
				1, 0, 1, 0, 1, 0, 1, 0
			};
		}
		// Only indices inside animAltTable get battle frames, lunge ranges and shadow metrics.
		if (this.index < world.animAltTable.length) {
			this.animAlt = world.animAltTable[this.index];
			this.actionRanges = world.actionRangeTable[this.index];
			this.shadowHeight = world.spriteMetrics[1][this.index];
			this.shadowOffsets = world.shadowOffsetTable[this.index];
			this.shadowX = world.shadowXTable[this.index];
			this.shadowWidths = world.shadowWidthTable[this.index];
		}
	}


	/**
	 * Attack and defense use the field this.level and the new hp: at level 2, hp 120 gives attack
	 * 64 and defense 44.
	 */
	void setLevelStats(int level) {
		this.hp = 100 + 10 * level;
		this.maxHp = 30 + 10 * level;
		this.exp = 0;
		this.attack = 40 + ((this.hp * this.level) / 10);
		this.defense = 20 + ((this.hp * this.level) / 10);
	}

	
	/**
	 * Centers the view on the given pixel point and clamps at the map edges. Example: screenWidth
	 * 176, mapWidth 480: x 50 gives 0, x 200 gives -112, x 400 gives 176-480 = -304.
	 */
	void updateCamera(int playerX, int playerY) {
		halfViewWidth = world.screenWidth >> 1;
		halfViewHeight = world.viewHeight >> 1;
		int viewH = world.viewHeight;
	      
		// The alternate view height replaces both the half height and the full height used for the
		// bottom clamp.
		if (world.useAltView) {
			halfViewHeight = world.altViewHeight >> 1;
			viewH = world.altViewHeight;
		}

		// Horizontal scroll: center on player, clamp at map edges
		if (playerX <= halfViewWidth) {
			offsetX = 0;
		} else if (playerX >= world.sprite.mapWidth - halfViewWidth) {
			offsetX = world.screenWidth - world.sprite.mapWidth;
		} else {
			offsetX = -(playerX - halfViewWidth);
		}

		// Vertical scroll: center on player, clamp at map edges
		if (playerY <= halfViewHeight) {
			offsetY = 0;
		} else if (playerY >= world.sprite.mapHeight - halfViewHeight) {
			offsetY = viewH - world.sprite.mapHeight;
		} else {
			offsetY = -(playerY - halfViewHeight);
		}
	}

	
	/**
	 * Battle mode draws at drawX and drawY with battle frames and shadows; map mode draws at posX
	 * and posY shifted by the map scroll.
	 */
	void draw(Graphics g) 
	{
		if (this.hidden) {
			return;
		}
		int i = 0;
		int j = 0;
		g.setClip(0, 0, this.world.screenWidth, this.world.screenHeight);
		g.setColor(0x373b35);
		byte height;
		byte image;
		short frameOffset;
		byte width;
		if (this.inBattle) {
			height = this.shadowHeight;
			width = this.shadowOffsets[this.spriteIndex - this.baseIndex];
			i = this.drawX - this.shadowX[this.spriteIndex - this.baseIndex];
			j = this.drawY - height;
			// Hurt shake: frameTick % 2 moves the sprite left by 0 or 3 pixels on alternate ticks.
			if (this.currentState == STATE_HURT) {
				i -= 3 * (this.world.frameTick % 2);
			} else if (this.currentState > STATE_HURT && this.frameIndex >= this.actionRanges[this.currentState - 2][0] && this.actionRanges[this.currentState - 2][1] != 0) {
				int side = -1;
				if (this.kind == 0) {
					side = 1;
				}
				int step = this.frameIndex - this.actionRanges[this.currentState - 2][0];
				if (this.frameIndex - this.actionRanges[this.currentState - 2][0] > this.actionRanges[this.currentState - 2][1] - 1) {
					step = this.actionRanges[this.currentState - 2][1] - 1;
				}
				// Example: hero drawX 16, enemy drawX 140, gap 30, 4 steps: ((124-30)*step)/3
				// gives 31, 62 and then 94 pixels.
				i += (((this.player.drawX - this.drawX) - side * this.actionRanges[this.currentState - 2][2]) * step) / (this.actionRanges[this.currentState - 2][1] - 1);
			}
			frameOffset = this.shadowWidths[this.spriteIndex - this.baseIndex];
			image = this.animTable[1];
			// The shadow is at most 37 pixels wide and half as tall, centered under the sprite's
			// anchor column.
			byte shadowSize = width <= 37 ? width : 37;
			g.fillArc((i + this.shadowX[this.spriteIndex - this.baseIndex]) - (shadowSize >> 1), (j + height) - ((shadowSize >> 1) * 2) / 3, shadowSize, shadowSize >> 1, 0, 360);
		} else {
			height = this.spriteHeight;
			width = this.spriteWidths[this.spriteIndex - this.baseIndex];
			i = (this.posX + this.world.sprite.scrollX) - this.spriteOffsetX[this.spriteIndex - this.baseIndex];
			j = (this.posY + this.world.sprite.scrollY) - height;
			frameOffset = this.spriteHeights[this.spriteIndex - this.baseIndex];
			image = this.animTable[0];
			byte shadowSize = width <= 37 ? width : 37;
			g.fillArc((i + this.spriteOffsetX[this.spriteIndex - this.baseIndex]) - (shadowSize >> 1), (this.posY + this.world.sprite.scrollY) - (shadowSize / 3), shadowSize, shadowSize >> 1, 0, 360);
		}
		// animTable slot 0 names the map image and slot 1 the battle image; frameOffset, width and
		// height choose the frame region.
		this.world.drawImageClipped(g, this.world.uiImages[image], i, j, frameOffset, 0, width, height);
		if (this.inBattle) {
			g.setClip(0, 0, this.world.screenWidth, this.world.screenHeight);
			// The hero's own attack draws extra images on frames 3 and 4, 38 pixels right of the
			// body. Alt-sprite attacks and states above 2 draw the iconLayout effect, where rows
			// 0, 1 and 2 give image ids, x and y.
			if (this.index == 0 || this.altSprite) {
				if (this.currentState == STATE_ATTACK && !this.altSprite) {
					int swordX = i + this.shadowX[this.spriteIndex - this.baseIndex] + 38;
					if (this.frameIndex == 3) {
						g.drawImage(this.world.uiImages[60], swordX, 0x67, Graphics.HCENTER | Graphics.VCENTER);
					} else if (this.frameIndex == 4) {
						g.drawImage(this.world.uiImages[61], swordX, 0x67, Graphics.HCENTER | Graphics.VCENTER);
					}
				} else if (this.currentState > STATE_ATTACK || this.currentState == STATE_ATTACK && this.altSprite) {
					byte effect = this.frameMap[this.currentState][this.frameIndex];
					for (int n = 0; n < this.world.iconLayout[0][effect].length; n++) {
						g.drawImage(this.world.uiImages[this.world.iconLayout[0][effect][n]], this.world.iconLayout[1][effect][n], this.world.iconLayout[2][effect][n], Graphics.BOTTOM | Graphics.LEFT);
					}

				}
			}
			if (this.currentState == STATE_HURT) {
				g.setColor(0xff0000);

				this.damageTimer += 3;

				// Starts 65 pixels above drawY and rises as damageTimer grows.
				this.world.drawOutlinedString("-" + this.damage, 0xff0000, 0xffffff, g, this.drawX, (this.drawY - 65) - this.damageTimer, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	
	/**
	 * handleInteraction runs for every visible actor, in or out of battle, because it is also what
	 * advances the animation frame.
	 */
	void update() 
	{
		if (hidden) {
			return;
		}
		handleInteraction();
		if (!inBattle) {
			switch (kind) {
				case 1:
					checkEncounter();
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					// isNearPlayer is evaluated first and has side effects (setting the hero's
					// partner and turning to face), so it runs each frame for kinds 2-5 even
					// without a path.
					if (!isNearPlayer() && path != null && !waiting) {
						patrol();
					}
					if (path != null && !waiting) {
						tick();
					}
					break;
				default:
					break;
			}
			// Kind 0 and kinds above 5 only reach this tick, not the per-kind movement.
			if (waiting) {
				tick();
			}
		}
	}

	
	/**
	 * Advances the current step and moves the actor by dirDx and dirDy. When the timer is full it
	 * ends the step and either chains the pending action into a new step or drops the actor into a
	 * standing pose.
	 */
	void tick() 
	{
		if (moveTimer < MAX_TIMER) {
			moveTimer += speed;
		} else {
			// Step into the next tile is complete
			moving = false;
			dirDy = 0;
			dirDx = 0;
			moveTimer = 0;
			// A wanderer that finishes a step beside the hero turns to it and drops its queued
			// move, which stops it.
			if (kind == 2 && isNearPlayer()) {
				facePlayer();
				pendingAction = NO_ACTION;  // reset on meeting player
			}
			if (pendingAction != NO_ACTION) {
				// Only the four step actions are kept
				int moveDir = NO_ACTION;
				switch (pendingAction) {
					case -4: case Canvas.KEY_NUM6: moveDir = FACE_RIGHT; break;
					case -3: case Canvas.KEY_NUM4: moveDir = FACE_LEFT; break;
					case -2: case Canvas.KEY_NUM8: moveDir = FACE_DOWN; break;
					case -1: case Canvas.KEY_NUM2: moveDir = FACE_UP; break;
					// Talk and unknown codes clear the queue here, so they never repeat
					// automatically.
					default: pendingAction = NO_ACTION; break;
				}
				if (pendingAction != NO_ACTION) {
					// Continuing in the same direction consumes setFacing's walk change, so the
					// walk cycle carries on instead of restarting.
					if (moveDir == facing) {
						// Already facing this direction — skip the "turn" animation
						skipTurn = true;
					}
					setAction(pendingAction);
					// This tick counts as the first increment, since the new velocity is applied
					// just below; at speed 4 this tick and three more cover the 16 pixels.
					moveTimer = speed;
				}
			} else {
				// No pending step: stand facing the current direction
				switch (facing) {
					case FACE_UP: setFacing(STAND_UP); break;
					case FACE_DOWN: setFacing(STAND_DOWN); break;
					case FACE_LEFT: setFacing(STAND_LEFT); break;
					case FACE_RIGHT: setFacing(STAND_RIGHT); break;
				}
			}
		}
		// Position changes after the timer logic, so the tick that ends a step moves by zero
		// unless a new step was chained.
		posX += dirDx;
		posY += dirDy;
	}
	/**
	 * Enemy map logic: start a battle when the hero is on an adjacent tile (diagonals included),
	 * chase within two tiles, otherwise patrol.
	 */
	void checkEncounter() 
	{
		if (!this.inBattle) {
			int i, j;
			i = this.world.player2.posX / 16 - this.posX / 16;
			j = this.world.player2.posY / 16 - this.posY / 16;

			if (i * i < 2 && j * j < 2 && !this.world.player2.inBattle) {
				// A free cell under the hero means the hero is mid-step and still on the tile it
				// was leaving. That tile is reclaimed and the target tile, one velocity step
				// ahead, is freed again. Example: a hero at tile 3 moving right frees tile 4.
				if (this.world.walkMap[this.world.player2.posY / 16][this.world.player2.posX / 16] == 0) {
					this.world.walkMap[this.world.player2.posY / 16][this.world.player2.posX / 16] = 2;
					this.world.player2.targetX = (this.world.player2.posX / 16) + (this.world.player2.dirDx / this.world.player2.speed);
					this.world.player2.targetY = (this.world.player2.posY / 16) + (this.world.player2.dirDy / this.world.player2.speed);
					this.world.walkMap[this.world.player2.targetY][this.world.player2.targetX] = 0;
				}
				// Snaps the hero to the center point of its tile, then re-centers the camera and
				// copies the offsets into both layers.
				this.world.player2.posX = ((this.world.player2.posX / 16) * 16) + 8;
				this.world.player2.posY = ((this.world.player2.posY / 16) * 16) + 12;
				this.world.player2.dirDx = this.world.player2.dirDy = 0;
				this.world.player2.updateCamera(this.world.player2.posX, this.world.player2.posY);
				this.world.sprite.scrollX = this.world.topLayer.scrollX = this.world.player2.offsetX;
				this.world.sprite.scrollY = this.world.topLayer.scrollY = this.world.player2.offsetY;
				this.world.fadeOut = this.world.fadeCam = this.world.fadeDone = 0;
				this.world.player2.player = this;
				// inBattle is set before the setFacing calls so they load the battle animation
				// table.
				this.world.player2.inBattle = this.inBattle = true;
				this.resetAction();
				this.world.player2.resetAction();
				this.setFacing(STATE_IDLE);
				this.world.player2.setFacing(STATE_IDLE);
				this.world.player2.skipTurn = this.skipTurn = false;
				// The enemy releases its map tile on entering battle.
				this.world.walkMap[this.posY / 16][this.posX / 16] = 0;
				this.world.startTransition(1, 6);
				return;
			}
			// Squared gaps below 5 mean each axis is at most 2 tiles away; alt-sprite enemies
			// neither chase nor patrol.
			if (!this.altSprite && i * i < 5 && j * j < 5) {
				this.stepToward(this.world.player2.posX / 16, this.world.player2.posY / 16);
			} else if (!this.altSprite) {
				this.patrol();
			}
			if (!this.inBattle) {
				this.tick();
			}
		}
	}

	
	/**
	 * Reaching the current waypoint moves the index on in ping-pong order. Two waypoints give
	 * 0,1,0,1, three give 0,1,2,1,0; each call then takes one step toward the waypoint.
	 */
	void patrol() 
	{
		if (posX / 16 == path[0][pathIndex] && posY / 16 == path[1][pathIndex]) {
			if (forward) {
				pathIndex++;
				if (pathIndex == path[0].length) {
					pathIndex = path[0].length - 2;
					forward = false;
				}
			} else {
				pathIndex--;
				if (pathIndex == -1) {
					pathIndex = 1;
					forward = true;
				}
			}
		}
		stepToward(path[0][pathIndex], path[1][pathIndex]);
	}

	
	/**
	 * A row or column match within 16 pixels counts as near, since tile centers are 16 apart;
	 * kinds 2-4 check both axes, kind 5 checks its row and two rows below.
	 */
	boolean isNearPlayer()
	{
		// Adjacent on one axis; kind 5 also reaches two tiles below itself
		if ((this.kind < 5 && this.world.player2.posX / 16 == this.posX / 16 && this.world.player2.posY < this.posY + 17 && this.world.player2.posY > this.posY - 17) || (this.world.player2.posY / 16 == this.posY / 16 && this.world.player2.posX > this.posX - 17 && this.world.player2.posX < this.posX + 17) || (this.kind == 5 && this.world.player2.posY / 16 >= this.posY / 16 && this.world.player2.posY / 16 <= (this.posY / 16) + 2 && this.world.player2.posX > this.posX - 17 && this.world.player2.posX < this.posX + 17)) {
			this.nearPlayer = true;
			this.world.player2.partner = this;
			if (this.kind != 2) {
				this.facePlayer();
			}
		} else {
			this.nearPlayer = false;
			// Non-wanderers turn back to their start facing once the hero leaves, unless they are
			// waiting.
			if (this.kind != 2 && this.facing != this.startFacing && !this.waiting) {
				this.setFacing(this.startFacing);
			}
		}
		return this.nearPlayer;
	}

	
	/**
	 * The vertical gap wins over the horizontal one: a hero one tile down and one right gives
	 * STAND_DOWN; sharing the tile leaves STAND_UP.
	 */
	void facePlayer()
	{
		int i = 0;
		if (this.posY / 16 < this.world.player2.posY / 16) {
			i = STAND_DOWN;
		} else if (this.posY / 16 > this.world.player2.posY / 16) {
			i = STAND_UP;
		} else if (this.posX / 16 < this.world.player2.posX / 16) {
			i = STAND_RIGHT;
		} else if (this.posX / 16 > this.world.player2.posX / 16) {
			i = STAND_LEFT;
		}
		this.setFacing(i);
	}

	
	/**
	 * The larger squared gap picks the axis, and ties go vertical. Example: 3 right and 2 up gives
	 * 9 > 4, so it steps right. Zero gaps on both axes fall through to up.
	 */
	void stepToward(int tileX, int tileY)
	{
		// Compute relative position: which axis has the larger gap?
		int i = NO_ACTION;
		int j = tileX - this.posX / 16;
		int k = tileY - this.posY / 16;

		// sq(j) > sq(k) → horizontal axis takes priority
		if (j * j > k * k) {
			if (j > 0) {
				i = -4;   // target is to the right → move right
			} else {
				i = -3;   // target is to the left → move left
			}
		} else if (k > 0) {
			i = -2;   // target is below → move down
		} else {
			i = -1;   // target is above → move up
		}
		this.setAction(i);
	}

	
	/**
	 * Advances the animation by one frame each call and resolves battle events keyed on frame
	 * positions. In attack states the hit lands on the second-to-last frame, and the actor returns
	 * to idle on the last.
	 */
	void handleInteraction()
	{
		if (this.inBattle && this.currentState >= STATE_ATTACK) {
			if (this.frameIndex == this.frameCount - 1) {
				this.setFacing(STATE_IDLE);
			}
			if (this.currentState >= STATE_ATTACK && this.frameIndex == this.frameCount - 2) {
				this.player.setFacing(STATE_HURT);
				if (this.kind == 0) {
					// Hero damage is attack, plus attack*(weaponIndex+1)/2 for a weapon, plus the
					// armor's itemStats column 3, minus the target's defense. Example: attack 64,
					// weapon 1, no armor, defense 44 gives 84.
					int hit = this.attack;
					if (this.world.weaponIndex != -1) {
						hit += (this.attack * (this.world.weaponIndex + 1)) / 2;
					}
					if (this.world.armorIndex != -1) {
						hit += this.world.itemStats[this.world.armorIndex][3];
					}
					hit -= this.player.defense;
					if (hit < 0) {
						hit = 10;
					}
					this.player.damage = hit;
					this.player.damageTimer = 0;
					this.player.hp -= hit;
				} else {
					// Enemy damage is its attack minus the hero's defense plus the accessory's
					// itemStats column 4.
					int guard = this.world.player2.defense;
					if (this.world.accessoryIndex != -1) {
						guard += this.world.itemStats[this.world.accessoryIndex][4];
					}
					int hit = this.attack - guard;
					if (hit < 0) {
						hit = 10;
					}
					this.player.damage = hit;
					this.player.damageTimer = 0;
					this.player.hp -= hit;
				}
			}
		} else if (this.inBattle && this.currentState == STATE_HURT && this.frameIndex == this.frameCount - 1) {
			if (this.kind == 0) {
				this.setFacing(STATE_IDLE);
				if (this.hp <= 0) {
					this.world.gameOverFlag = true;
					this.world.dialogText = "\u58ee\u5fd7\u672a\u916c\uff0c/\u91cd\u65b0\u6765\u8fc7\uff01";
				}
			} else {
				this.setFacing(STATE_IDLE);
				this.world.soundId = 6;
				if (this.hp <= 0) {
					if (this.index == 12) {
						this.world.eventFlag = 40;
					}
					int heroLevel = this.world.player2.level;
					// Experience for the kill, at least 1
					this.world.player2.exp += (this.level * 0xf - heroLevel < 0 ? 1 : this.level * 0xf - heroLevel);
					// Levelling needs (level+3) cubed total experience, 512 at level 5; at most
					// one level is gained per kill.
					int nextLevel = heroLevel + 3;
					if (this.world.player2.exp >= nextLevel * nextLevel * nextLevel) {
						// The level is incremented inside the string expression, so setLevelStats
						// below already sees the new level.
						this.world.dialogText += "\u4ece" + this.world.player2.level + "\u7ea7\u5347\u81f3" + (++this.world.player2.level) + "\u7ea7/";
						this.world.player2.setLevelStats(this.world.player2.level);
					}
					// The unsigned shift makes the roll non-negative so the modulo gives a valid
					// slot.
					int roll = this.world.rng.nextInt() >>> 1;
					int dropRow = 0;
					int dropSlot = 0;
					// Picks the drop row whose first entry equals this index, and row 0 when none
					// does.
					do {
						if (dropSlot >= this.world.itemDropTable.length) {
							break;
						}
						if (this.index == this.world.itemDropTable[dropSlot][0]) {
							dropRow = dropSlot;
							break;
						}
						dropSlot++;
					} while (true);
					// Slots run from 1 to the row length, and the top value is past the end,
					// meaning no drop: with a row of length 4, slot 4 gives nothing.
					dropSlot = 1 + (roll % this.world.itemDropTable[dropRow].length);
					if (this.altSprite) {
						dropSlot = 1;
					}
					if (this.index == 6) {
						dropSlot = 1;
						this.world.levelVisited[this.world.lastLevelIndex - 1] = 3;
					}
					if (dropSlot < this.world.itemDropTable[dropRow].length) {
						int drop = this.world.itemDropTable[dropRow][dropSlot];
						// Entries above 31 are coins worth the entry minus 31; smaller ones are
						// item ids.
						if (drop > 31) {
							this.world.dialogText += "\u5f97\u5230" + (this.world.itemDropTable[dropRow][dropSlot] - 31) + "\u679a\u94f6\u5e01/";
							this.world.coins += this.world.itemDropTable[dropRow][dropSlot] - 31;
						} else {
							this.world.addItem(this.world.itemDropTable[dropRow][dropSlot], false);
							this.world.dialogText += "\u5f97\u5230\u201c" + this.world.itemNames[this.world.itemDropTable[dropRow][dropSlot]] + "\u201d";
						}
					}
					this.hidden = true;
					// With no victory text queued, the battle ends at once.
					if (this.world.dialogText.length() < 1) {
						this.world.endBattle();
					}
				}
			}
		}
		// Wraps at frameCount, so a one-frame state stays on frame 0.
		this.frameIndex++;
		this.frameIndex = this.frameIndex == this.frameCount ? 0 : this.frameIndex;
		this.spriteIndex = this.currentAnim[this.frameIndex + this.animOffset];
	}

	
	/**
	 * Only starts a step when none is in progress; otherwise tick picks up the queued action when
	 * the current step ends.
	 */
	void setAction(int action)
	{
		this.pendingAction = action;
		if (!this.moving) {
			this.moveStep(action);
		}
	}

	
	/**
	 * Turns an action code into a one-tile step or a talk action. Blocked steps try a sidestep,
	 * then give up and, for patrolling kinds, move the waypoint on.
	 */
	void moveStep(int moveAction) {
    int dx = 0;
    int dy = 0;
    boolean canMove = true;

    // -4..-1 (or keys 6, 4, 8, 2) step one tile; -5 (or 5) talks to the partner
    switch (moveAction) {
        case -5:
        case Canvas.KEY_NUM5:
            canMove = false;
            int row = 0;
            // Talking requires the partner recorded by isNearPlayer to still be near.
            if (this.partner != null && this.partner.nearPlayer) {
                if (this.partner.kind == 5) {
                    // Trader NPC: open the trade screen for its typeId
                    this.world.sceneId = 11;
                    // Searches from the last row, so the last npcTable row ending in the trader's
                    // typeId wins.
                    for (row = this.world.npcTable.length - 1; row > -1; row--) {
                        if (this.world.npcTable[row][this.world.npcTable[row].length - 1] == this.partner.typeId) {
                            // Found the entry — copy it without its trailing typeId
                            this.world.tradeItems = new byte[this.world.npcTable[row].length - 1];
                            for (int l = 0; l < this.world.tradeItems.length; l++) {
                                this.world.tradeItems[l] = this.world.npcTable[row][l];
                            }
                            this.world.dialogPos = 0;
                            this.world.dialogLine = 0;
                            this.world.dialogDone = false;
                            break;
                        }
                    }
                } else {
                    // Other NPC: show its dialogue
                    this.world.shopPage = 0;
                    this.world.shopRow = 0;
                    String[][] lines = null;
                    this.world.sceneId = 8;
                    // Frame parity chooses between the partner's first two dialogue sets.
                    row = this.world.frameTick % 2;
                    String[][] ss = this.partner.dialogueLines[row];
                    this.world.shopIndexes = this.partner.dialogueCodes[row];
                    // pickDialogue may finish a quest and replace the lines; loadDialogue may then
                    // swap them for quest start or in-progress lines.
                    lines = this.pickDialogue(ss);
                    this.world.shopLines = this.loadDialogue(lines);
                }
                row = 0;
            }
            break;

        case -4:
        case Canvas.KEY_NUM6:
            // The turn happens before the collision test, so a blocked actor still faces the way
            // it tried to go.
            this.setFacing(WALK_RIGHT);
            dx = 16;
            break;
        case -3:
        case Canvas.KEY_NUM4:
            this.setFacing(WALK_LEFT);
            dx = -16;
            break;
        case -2:
        case Canvas.KEY_NUM8:
            this.setFacing(WALK_DOWN);
            dy = 16;
            break;
        case -1:
        case Canvas.KEY_NUM2:
            this.setFacing(WALK_UP);
            dy = -16;
            break;

        // Unknown action: ignore
        default:
            canMove = false;
            break;
    }

    if (!canMove) {
        return;
    }

    this.moveTimer = 0;

    int nextX = this.posX + dx;
    int nextY = this.posY + dy;

    // Bound check and check the target tile is free
    if (nextX >= 0 && nextY >= 0
            && nextX <= this.world.sprite.mapWidth
            && nextY <= this.world.sprite.mapHeight
            && this.world.walkMap[nextY / 16][nextX / 16] == 0) {

        // While moving is true, setAction only queues actions, until tick ends the step.
        this.moving = true;

        // Velocity from the facing
        switch (this.facing) {
            case FACE_UP:
                this.dirDy = -this.speed;
                break;
            case FACE_DOWN:
                this.dirDy = this.speed;
                break;
            case FACE_LEFT:
                this.dirDx = -this.speed;
                break;
            case FACE_RIGHT:
                this.dirDx = this.speed;
                break;
        }

        // Free the current tile
        this.world.walkMap[this.posY / 16][this.posX / 16] = 0;

        // Next tile along the velocity
        this.targetX = this.posX / 16 + this.dirDx / this.speed;
        this.targetY = this.posY / 16 + this.dirDy / this.speed;
        this.world.walkMap[this.targetY][this.targetX] = 2;  // mark target as occupied

    } else {
            // Move failed. Rerouting is tried for every non-hero, and for the hero
            // only toward an in-bounds tile that no other actor holds.
            if (this.kind == 0 && (this.kind != 0
                    || nextY >= this.world.sprite.mapHeight || nextY <= 0 || nextX >= this.world.sprite.mapWidth || nextX <= 0
                    || this.world.walkMap[nextY / 16][nextX / 16] == 2)) {
                // Hero blocked by the edge or another actor — stop
                this.moving = false;
                this.dirDy = 0;
                this.dirDx = 0;
                if (this.kind == 1 || this.kind == 2) {
                    // Monsters / NPCs: advance to next waypoint in their patrol path
                    if (this.forward) {
                        this.pathIndex++;
                        if (this.pathIndex == this.path[0].length) {
                            this.pathIndex = this.path[0].length - 2;
                            this.forward = false;
                        }
                    } else {
                        this.pathIndex--;
                        if (this.pathIndex == -1) {
                            this.pathIndex = 1;
                            this.forward = true;
                        }
                    }
                }
                return;
            }

            // Sidestep around the obstacle when both the side tile and the one ahead of it are free
            int tileX = this.posX / 16;
            int tileY = this.posY / 16;
            // The original action is restored after each sidestep, so once the sidestep ends tick
            // resumes the first direction. Example: blocked going up, it steps right and then
            // tries up again from the new column.
            int savedAction = this.pendingAction;

            // map width (cols), map height (rows)
            int cols = this.world.walkMap[0].length;
            int rows = this.world.walkMap.length;


            // Each sidestep needs the side tile and the tile diagonally ahead to be free; the
            // preferred side depends on the facing.
            if (this.facing == FACE_UP) {
                // Facing up: sidestep right
                if (tileX + 1 < cols
                        && this.world.walkMap[tileY][tileX + 1] == 0
                        && tileY - 1 > -1
                        && this.world.walkMap[tileY - 1][tileX + 1] == 0) {
                    this.setAction(-4);
                    this.pendingAction = savedAction;
                    return;
                }
                // Else sidestep left
                if (tileX - 1 > -1
                        && this.world.walkMap[tileY][tileX - 1] == 0
                        && tileY - 1 > -1
                        && this.world.walkMap[tileY - 1][tileX - 1] == 0) {
                    this.setAction(-3);
                    this.pendingAction = savedAction;
                    return;
                }
            } else if (this.facing == FACE_DOWN) {
                // Facing down: sidestep left, else right
                if (tileX - 1 > -1
                        && this.world.walkMap[tileY][tileX - 1] == 0
                        && tileY + 1 < rows
                        && this.world.walkMap[tileY + 1][tileX - 1] == 0) {
                    this.setAction(-3);
                    this.pendingAction = savedAction;
                    return;
                }
                if (tileX + 1 < cols
                        && this.world.walkMap[tileY][tileX + 1] == 0
                        && tileY + 1 < rows
                        && this.world.walkMap[tileY + 1][tileX + 1] == 0) {
                    this.setAction(-4);
                    this.pendingAction = savedAction;
                    return;
                }
            } else if (this.facing == FACE_LEFT) {
                // Facing left: sidestep down, else up
                if (tileY + 1 < rows
                        && this.world.walkMap[tileY + 1][tileX] == 0
                        && tileX - 1 > -1
                        && this.world.walkMap[tileY + 1][tileX - 1] == 0) {
                    this.setAction(-2);
                    this.pendingAction = savedAction;
                    return;
                }
                if (tileY - 1 > -1
                        && this.world.walkMap[tileY - 1][tileX] == 0
                        && tileX - 1 > -1
                        && this.world.walkMap[tileY - 1][tileX - 1] == 0) {
                    this.setAction(-1);
                    this.pendingAction = savedAction;
                    return;
                }
            } else if (this.facing == FACE_RIGHT) {
                // Facing right: sidestep down, else up
                if (tileY + 1 < rows
                        && this.world.walkMap[tileY + 1][tileX] == 0
                        && tileX + 1 < cols
                        && this.world.walkMap[tileY + 1][tileX + 1] == 0) {
                    this.setAction(-2);
                    this.pendingAction = savedAction;
                    return;
                }
                if (tileY - 1 > -1
                        && this.world.walkMap[tileY - 1][tileX] == 0
                        && tileX + 1 < cols
                        && this.world.walkMap[tileY - 1][tileX + 1] == 0) {
                    this.setAction(-1);
                    this.pendingAction = savedAction;
                    return;
                }
            }

            // All rerouting failed — stop movement
            this.moving = false;
            this.dirDy = 0;
            this.dirDx = 0;

            if (this.kind == 1 || this.kind == 2) {
                // Monster/NPC with patrol path: advance waypoint so they try
                // again from a different angle next tick
                if (this.forward) {
                    this.pathIndex++;
                    if (this.pathIndex == this.path[0].length) {
                        this.pathIndex = this.path[0].length - 2;
                        this.forward = false;
                    }
                } else {
                    this.pathIndex--;
                    if (this.pathIndex == -1) {
                        this.pathIndex = 1;
                        this.forward = true;
                    }
                }
            }
        }
    }

	
	/**
	 * Quest completion: if the partner is a target listed in mapData row 2 and a taken, unfinished
	 * quest matches, an item check is made. When an inventory slot matches mapData row 3 (or row 3
	 * is -1), the quest is marked done. The item in row 5 goes through adjustItem, the reward in
	 * row 4 is added, and the completion lines are returned.
	 */
	String[][] pickDialogue(String[][] dialogue) {
	    int i = 0;
	    int j = 0;
	    if (this.world.partyFlags != null) {
	        // Find if this partner is a quest target in the mapData table
	        for (i = 0; i < this.world.mapData[2].length; i++) {
	            if (this.partner.typeId == this.world.mapData[2][i]) {
	                for (j = 0; j < this.world.partyFlags[0].length; j++) {
	                    // Quest taken but not yet completed?
	                    if (this.world.partyFlags[0][j] == i && this.world.partyFlags[1][j] == 0) {
	                        // Check if the required key item matches
	                        short itemId = -1;
	                        boolean found = false;
	                        for (int k = 0; k < this.world.inventory.length; k++) {
	                            // Check if player has the matching item
	                            if (this.world.mapData[3][i] == -1
	                                    || this.world.inventory[k] == this.world.mapData[3][i]) {
	                                itemId = this.world.mapData[5][i];
	                                found = true;
	                                break;
	                            }
	                        }
	                        if (found) {
	                            // Mark the quest done and hand over the item
	                            this.world.partyFlags[1][j] = 1;
	                            this.world.adjustItem(this.world.findItemIndex(itemId), 2);
	                            // Reward item, if any
	                            if (this.world.mapData[4][i] != -1) {
	                                this.world.addItem(this.world.mapData[4][i], false);
	                            }
	                            // Completion dialogue
	                            this.world.shopIndexes = this.world.shopIndexTable[i][2];
	                            return this.world.shopDialogTable[i][2];
	                        }
	                    }
	                }
	            }
	        }
	    }
	    return dialogue;
	}

	/**
	 * Quest offers from the partner as giver in mapData row 0. A taken, unfinished quest returns
	 * its in-progress lines. A finished one is passed over. An untaken quest starts when row 1 is
	 * -1 or names a finished quest; a start appends the quest to partyFlags and returns the
	 * opening lines.
	 */
	private String[][] loadDialogue(String dialogue[][]) {
		for (int i = 0; i < this.world.mapData[0].length; i++) {
			if (this.partner.typeId != this.world.mapData[0][i]) {
				continue;
			}
			if (this.world.partyFlags != null) {
				boolean seen = false;
				int j = 0;
				do {
					if (j >= this.world.partyFlags[0].length) {
						break;
					}
					if (i == this.world.partyFlags[0][j]) {
						if (this.world.partyFlags[1][j] == 0) {
							// Quest still in progress
							this.world.shopIndexes = this.world.shopIndexTable[i][1];
							return this.world.shopDialogTable[i][1];
						}
						seen = true;
						break;
					}
					j++;
				} while (true);
				if (seen) {
					continue;
				}
				// talkerIndex is set whenever an untaken quest is examined, even if no quest ends
				// up offered.
				this.world.talkerIndex = this.partner.index;
				j = 0;
				do {
					if (j >= this.world.partyFlags[0].length) {
						break;
					}
					if (this.world.mapData[1][i] == -1 || this.world.mapData[1][i] == this.world.partyFlags[0][j] && this.world.partyFlags[1][j] == 1) {
						// Grows both rows by one slot, and the new done flag starts at 0. Example:
						// [[0,2],[1,0]] plus quest 3 becomes [[0,2,3],[1,0,0]].
						int grown[][] = new int[2][this.world.partyFlags[0].length + 1];
						for (int k = 0; k < this.world.partyFlags[0].length; k++) {
							grown[0][k] = this.world.partyFlags[0][k];
							grown[1][k] = this.world.partyFlags[1][k];
						}
						grown[0][this.world.partyFlags[0].length] = i;
						this.world.partyFlags = grown;
						this.world.shopIndexes = this.world.shopIndexTable[i][0];
						return this.world.shopDialogTable[i][0];
					}
					j++;
				} while (true);
				continue;
			}
			// With no quest table yet, only quests without a prerequisite can start, and they
			// create a one-entry table.
			if (this.world.mapData[1][i] == -1) {
				this.world.partyFlags = new int[2][1];
				this.world.partyFlags[0][0] = i;
				this.world.shopIndexes = this.world.shopIndexTable[i][0];
				this.world.talkerIndex = this.partner.index;
				return this.world.shopDialogTable[i][0];
			}
		}

		return dialogue;
	}

	void resetAction() {
		this.pendingAction = NO_ACTION;
	}

	/**
	 * Applies an animation state: picks the battle or map table, updates facing for map states,
	 * and finds the state's frames.
	 */
	void setFacing(int state) {
    // Load alternate animation set when in a battle (combat stances replace walk cycles)
    if (this.inBattle) {
        // Chosen on every call because inBattle changes between map and battle.
        this.currentAnim = this.animAlt;
    } else {
        this.currentAnim = this.animDefault;
    }

    // A pending skipTurn swallows this one change
    if (this.skipTurn) {
        this.skipTurn = false;
        return;
    }

    this.currentState = state;

    // Outside battle, states 0-3 stand and 4-7 walk; both set the facing
    if (!this.inBattle) {
        switch (state) {
            case STAND_UP: this.facing = FACE_UP; break;
            case WALK_UP: this.facing = FACE_UP; break;
            case STAND_DOWN: this.facing = FACE_DOWN; break;
            case WALK_DOWN: this.facing = FACE_DOWN; break;
            case STAND_LEFT: this.facing = FACE_LEFT; break;
            case WALK_LEFT: this.facing = FACE_LEFT; break;
            case STAND_RIGHT: this.facing = FACE_RIGHT; break;
            case WALK_RIGHT: this.facing = FACE_RIGHT; break;
            default: break;
        }
    }

    // Walk the length-prefixed table to this state's frames
    int offset = 0;
    // Skips the earlier blocks. Example: in the 8-frame table, state 5 skips five blocks to offset
    // 11, which holds a count of 2, so frameCount becomes 2 and the sprites are 2 and 3.
    for (int j = 0; j <= state; j++) {
        this.animOffset = offset + 1;
        this.frameCount = (j == state) ? this.currentAnim[offset] : this.frameCount;
        offset += this.currentAnim[offset] + 1;
    }
    this.spriteIndex = this.currentAnim[this.animOffset];

    // For the hero sprite (index 0): start at -1 so the next advance lands on frame 0
    if (this.index == 0) {
        this.frameIndex = -1;
    } else {
        this.frameIndex = 0;
    }
	}
}
