import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable, PlayerListener {

	static Actor[] pool;
	static Actor iconSprite, centerSprite;
	static Actor currentPlayer, goalActor, focusUnit;

	static int frameCounter = 0;
	static byte mode;
	static int fadeStep;
	static Follower currentStage = null;
	static Actor heroActor = null;
	static boolean drawEnabled = true;
	static boolean paused = false;
	static short[][] hitRects;
	static byte[] dataBytes;
	static byte[][] dataRows;
	static byte[] edgeTo2;
	static byte[][] routeTable;
	static short cameraY;
	static short viewRect[] = new short[4];
	static Vector activeSprites = new Vector(24);
	static Vector effects = new Vector(8);
	static Actor bonusActor, cameraActor;
	static short columnOffsets[], rowOffsets[];
	static Actor actorGrid[][];
	static Actor selectedList[];
	static short nextLink[];
	static short headIndex = -1;
	static boolean advanceReady;
	static int phase;
	static byte screenState = 8;
	static byte levelIndex;
	static int tickCounter = 0;
	static boolean hidden = false;
	static boolean running = true;
	static byte levelEndIndex;
	static boolean autoScroll;
	static int levelCount;
	static int bigImageScale;
	static int bufWidth;
	static int bufHeight;
	static int hitCount2;
	public static int frameCount2;
	public static int loopCounter;
	static int bonusPoints;
	static long lastTickTime;
	static int lastFrameId;
	static short[] heroStats;
	public static int animFrame2;
	public static int goldCount;
	public static int soundTicks;
	public static int cursorX;
	public static int healthPoints;
	public static int deletedUrls;
	public static boolean hasUrls;
	public static boolean isPaused;
	public static boolean showExtraHint;
	public static int cooldown;
	public static int[] urlOrder;
	public static Image newBadgeImage;
	public static String[] urls;
	static short searchRect[];
	static int pendingMenuId;
	static int lastMenuId;
	static int deltaX, deltaY, scrollX, scrollY;
	static boolean levelWon;
	static boolean gameOver;
	public static int timers[];
	static int lineTable[];
	static int hideMenuId;
	static int clickState;
	static int showTime;
	static int showFlag;
	public static short[][] patrolPoints;
	public static int blackout;
	public static boolean gameWon;
	public static int[] statCounters;
	public static int currentScreen;
	public static int highlightIndex;
	public static boolean resumedFromDownload;
	public static long lastTimeStamp;
	public static boolean dialogOpen;
	public static int exitCode;

	private static void drawPrompt(Graphics g) {
		int j1 = animFrame2 % 10;
		g.setColor(0xff0000);
		// The prompt blinks, shown on frames 5-9 of every 10. The clip is reset to the full
		// 128x160 screen first.
		if (j1 >= 5) {
			g.setClip(0, 0, 128, 160);
			if (healthPoints < 3) {
				g.fillRect(29, 70, 75, 25);
				drawWrappedLine(g, 1042, 0, 29, 75, 75, 154, 8, 17, 0x1000,
						0);
			} else {
				g.fillRect(9, 125, 110, 15);
				drawWrappedLine(g, 1043, 0, 4, 130, 121, 154, 8, 17, 0x1000,
						0);
				if (showExtraHint)
					drawWrappedLine(g, 1037, 0, 4, 70, 121, 154, 8, 17, 0x1000,
							0);
			}
		}
	}

	private static void drawNewBadge(Graphics g) {
		int j1 = animFrame2 % 30;
		// The badge image is loaded once, on first use.
		if (newBadgeImage == null)
			try {
				newBadgeImage = Image.createImage("/new.png");
			} catch (Exception Exception) {
				System.out.println((new StringBuffer()).append("img_exp :")
						.append(Exception).toString());
			}
		// The badge shows for 20 of every 30 frames, centered on (111, 68) by anchor 3 (HCENTER |
		// VCENTER).
		if (j1 >= 10) {
			g.setClip(0, 0, 128, 160);
			g.drawImage(newBadgeImage, 111, 68, 3);
		}
	}

	private static void launchDownloadUrl(Graphics g) {
		try {

			// healthPoints 0-2 index urls directly, 3 and 4 go through urlOrder[soundTicks], and 5
			// and 6 use urls[3] and urls[4].
			if (healthPoints < 3) {
				System.out.println((new StringBuffer()).append("url[").append(
						healthPoints).append("] ").append(urls[healthPoints])
						.toString());

				GloftRSL.instance.platformRequest(urls[healthPoints]);
			} else if (healthPoints == 3) {
				System.out.println((new StringBuffer())
						.append("url_count: ").append(soundTicks).append(
								" t_urls[url_count] :").append(
								urlOrder[soundTicks]).append(" ").append(
								urls[urlOrder[soundTicks]]).toString());

				GloftRSL.instance.platformRequest(urls[urlOrder[soundTicks]]);
			} else if (healthPoints == 4)
				GloftRSL.instance.platformRequest(urls[urlOrder[soundTicks]]);
			else if (healthPoints == 5) {
				System.out.println((new StringBuffer()).append("url[3] ")
						.append(urls[3]).toString());

				GloftRSL.instance.platformRequest(urls[3]);
			} else if (healthPoints == 6) {
				System.out.println((new StringBuffer()).append("url[3] ")
						.append(urls[4]).toString());

				GloftRSL.instance.platformRequest(urls[4]);
			}
			// The app closes only if the request did not throw.
			GloftRSL.instance.destroyApp(true);

		} catch (Exception e) {
			System.out.println((new StringBuffer()).append(
					"Cannot start download...\n").append(e).toString());
		}
		return;
	}

	private static void saveMoreGamesFlag(boolean save) {
		RecordStore recstore = null;
		try {
			// The flag is one byte in the first record of "IGP". It is overwritten if present and
			// added otherwise, and loading leaves isPaused unchanged when the store is empty.
			recstore = RecordStore.openRecordStore("IGP", true);
			RecordEnumeration recenum = recstore.enumerateRecords(null, null,
					false);
			if (save) {
				byte[] Igp_save = new byte[1];
				Igp_save[0] = (byte) (isPaused ? 1 : 0);
				if (recenum.hasNextElement())
					recstore.setRecord(recenum.nextRecordId(), Igp_save, 0,
							Igp_save.length);
				else
					recstore.addRecord(Igp_save, 0, Igp_save.length);
			} else if (recenum.hasNextElement()) {
				isPaused = recstore.getRecord(recenum.nextRecordId())[0] != 0;

				System.out.println((new StringBuffer())
						.append("isMoreGamesVisit : ").append(isPaused)
						.toString());
			}
			recenum.destroy();
		} catch (Exception Exception) {
			System.out.println((new StringBuffer()).append(
					Exception.getMessage()).append(" rms ").toString());
		}
		// The store is closed even after a failure above.
		try {
			if (recstore != null)
				recstore.closeRecordStore();
		} catch (Exception Exception1) {
			System.out.println((new StringBuffer()).append(
					Exception1.getMessage()).append(" rms1 ").toString());
		}
	}

	public Game() {
		// Entries equal to "DEL" are counted, ignoring case and surrounding spaces. Exactly 13
		// turns hasUrls off.
		for (int j1 = 0; j1 < urls.length; j1++)
			if (urls[j1] != null && urls[j1].toUpperCase().trim().equals("DEL"))
				deletedUrls++;
		if (deletedUrls == 13)
			hasUrls = false;
		setFullScreenMode(true);
		initialize();
		setExitCode(1);
		setScreen(0);
	}

	public final void paint(Graphics g) {
		// Only screens 0 and 2 draw anything.
		switch (screenState) {
		default:
			break;

		case 0: // '\0'
			drawWorld(g);
			break;

		case 2: // '\002'
			if (drawEnabled)
				drawScene(g);
			break;
		}
	}

	/**
	 * Called once per tick to update the game state and drive screen
	 * transitions.
	 */
	public static final void updateGame() {
		// tickCounter wraps to 0 after 10000.
		if (++tickCounter > 10000)
			tickCounter = 0;
		try {
			updateInput();
			switch (screenState) {

			case 5: // '\005'
				unloadLevel();
				setExitCode(0);
				if (phase == 1) {
					setScreen(10);
					break;
				}
				
				setScreen(4); System.out.println("sssssssssssssssssss555555555555555555555");
				openMenu(9);
				break;

			case 3: // '\003'
				if (gameOver)
					setScreen(12);
				else
					screenState = 1;
				break;
			case 7: // '\007'
				unloadLevel();
				running = false;
				break;

			case 6: // '\006'
				stepSequence(0);
				updateSequence();
				updateWorld();
				break;

			case 2: // '\002'
				updateMenu();
				break;

			case 1: // '\001'
				if (levelWon) {
					setScreen(13);
					break;
				}
				System.out.println("QQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQQqqqqqqqqqqqqqqqqqqqqq");
				setScreen(9);
				highlightIndex = levelIndex;
				break;

			case 0: // '\0'
				// The pause key replaces the world update for that tick.
				if (checkKey(131072, true)) {
					pauseGame();
					break;
				}
				updateWorld();
				updateTimer();
				break;
			}
			// Menus requested during the tick, including by hideNotify, open only after the screen
			// switch. An exception skips this for the tick.
			if (pendingMenuId >= 0) {
				openMenu(pendingMenuId);
				pendingMenuId = -1;
			}
		} catch (Exception exception) {
			return;

		}
	}

	static final void updateTimer() {
		bonusPoints++;
		// bonusPoints counts the ticks in the current second. statCounters[1] counts seconds only
		// while mode <= 0, capped at 999.
		if (System.currentTimeMillis() - lastTickTime > 1000L) {
			bonusPoints = 0;
			lastTickTime = System.currentTimeMillis();
			if (mode <= 0)
				if (statCounters[1] < 999)
					statCounters[1]++;
		}
	}

	public static final void setPhase(byte phase, int k) {
		// A phase lower than the current mode is ignored unless it is 0, which always resets.
		if (phase < mode && phase != 0)
			return;
		if (phase == 0) {
			timers[4] = 0;
			timers[16] = -1;
			timers[5] = -1;
			timers[21] = -1;
			timers[21] = -1;
			timers[3] = 0;
			setStage(7, 0, 0);
		}
		// timers[12] is kept only when entering phase 1.
		if (phase != 1)
			timers[12] = 0;
		mode = phase;
		fadeStep = k;
		timers[7] = 1;
	}

	public static final void updateWorld() {
		boolean flag = false;
		if (mode != 0) {
			flag = true;
			
			Follower.needsUpdate = false;
			switch (mode) {
			
			
			default:
				break;
			
			case 1:
				Actor creature = centerSprite;
				// fadeStep -1 means this phase is waiting for a choice. After a state change it
				// counts 10 ticks before returning to phase 0.
				if (fadeStep == -1) {
					int j = 0;
					if (checkKey(65, true)
							|| checkKey(262656, true)) {
						Follower.actionFlags = 0x42;
						j = 1;
					} else if (checkKey(260, true) && creature.state != 9) {
						Follower.actionFlags = 0x4e;
						j = 2;
					} else if (checkKey(1032, true) && creature.state != 5) {
						Follower.actionFlags = 0x46;
						if (creature.state == 0)
							j = 3;
						else
							j = 2;
					} else if (checkKey(4098, true)) {
						Follower.grabbed = null;
						Follower.actionFlags = 0;
						Follower.setAllPhase((byte) 1);
						if (creature.state == 0)
							j = 4;
						else
							j = 3;
					}
					if (j != 0)
						creature.setState((byte) (creature.state + j));
					if (creature.state != creature.targetState)
						fadeStep = 10;
					checkKey(262656, true);
					break;
				}

				centerSprite.updateState();
				if (--fadeStep == 0)
					setPhase((byte) 0, 0);
				break;

			case 2:
				// The phase ends on a key or once fadeStep drops below 0.
				if (!checkKey(262656, true) && --fadeStep >= 0)
					break;
				setPhase((byte) 0, 0);
				if (heroStats[1] == 25)
					triggerEvent(41, (byte) 1, 0);
				else if (heroStats[1] == 27)
					triggerEvent(40, (byte) 1, 0);
				break;

			case 3:
				if (checkKey(131072, true)) {
					setPhase((byte) 0, 0);
					break;
				}
				if (checkKey(262656, true))
					advanceDialog();
				break;

			case 4:
				if (patrolPoints == null)
					break;
				// Skipping runs applyTracks until gameWon is set, so the track must finish by
				// itself. With dialogOpen, playback advances two steps per tick.
				if (checkKey(262656, true)
						&& (phase == 3 || blackout > 1))
					while (!gameWon)
						applyTracks(patrolPoints, blackout++);
				else {
					applyTracks(patrolPoints, blackout++);
					if (dialogOpen)
						applyTracks(patrolPoints, blackout++);
				}
				if (gameWon) {
					// With dialogOpen the track restarts from step 0 instead of ending.
					if (dialogOpen) {
						blackout = 0;
						gameWon = false;
						break;
					}
					// focusUnit is kept locally because it is cleared below but still receives the
					// event.
					Actor creature1 = focusUnit;
					blackout = -1;
					setPhase((byte) 0, -1);
					focusUnit = null;
					patrolPoints = null;
					
					// The hero is placed 16 px ahead of the leader's facing. For example, a leader
					// at (100, 50) with dirX 1 and dirY 0 puts the hero at (116, 50).
					Follower.hero.posX = (short) (Follower.leader.posX + 16 * Actor.dirX[Follower.leader.dir]);
					Follower.hero.posY = (short) (Follower.leader.posY + 16 * Actor.dirY[Follower.leader.dir]);
					Follower.marker.flags &= 0xfffffdff;
					Follower.actionFlags = 0;
					Follower.grabbed = null;
					if (Follower.mode != 7)
						Follower.regroup();
					
					setTargetFlags(Follower.hero.posX,  Follower.hero.posY, 1);
					updateCamera();
					autoScroll = true;
					creature1.sendEvent(3, creature1.param);
					creature1.setActive(true);
					if (creature1.stats[8] > 0)
						showDialog(-1);
				}
				break;

			case 5:
				if (fadeStep <= 0) {
					if (phase == 1) {
						// After the countdown, the level advances on a key or on its own once
						// fadeStep passes -10. Reaching levelCount sets levelWon and wraps
						// levelIndex to 0.
						if (checkKey(0x60200, true)
								|| fadeStep < -10) {
							statCounters[12] = cameraActor.stats[10];
							statCounters[14] = 16;
							levelIndex++;
							if (levelIndex == levelCount) {
								levelWon = true;
								levelIndex = 0;
							}
							setScreen(3);
							return;
						}
					} else if (2 == screenState)
						;
					else {
						if (Follower.chainLength == 0
								&& Follower.carried == null)
							statCounters[12] = 78;
						else
							statCounters[12] = bonusActor.stats[11];
						statCounters[14] = 15;
						setScreen(2);
						return;
					}
					timers[2] = 0;
				} else if (checkKey(0x60200, true) && fadeStep < 20
						&& fadeStep > 0)
					fadeStep = 0;
				fadeStep--;
				
				// While fadeStep is above 20, the world still runs on every fifth tick (fadeStep %
				// 5 == 1) even though the phase is active.
				if (fadeStep > 20 && fadeStep % 5 == 1) {
					flag = false;
					

				}
				break;

			case 6:
				if (checkKey(fadeStep, false)) {
					setPhase((byte) 0, 0);
					flag = false;
				}
				break;
			}
		} else {
			
			Follower.needsUpdate = true;
		}
		if (!flag) {
			Creature.bonusCount = 0;
			for (int i = 0; i < activeSprites.size(); i++) {
				Actor creature2;

				if ((
				(creature2 = (Actor) activeSprites
						.elementAt(i)).flags & 0x8000) != 0
						|| (creature2.flags & 8) == 0) {
					creature2.step();
					// For every type but 6 and 10 the index is held at i. The loop relies on
					// step() taking such actors out of activeSprites, or it would step the same
					// actor again.
					if (creature2.type != 6
							&& creature2.type != 10)
						i--;
					if ((creature2.flags & 0x8000) != 0)
						creature2.clearNearby();
				} else {
					creature2.update();
				}
			}

			Follower follower = Follower.leader;
			// The follower chain is updated only up to the first member with hp <= 0.
			while (follower != null && follower.hp > 0) {
				follower.update();
				follower = follower.next;
			}
			if (currentStage != null)
				currentStage.update();
			updateMovement();
		}
		updateCamera();
		sortActors();
		if (!flag) {
			updateLevelState();
			frameCounter++;
			// activeSprites and Actor.pool are trimmed every 512 frames.
			if ((frameCounter & 0x1ff) == 0) {
				activeSprites.trimToSize();
				Actor.pool.trimToSize();
			}
			if ((frameCounter & 1) == 0)
				Creature.evenFrameCount = 0;
			else
				Creature.oddFrameCount = 0;
		}
	}

	/**
	 * Collects the actors around the view into linked draw lists, ordering
	 * the plain ones by their Y position.
	 */
	public static final void sortActors() {
		// The scan starts 60 px above and 30 px left of the view, in 64 px cells, clamped at 0.
		// For example, viewRect[1] = 200 gives (200 - 60) / 64 = row 2.
		int i = (viewRect[1] - 60) / 64;
		if (i < 0)
			i = 0;
		int j = (viewRect[0] - 30) / 64;
		if (j < 0)
			j = 0;
		short word0 = 0;
		short word1 = -1;
		short word2 = -1;
		short word3 = -1;
		short word4 = -1;
		short word5 = -1;
		short word6 = -1;
		short word7 = -1;
		short word8 = -1;
		Follower.target = null;
		Follower.pendingAction = 1;
		for (; i < rowOffsets.length
				&& rowOffsets[i] <= viewRect[3] + 60; i++) {
			for (int k = j; k < columnOffsets.length
					&& columnOffsets[k] <= viewRect[2] + 30; k++) {
				for (Actor creature = actorGrid[i][k]; creature != null;) {
					Actor creature1 = creature;
					creature = ((Actor) (creature)).nextInCell;
					if (creature1.type == 22)
						continue;
					

					if (creature1.type == 21) {
						if ((creature1.flags & 0x10) == 16
								&& Follower.leader != null
								&& isMovingTowards(
										creature1.bounds(),
										Follower.leader.posX,
										Follower.leader.posY))
							creature1.setActive(true);
					} else if (creature1.type == 11) {
						try {
							// Type 11 fires events 5, 1, 3, 2, 9, 4 in that order. It never enters
							// the draw lists, and any exception is dropped so the scan continues.
							if (phase == 0 && advanceReady == false
									&& 0 == mode
									&& Follower.leader != null
									&& (creature1.flags & 0x10) == 16
									&& isMovingTowards(
											creature1.bounds(),
											Follower.leader.posX,
											Follower.leader.posY)) {
								creature1.sendEvent(5, creature1.param);
								creature1.sendEvent(1, creature1.param);
								creature1.sendEvent(3, creature1.param);
								creature1.sendEvent(2, creature1.param);
								creature1.sendEvent(9, creature1.param);
								creature1.sendEvent(4, creature1.param);
								creature1.setActive(true);
								creature1
										.clearNearby();
							}
							continue;
						} catch (Exception exception) {
							continue;
						}
					}
					// Only flag 0x200 actors inside viewRect are listed, except type 7, which is
					// listed even when off view.
					if ((
					(((Actor) (creature1)).flags & 0x200) == 0 || !containsPoint(
							creature1.bounds(), viewRect))
							&& creature1.type != 7)
						continue;
					boolean flag = false;
					if (creature1.hitPoints == 0
							&& (((Actor) (creature1)).flags & 0x400) == 1024
							&& !Follower.visible)
						flag = true;
					if (Follower.leader != null
							&& flag
							&& creature1.type != 2
							&& getTileFlags(
									Follower.hero.posX,
									Follower.hero.posY, true, 32) == 0)
						if (creature1.type == 0) {
							Creature creature2 = (Creature) creature1;
							if (Follower.hero
									.tryMove(((Actor) (creature2)).posX,
											((Actor) (creature2)).posY - 10,
											18))
								if (0 != (Follower.leader.flags & 0x80000)) {
									Follower.hero.posX +=
											(((Actor) (creature2)).posX - Follower.hero.posX) / 3;
									Follower.hero.posY +=
											(((Actor) (creature2)).posY - 10 - Follower.hero.posY) / 3;
								} else {
									Follower.skipInput = true;
								}
							creature2.pickUp();
						} else if (Follower.target == null
								&& isMovingTowards(
										creature1.bounds(),
										Follower.hero.posX,
										Follower.hero.posY)) {
							Follower.target = creature1;
							if (0 != (Follower.leader.flags & 0x80000)
									&& creature1.type != 12)
								Follower.skipInput = true;
						}
					// selectedList and nextLink are indexed by word0, so both must be large enough
					// for every actor found in the scanned cells.
					selectedList[word0] = creature1;
					// Four chains are built through nextLink. Flag 0x40 actors are prepended, 0x80
					// and 0x1000000 actors are appended, and all others are kept sorted by posY.
					if ((((Actor) (creature1)).flags & 0x40) != 0) {
						if (word3 < 0) {
							nextLink[word0] = -1;
							word3 = word0;
							word4 = word0;
						} else {
							nextLink[word0] = word3;
							word3 = word0;
						}
					} else if ((((Actor) (creature1)).flags & 0x80) != 0) {
						if (word6 < 0) {
							nextLink[word0] = -1;
							word5 = word0;
							word6 = word0;
						} else {
							nextLink[word0] = -1;
							nextLink[word6] = word0;
							word6 = word0;
						}
					} else if ((((Actor) (creature1)).flags & 0x1000000) != 0) {
						if (word8 < 0) {
							nextLink[word0] = -1;
							word7 = word0;
							word8 = word0;
						} else {
							nextLink[word0] = -1;
							nextLink[word8] = word0;
							word8 = word0;
						}
					} else if (word1 < 0) {
						nextLink[word0] = -1;
						word1 = word0;
						word2 = word0;
					} else {
						// This is an insertion sort. Ties go after existing equal entries. Types 2
						// and 7 use posY - 2, so at Y 100 they go before others at 99 or 100.
						int l1 = -1;
						int l = ((Actor) (creature1)).posY;
						if (creature1.type == 2 || creature1.type == 7)
							l -= 2;
						short word9;
						for (word9 = word1; word9 >= 0
								&& l >= selectedList[word9].posY; word9 = nextLink[word9])
							l1 = word9;

						nextLink[word0] = word9;
						if (l1 < 0)
							word1 = word0;
						else
							nextLink[l1] = word0;
						if (word9 < 0)
							word2 = word0;
					}
					word0++;
				}
			}
		}
		// The chains are joined in this order from headIndex: 0x40, 0x1000000, Y-sorted, 0x80. An
		// empty chain is skipped by linking the previous tail to the next one.
		headIndex = -1;
		short word10 = -1;
		if (word3 != -1) {
			headIndex = word3;
			word10 = word4;
			nextLink[word10] = word7;
		}
		if (word7 != -1) {
			if (headIndex == -1)
				headIndex = word7;
			word10 = word8;
			nextLink[word10] = word1;
		} else if (headIndex != -1)
			nextLink[word10] = word1;
		if (word1 != -1) {
			if (headIndex == -1)
				headIndex = word1;
			nextLink[word2] = word5;
		} else if (headIndex != -1)
			nextLink[word10] = word5;
		if (word5 != -1 && headIndex == -1)
			headIndex = word5;
	}

	/**
	 * Alerts the actors around the given actor.
	 * @param actor the alerting actor
	 */
	public static final void alertNearbyActors(Actor actor) {
		actor.flags |= 0x80;
		int i, j;
		// Alerts with stats[1] == 1 send 1024 within 70. Others send 2303 within 40, and only
		// these push actors away.
		if (actor.stats[1] == 1) {
			i = 1024;
			j = 70;
		} else {
			i = 2303;
			j = 40;
		}
		// The box reaches 100 px each way, matching the dist < 100 check below.
		searchRect[0] = (short) (actor.posX - 100);
		searchRect[2] = (short) (actor.posX + 100);
		searchRect[1] = (short) (actor.posY - 100);
		searchRect[3] = (short) (actor.posY + 100);
		int k = searchRect[1] / 64;
		if (k < 0)
			k = 0;
		int l = searchRect[0] / 64;
		if (l < 0)
			l = 0;
		for (; k < rowOffsets.length
				&& rowOffsets[k] <= searchRect[3]; k++) {
			for (int i1 = l; i1 < columnOffsets.length
					&& columnOffsets[i1] <= searchRect[2]; i1++) {
				for (Actor creature = actorGrid[k][i1]; creature != null;) {
					Actor creature1 = creature;
					creature = ((Actor) (creature)).nextInCell;
					if ((((Actor) (creature1)).flags & 8) == 0)
						continue;
					int dx = creature1.posX - actor.posX;
					int dy = creature1.posY - actor.posY;
					// Types 0 and 2 are measured from 10 px above their position.
					if (creature1.type == 2
							|| creature1.type == 0)
						dy -= 10;
					int dist;
					// dist is always assigned, as the first operand, so the check below can use
					// it.
					if ((dist = approxDistance(dx, dy)) < j
							&& !traceLine(actor.posX, actor.posY,
									creature1.posX, creature1.posY,
									6, 55, lineTable)
							&& (creature1.type != 14 || i == 1024)) {
						if (actor.stats[1] == 0) {
							boolean flag = true;
							if (creature1.type == 2) {
								Follower follower = (Follower) creature1;
								if (follower.autoScroll)
									flag = false;
							}
							if (flag) {
								if (!isBlocked(0)
										|| creature1.type != 2)
									creature1.push(angleToDirection(
											8, dx, dy), 19);
							}
						}
						creature1.onCollide(actor, i);
					}
					if (dist < 100 && creature1.hp > 0
							&& creature1.type == 0
							&& (((Actor) (creature1)).flags & 8) == 8)
						creature1.setAnimation(9,
								creature1.param, creature1.param);
				}
			}
		}
	}

	protected final void hideNotify() {
		hidden = true;
		clickState = 0;
		// In play, hiding pauses and drops any pending menu. Elsewhere the remembered hideMenuId
		// reopens on the next tick.
		if (screenState == 0) {
			pendingMenuId = -1;
			pauseGame();
		} else if (hideMenuId >= 0)
			pendingMenuId = hideMenuId;
	}

	protected final void showNotify() {
		drawEnabled = true;
		showTime = 0;
		showFlag = 0;
		if (exitCode == 0)
			if (currentScreen == 0)
				highlightIndex = 1;
		if (exitCode == 0)
			if (highlightIndex > -1)
				if (currentScreen == 4) {
					// Returning to screen 4 within 24 s of lastTimeStamp reopens menu 9 at once.
					if (System.currentTimeMillis() - lastTimeStamp < 24000L) {
						lastTimeStamp = 0L;
						resumedFromDownload = true;
						openMenu(9);
						updateMenu();
						System.out
								.println((new StringBuffer())
										.append(
												"showNotify, m_selectMenuItem : ")
										.append(highlightIndex).append(
												"m_formid : ").append(
												currentScreen).toString());
					}
				}
		hidden = false;
		dialogOpen = false;
		clickState = 0;
	}

	final void startGame() {
		System.gc();
		// The canvas is made current before the game thread starts.
		Display.getDisplay(GloftRSL.instance).setCurrent(this);
		Thread gameThread;
		(gameThread = new Thread(this)).start();
	}

	static final void exitGame() {
		releaseAll();
		GloftRSL.instance.destroyApp(true);
	}

}
