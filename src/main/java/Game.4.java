import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {
  static Actor iconSprite;
  static Actor centerSprite;
  static Actor currentPlayer;
  static Actor goalActor;
  static Actor focusActor;
  static byte gameMode;
  static int bannerTimer;
  static short cameraX;
  static short cameraY;
  static short maxCameraX;
  static short maxCameraY;
  static short[] viewRect = new short[4];
  static Actor[] actors;
  // Linked list of drawn actors: firstActor is the head, nextActor[i] the successor, -1 ends it.
  static short[] nextActor;
  static short firstActor = -1;
  static int sceneIndex;
  static byte renderMode = 8;
  static Image frameImage;
  static boolean cutsceneSkipped;
  static byte[] textData;
  static byte[] extraText;
  static short[] offsetsA;
  static short[] extraOffsets;
  static int bufHeight;
  static int hitCount2;
  public static int imageMask;
  static byte sparklePhase;
  static boolean footerDirty;
  // Scratch text, built by writeNumber and copyText, terminated by -1.
  static byte[] textBuffer;
  static int textLength;
  public static final short[] charAdvance;
  public static final short[] charAdvanceNarrow;
  static byte[] bubbleTimer;
  static short[] textIds;
  static int panDx;
  static int panDy;
  static int panAbsDx;
  static int panAbsDy;
  public static boolean showPrompt;
  private static int pendingScrollX;
  private static int pendingScrollY;
  private static int moveDx;
  private static int moveDy;
  private static int moveStepX;
  private static int moveStepY;
  private static int moveSteps;
  public static boolean panDone;

  // HUD request flags and counters, by slot.
  public static int[] timers;
  // Camera path: hitCount waypoints in pathX/pathY/pathFlags, missCount is the current one.
  public static int hitCount;
  public static int missCount;
  public static short[] pathX;
  public static short[] pathY;
  public static byte[] pathFlags;
  public static int pathWait;
  // Effect tables: slot 0 holds the active count, then ten entries of three ints each.
  static int[] spriteEffects;
  static int[] lineEffects;
  public static int viewX;
  public static int viewY;
  static byte[] digitBuffer;
  public static int blackout;
  public static boolean dialogOpen;

  /**
   * updateCamera — moves the camera for this frame.
   *
   * Behaviour depends on the camera state:
   *  - Focus actor set: keeps it centred, clamps the camera inside the map
   *    (unless dialogOpen) and keeps the hero inside the view.
   *  - No focus, but a camera path is pending (missCount &lt; hitCount): moves
   *    the camera toward the current waypoint.
   *  - Otherwise: applies the pan started by {@code startMove}.
   */
  public static final void updateCamera() {
    // Centre the view on the focus actor and keep the hero inside the view.
    if (focusActor != null) {
      cameraX = (short) (focusActor.posX - 64);                                            // 128 screen width / 2
      cameraY = (short) (focusActor.posY - 70);                                            // 140 screen height / 2
      if (!dialogOpen) {
        // Clamp the view so it never scrolls past the map edges.
        cameraX = cameraX < 0 ? 0 : (cameraX > maxCameraX ? maxCameraX : cameraX);
        cameraY = cameraY < 0 ? 0 : (cameraY > maxCameraY ? maxCameraY : cameraY);
      }
      // Pushes the hero back inside the view rectangle, which may lie past the map edges while
      // dialogOpen.
      Follower.hero.posX = (short) Math.max(cameraX, Follower.hero.posX);
      Follower.hero.posX = (short) Math.min(Follower.hero.posX, cameraX + 128);
      Follower.hero.posY = (short) Math.max(cameraY, Follower.hero.posY);
      Follower.hero.posY = (short) Math.min(Follower.hero.posY, cameraY + 140);
    } else {
      if (missCount < hitCount) {
        // Camera path: move half the remaining distance per frame,
        // at most 20 pixels along the longer axis.
        if (isKeyHit(131072, true) || isKeyHit(262656, true)) {
          // Jump to the last waypoint when a skip key is pressed.
          missCount = hitCount - 1;
          cameraX = (short) (pathX[missCount] - 64);
          cameraY = (short) (pathY[missCount] - 70);
          // Restarts the wait so that it is counted for the last waypoint.
          pathWait = -1;
          cutsceneSkipped = true;
        }
        if (timers[5] == 0) {
          timers[16] = pathFlags[missCount];
        }
        panDx = pathX[missCount] - 64 - cameraX;
        panDy = pathY[missCount] - 70 - cameraY;
        panAbsDx = Math.abs(panDx);
        panAbsDy = Math.abs(panDy);
        // Halving stops at 1 so that a one-pixel gap still closes instead of rounding to 0.
        if (panAbsDx > 1) {
          panAbsDx >>= 1;
        }
        if (panAbsDy > 1) {
          panAbsDy >>= 1;
        }
        // The shorter axis is scaled along with the longer one, so the direction is kept. Example:
        // a gap of (100, 30) halves to (50, 15), then becomes (20, 6).
        if (panAbsDx >= panAbsDy) {
          if (panAbsDx > 20) {
            panAbsDy = 20 * panAbsDy / panAbsDx;
            panAbsDx = 20;
          }
        } else if (panAbsDy > 20) {
          panAbsDx = 20 * panAbsDx / panAbsDy;
          panAbsDy = 20;
        }
        panDx = panDx < 0 ? -panAbsDx : panAbsDx;
        panDy = panDy < 0 ? -panAbsDy : panAbsDy;
        setPhase((byte) 4, 0);
        cameraX += panDx;
        cameraY += panDy;
        // Clamping zeroes the step on that axis, so a waypoint beyond the map edge counts as
        // reached once the camera hits the edge.
        if (cameraX < 0) {
          panDx = 0;
          cameraX = 0;
        } else if (cameraX > maxCameraX) {
          panDx = 0;
          cameraX = maxCameraX;
        }
        if (cameraY < 0) {
          panDy = 0;
          cameraY = 0;
        } else if (cameraY > maxCameraY) {
          panDy = 0;
          cameraY = maxCameraY;
        }
        // Waypoint reached: wait (15 frames unless it is the last one), then go on.
        if (panDx == 0 && panDy == 0) {
          // pathWait -1 means the wait for this waypoint has not started yet.
          if (pathWait < 0) {
            if (missCount == hitCount - 1) {
              pathWait = 0;
            } else {
              pathWait = 15;
            }
          }
          if (pathWait >= 0) {
            if (pathWait == 0) {
              advancePath();
            }
            --pathWait;
          }
        }
      } else {
        // With no path pending the counters are reset, so the next addPathPoint starts a fresh
        // path.
        missCount = 0;
        hitCount = 0;
        if (moveSteps >= 0) {
          pendingScrollX += moveStepX;
          pendingScrollY += moveStepY;
          moveDx -= moveStepX;
          moveDy -= moveStepY;
          --moveSteps;
          if (moveSteps == 0) {
            // With one step left, the remainder rounded toward zero to an even value becomes a
            // final step, so a pan takes steps + 1 frames. Example: moveDx 51 over 4 steps moves
            // 12 for four frames, leaves 3, and a fifth frame moves 2. One pixel is never covered.
            moveStepX = moveDx / 2 << 1;
            moveStepY = moveDy / 2 << 1;
          }
        }
        // Becomes true on the frame the final step is applied.
        panDone = moveSteps < 0;
        // pendingScroll holds a delta and becomes an absolute camera position here. Follower.mode
        // 2 lets the camera go past the map edges.
        if (pendingScrollX != 0) {
          pendingScrollX += cameraX;
          if (Follower.mode != 2) {
            pendingScrollX = Math.min(maxCameraX, pendingScrollX);
            pendingScrollX = Math.max(pendingScrollX, 0);
          }
          cameraX = (short) pendingScrollX;
          pendingScrollX = 0;
        }
        if (pendingScrollY != 0) {
          pendingScrollY += cameraY;
          if (Follower.mode != 2) {
            pendingScrollY = Math.min(maxCameraY, pendingScrollY);
            pendingScrollY = Math.max(pendingScrollY, 0);
          }
          cameraY = (short) pendingScrollY;
          pendingScrollY = 0;
        }
      }
    }
    // viewRect is refreshed every frame, whichever branch ran.
    viewRect[0] = cameraX;
    viewRect[1] = cameraY;
    viewRect[2] = (short) (cameraX + 128);
    viewRect[3] = (short) (cameraY + 140);
  }

  // Moves to the next waypoint; clears the path after the last one.
  public static final void advancePath() {
    if (++missCount >= hitCount) {
      setPhase((byte) 0, 0);
      missCount = 0;
      hitCount = 0;
    }
  }

  /**
   * startMove — begins a smooth camera pan towards a world position over
   * {@code steps} frames. The target position is offset by half-screen so the
   * point lands in the middle of the viewport.
   */
  public static final void startMove(int x, int y, int steps) {
    // Ignored while sceneIndex is -1.
    if (sceneIndex != -1 && steps > 0) {
      moveDx = x - cameraX - 64;
      moveDy = y - cameraY - 70;
      moveSteps = steps;
      // The per-step distance is rounded toward zero to an even number. The steps > 0 test above
      // also keeps this from dividing by zero.
      moveStepX = moveDx / moveSteps / 2 << 1;
      moveStepY = moveDy / moveSteps / 2 << 1;
    }
  }

  // Clears the HUD requests that last a single frame.
  public static final void clearFlags() {
    timers[3] = 0;
    timers[20] = 0;
  }

  // Appends a waypoint to the camera path (up to 7 waypoints). The first call
  // also stores the current view centre as the starting waypoint.
  public static final void addPathPoint(int x, int y, int flag) {
    // Each call inserts the new point just before the final waypoint, so the view centre saved by
    // the first call always stays last and the path ends back where it began. Seven entries fit,
    // that saved centre included, so at most six points can be added.
    if (gameMode != 5 && hitCount < 7) {
      int idx;
      if (hitCount == 0) {
        // panDx and panDy only carry the caller's point across the recursive call below;
        // updateCamera overwrites them before using them.
        panDx = x;
        panDy = y;
        x = cameraX + 64;
        y = cameraY + 70;
        idx = 0;
      } else {
        // Moves the last waypoint and its flag one slot up to make room for the new point.
        pathX[hitCount] = pathX[hitCount - 1];
        pathY[hitCount] = pathY[hitCount - 1];
        pathFlags[hitCount] = pathFlags[hitCount - 1];
        idx = hitCount - 1;
      }

      pathX[idx] = (short) x;
      pathY[idx] = (short) y;
      ++hitCount;
      if (hitCount == 1) {
        // The return waypoint gets flag -1; updateCamera copies it into timers[16] while it is
        // current, which the top bar ignores.
        pathFlags[idx] = -1;
        addPathPoint(panDx, panDy, flag);
      } else {
        pathFlags[idx] = (byte) flag;
      }

    }
  }

  public static final void addEffect(int table, short x, short y, int value) {
    int[] effects;
    if (table == 0) {
      effects = spriteEffects;
    } else {
      effects = lineEffects;
    }

    // Takes the first free (-1) entry. When all ten are busy the effect is dropped, so free
    // entries must already hold -1.
    for (int i = 0; i < 10; ++i) {
      int k = i * 3;
      if (effects[k + 3] == -1) {
        effects[k + 1] = x;
        effects[k + 2] = y;
        effects[k + 3] = value;
        effects[0]++;
        return;
      }
    }
  }

  // Draws one frame: background, actors, hero and HUD.
  public static final void drawWorld(Graphics g) {
    viewX = cameraX - 0;
    viewY = cameraY - 0;
    drawBackground(g);
    if (!dialogOpen) {
      g.setClip(0, 0, 128, 140);
    }

    for (short i = firstActor; i >= 0; i = nextActor[i]) {
      int idx = i;
      actors[idx].draw(g);
    }
    if (Follower.needsUpdate) {
      if ((Follower.marker.flags & 512) != 0) {
        Follower.marker.draw(g, false);
      }
      Follower.hero.draw(g, false);
    }
    if (renderMode != 2) {
      System.currentTimeMillis();
      drawHud(g);
    }
    // Runs after drawHud, so timers[3] and timers[20] show for one frame only and must be set
    // again each frame.
    clearFlags();
    // Requests a footer redraw in the next frame's drawHud, which clears timers[7] once it has
    // drawn it.
    if (footerDirty) {
      timers[7] = 1;
      footerDirty = false;
    }

  }

  /**
   * drawSelection — draws a red double outline inside the given rectangle.
   */
  static final void drawSelection(Graphics g, int color, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
    g.setColor(16711680);
    g.drawRect(x + 1, y + 1, width - 2, height - 2);
    g.drawRect(x + 2, y + 2, width - 2, height - 2);
  }

  /**
   * drawEffects — draws and advances each active entry of an effect table.
   * Every entry holds the (x, y) position and
   * {@code (animation << 8) | frame}, or -1 when the entry is free.
   */
  static final void drawEffects(int[] eff, Actor actor, int count, Graphics g, boolean overlay) {
    if (eff[0] > 0) {
      for (int i = 0; i < count; ++i) {
        int base = i * 3;

        int x = eff[base + 1];
        int y = eff[base + 2];
        int anim;
        if ((anim = eff[base + 3]) != -1) {
          actor.setAnimation((anim & 0xff00) >> 8, anim & 0xff, x, y);
          actor.draw(g, overlay);
          actor.nextFrame();
          eff[base + 3]++;
          // The actor is shared by every entry, so animDone is cleared before the next entry is
          // drawn.
          if (actor.animDone) {
            eff[base + 3] = -1;
            actor.animDone = false;
            --eff[0];
          }
        }
      }
    }
  }

  /**
   * drawHud — HUD composer. Draws both effect tables, the counters, the
   * progress bar, the item banner, the speech bubble, the title banner,
   * full-screen fills, the top bar and the footer.
   *
   * <p>The speech bubble is shifted to stay on-screen and its tail is
   * flipped below the box when there is no room above the speaker.
   */
  public static final void drawHud(Graphics g) {
    // Effect sprites.
    if (Follower.leader == null || Follower.leader.state != 8) {
      drawEffects(spriteEffects, iconSprite, 10, g, false);
    }

    // Line effects; plain lines blink every other frame.
    g.setClip(0, 0, 128, 140);
    g.setColor(-5583668);
    // sparklePhase alternates between 2 and 5 each frame. It drives both the blink and the offset
    // of the moving lines.
    if (sparklePhase == 2) {
      sparklePhase = 5;
    } else {
      sparklePhase = 2;
    }
    if (lineEffects[0] > 0) {
      for (int i = 0; i < 10; ++i) {
        int k = i * 3;
        if (lineEffects[k + 3] != -1) {
          int dx = lineEffects[k + 1];
          int dy = lineEffects[k + 2];
          int absDx = Math.abs(dx);
          int absDy = Math.abs(dy);
          int minAbs = Math.min(absDx, absDy);
          int length;
          // Approximate vector length.
          if ((length = absDx + absDy - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 3)) != 0) {
            // Sign bit set: start x is in bits 16-30 and y in the low 16 bits. The line covers
            // exactly (dx, dy) from a start moved by (dx, dy), and is drawn on phase 2 frames
            // only.
            if ((lineEffects[k + 3] & Integer.MIN_VALUE) != 0) {
              if (2 == sparklePhase) {
                int startX = ((lineEffects[k + 3] & 2147418112) >> 16) - viewX + dx;
                int startY = (lineEffects[k + 3] & '\uffff') - viewY + dy;
                g.drawLine(startX, startY, startX + dx, startY + dy);
              }
            } else {
              // Otherwise the segment is about 20 pixels long along (dx, dy) and starts 20 * phase
              // pixels along it, so it jumps between 40 and 100 pixels each frame.
              int scaledX = dx * 20;
              int scaledY = dy * 20;
              int startX = ((lineEffects[k + 3] & -65536) >> 16) - viewX + scaledX * sparklePhase / length;
              int startY = (lineEffects[k + 3] & '\uffff') - viewY + scaledY * sparklePhase / length;
              g.drawLine(startX, startY, startX + scaledX / length, startY + scaledY / length);
            }
          }

          // Every line entry is freed after one frame, drawn or not, so callers must add it again
          // each frame.
          --lineEffects[0];
          lineEffects[k + 3] = -1;
        }
      }
    }

    // Icon and count for the entries in Actor.queue.
    int count;
    // The count is hidden in game modes 3, 4 and 5.
    if ((count = Actor.queue.size()) > 0 && gameMode != 4 && gameMode != 3 && gameMode != 5) {
      goalActor.setAnimation(12, 0, 112, 2);
      goalActor.draw(g, true);
      textBuffer[0] = 23;
      textLength = 1;
      writeNumber(count);
      drawWrappedText(g, -2, 117, 19, 17, 0, 0);
    }

    // Progress bar above the held actor.
    if (timers[10] > 0) {
      // A bar request without a grabbed actor is cancelled.
      if (Follower.grabbed == null) {
        timers[10] = 0;
      } else {
        drawHealthBar(g, Follower.grabbed.posX - viewX - 10, Follower.grabbed.posY - viewY - 32, 20, 20 * Follower.holdTimer / Follower.holdMax, -32768);
      }
    }

    // Number readout.
    if (timers[20] > 0) {
      textLength = 0;
      writeNumber(timers[20]);
      drawWrappedText(g, -2, 54, 10, 20, 1, 0);
    }

    // Sprite at the centre of the view.
    if (timers[12] > 0) {
      centerSprite.posX = 64;
      centerSprite.posY = 70;
      centerSprite.draw(g, true);
    }

    // Red frame around the whole view.
    if (timers[3] > 0) {
      drawSelection(g, 16711680, -1, -1, 129, 141);
    }

    // Item name banner across the middle of the view.
    if (timers[4] > 0) {
      g.setClip(0, 0, 128, 140);
      g.setColor(76870);
      g.fillRect(0, 66, 128, 13);
      textLength = 0;
      // Counts above 1 use the plural entry (32 or 31); 0 and 1 use the singular one.
      if (textIds[1] == 41) {
        writeNumber(Actor.firstItemCount);
        textBuffer[textLength++] = 63;                                  // space after the count
        if (Actor.firstItemCount > 1) {
          copyText(32);
        } else {
          copyText(41);
        }
      } else if (textIds[1] == 40) {
        writeNumber(Actor.secondItemCount);
        textBuffer[textLength++] = 63;
        if (Actor.secondItemCount > 1) {
          copyText(31);
        } else {
          copyText(40);
        }
      } else {
        copyText(textIds[1]);
      }

      // Icon frame for the item text.
      int iconFrame = 14;
      switch (textIds[1]) {
        case 25:
        case 41:
        case 44:
          iconFrame = 15;
          break;
        case 27:
        case 40:
        case 43:
          iconFrame = 13;
          break;
        case 28:
          iconFrame = 14;
          break;
        case 30:
          iconFrame = 16;
          break;
        case 33:
        case 34:
        case 35:
          iconFrame = 19;
          break;
        default:
          iconFrame = 14;
      }

      goalActor.setAnimation(iconFrame, 0, 94, 50);
      goalActor.draw(g, true);
      drawWrappedText(g, -2, 64, 70, 17, 0, 0);
    }

    // Speech bubble next to the leader while bubbleTimer counts down.
    if (bubbleTimer[0] > 0 && gameMode != 1) {
      g.setClip(0, 0, 128, 140);
      // bubbleTimer drops every frame, but the bubble shows only once it is below 20, so a larger
      // start value delays it.
      if (--bubbleTimer[0] < 20 && Follower.leader != null) {
        int tailDx = 6;
        int tailX;
        // The tail starts 4 pixels from the leader toward the screen centre and points further
        // that way, so the box opens toward the wider side.
        if ((tailX = Follower.leader.posX - cameraX) < 64) {
          tailX += 4;
        } else {
          tailX -= 4;
          tailDx = -6;
        }

        int tailY = Follower.leader.posY - cameraY - 24;
        int boxWidth = measureText(textData, offsetsA[textIds[0]], offsetsA[textIds[0]] + 400, 0) + 2;
        int boxX = tailX + tailDx;
        if (tailDx < 0) {
          boxX -= boxWidth;
        }

        int boxY = tailY - 14;
        // Shifts the box left to end 2 pixels inside the right edge, or pins it at x = 1.
        if (boxX + boxWidth > 128) {
          boxX -= boxX + boxWidth - 128 + 2;
        } else if (boxX <= 0) {
          boxX = 1;
        }

        g.setColor(16777215);
        // With no room above, the box goes 5 pixels below the leader's position and the tail
        // points down.
        int tailDy = boxY <= 0 ? 5 : -5;
        if (boxY <= 0) {
          boxY = (tailY = Follower.leader.posY - cameraY) + 5;
        }

        g.drawLine(tailX, tailY, tailX + tailDx, tailY + tailDy);
        g.drawLine(tailX, tailY, tailX + tailDx + (tailDx > 0 ? 5 : -5), tailY + tailDy);
        g.drawRect(boxX, boxY, boxWidth, 9);
        drawWrappedText(g, textIds[0], boxX + 2, boxY + 2, 20, 0, 0);
        timers[7] = 1;
      }
    }

    if (showPrompt) {
      drawWrappedText(g, 60, 64, 133, 17, 0, 0);
    }

    // Set by a full-screen fill; it suppresses the separator line under the view.
    int screenCovered = 0;
    if (timers[2] > 0) {
      screenCovered = 1;
      g.setColor(16777215);
      g.setClip(0, 0, 128, 160);
      g.fillRect(0, 0, 128, 160);
      // timers[2] keeps counting frames while the white fill is on.
      ++timers[2];
    }

    // A blackout value of 0, not a nonzero one, blacks out the screen.
    if (blackout == 0) {
      screenCovered = 1;
      g.setColor(0);
      g.setClip(0, 0, 128, 160);
      g.fillRect(0, 0, 128, 160);
    }

    // Title banner; slides in while bannerTimer runs down to 0.
    if (timers[15] == 1) {
      showPrompt = false;
      // bannerTimer of 20 or more draws nothing, 1 to 19 slides the bars in and the text down, and
      // 0 or less shows the static banner. Example: at 10 the bars reach 150 pixels and the text
      // sits at y 30.
      if (bannerTimer <= 0) {
        g.setClip(0, 0, 128, 160);
        g.setColor(2039606);
        g.fillRect(0, 60, 128, 18);
        drawWrappedText(g, 16, 64, 64, 17, 1, 0);
      } else if (bannerTimer < 20) {
        g.setClip(0, 0, 128, 160);
        int barLength = (20 - bannerTimer) * 15;
        for (int i = 0; i < 18; ++i) {
          if ((i & 1) == 0) {
            g.setColor(55, 52, 73);
            g.drawLine(0, 60 + i, barLength + i, 60 + i);
            g.setColor(31, 31, 54);
            g.drawLine(128 - barLength - 18 + i, 60 + i + 1, 128, 60 + i + 1);
          }
        }
        drawWrappedText(g, 16, 64, 60 - bannerTimer * 60 / 20, 17, 1, 0);
      }
    }

    if (gameMode == 4 || gameMode == 3) {
      g.setClip(0, 0, 128, 160);
      g.setColor(0);
      g.fillRect(0, 0, 128, 24);
      g.setColor(-9993830);
      g.drawLine(0, 22, 128, 22);
      // The indicator prefers timers[5], then timers[21], then timers[16]. Values of 0 or less are
      // ignored.
      int indicator = -1;
      if (timers[16] > 0) {
        indicator = timers[16];
      }

      if (timers[21] > 0) {
        indicator = timers[21];
      }

      if (timers[5] > 0) {
        indicator = timers[5];
      }

      drawWrappedText(g, 42, 64, 9, 17, 0, 1);
      drawIndicator(8, 0, indicator);
    }

    // The footer image is drawn only on request, and the request is then cleared.
    if (timers[7] > 0) {
      g.setClip(0, 140, 128, 20);
      g.drawImage(frameImage, 0, 140, 20);
      timers[7] = 0;
    }

    if (screenCovered == 0) {
      g.setClip(0, 140, 128, 2);
      g.setColor(0);
      g.drawLine(0, 140, 128, 140);
      g.setColor(6783386);
      g.drawLine(0, 141, 128, 141);
    }

  }

  /**
   * Text renderer — draws a text entry wrapped to the given width, line by line.
   * Returns false as soon as a line runs past the bottom of the box; otherwise
   * returns true only when the text ends above the box.
   *
   * @param g          graphics
   * @param textId     text entry (-1 = nothing); ids with bits 0x8400 come from extraText
   * @param scrollY    vertical offset of the first line
   * @param x          left edge of the box
   * @param top        top edge of the box
   * @param width      wrap width
   * @param height     box height
   * @param lineHeight distance between lines
   * @param anchor     anchor bits: 1 = centred, 8 = right aligned, 0x42 = vertically centred
   * @param style      font style
   * @param mode       passed on to drawText
   */
  static final boolean drawTextBox(Graphics g, int textId, int scrollY, int x, int top, int width, int height, int lineHeight,
      int anchor, int style, int mode) {
    if (textId == -1) {
      return true;
    } else {
      int index = textId;
      short[] offsets;
      byte[] chars;
      if ((textId & 0x8400) != 0) {
        chars = extraText;
        offsets = extraOffsets;
        index = textId & 0x3ff;
      } else {
        chars = textData;
        offsets = offsetsA;
      }

      short first = offsets[index];                                                               // first char index
      int last = offsets[index + 1] - 1;                                                          // last char index
      int lastIndex = last - first;
      int breakAt = 0;

      int lineWidth = 0;

      int lineStart = 0;

      int lineNo = 0;

      int offsetX = 0;

      int offsetY = 0;

      int prevStart = -1;
      int prevEnd = -1;
      if ((anchor & 1) != 0) {
        offsetX = width >> 1;
      } else if ((anchor & 8) != 0) {
        offsetX = width;
      }

      // When centred vertically, offsetY starts at half the box height and moves up half a line
      // for each line, so the block stays centred.
      if ((anchor & 66) != 0) {
        offsetY = height >> 1;
      }

      int lineY = 0;

      int pos = 0;
      while (pos <= last - first) {
        boolean lineEnds = false;
        byte ch = chars[first + pos];
        // 63 is a word break, -2 forces a new line, -1 ends the text.
        if (ch == 63) {
          breakAt = pos;
        }

        if (ch == -2) {
          lineEnds = true;
          breakAt = pos;
        } else {
          lineWidth += charWidth(ch, style);
        }

        if (lineWidth >= width) {
          lineEnds = true;
        }

        if (!lineEnds && ch == -1) {
          lineEnds = true;
          breakAt = pos + 1;
        }

        if (lineEnds) {
          // No word break since the line began, so the word is cut at the width.
          if (breakAt < lineStart) {
            breakAt = pos;
          }

          lineY = scrollY + top + offsetY + lineNo * lineHeight;
          if (offsetY != 0) {
            int fontHeight = 1;
            if (style == 0) {
              fontHeight += 5;
            } else {
              fontHeight += 9;
            }

            lineY -= fontHeight >> 1;
            offsetY -= lineHeight >> 1;
          }

          // When centred, each line is drawn one step late, at a y that already accounts for the
          // lines after it. The last line is drawn in place below.
          if (offsetY != 0 && prevStart != -1) {
            int prevY = lineY - lineHeight;
            if (breakAt < lastIndex) {
              prevY -= lineHeight >> 1;
            }

            if (prevY >= top) {
              drawText(g, textId, prevStart, prevEnd, x + offsetX, prevY, anchor, style, mode);
            }
          }

          // Stops at the first line that would cross the bottom of the box.
          if (lineY + lineHeight > top + height) {
            return false;
          }

          prevStart = lineStart;
          prevEnd = breakAt;
          if (lineY >= top && (breakAt >= lastIndex || offsetY == 0)) {
            drawText(g, textId, lineStart, breakAt, x + offsetX, lineY, anchor, style, mode);
          }

          lineStart = breakAt + 1;
          // Scanning resumes just after the break character. Characters past it are measured again
          // for the next line.
          pos = breakAt;
          lineWidth = 0;
          ++lineNo;
        }

        ++pos;
      }

      return lineY + lineHeight < top ? true : false;
    }
  }

  static final int charWidth(byte ch, int style) {
    int i = 0;
    if (ch != -1 && ch != -2) {
      // Codes with bit 6 or 7 set share the widths of their low 5 bits.
      if ((ch & 192) != 0) {
        ch &= 31;
      }

      // Style 0 takes the difference of adjacent advance entries plus 1 pixel of spacing, with 3 +
      // 1 for the word break and codes past the table. Style 1 has no spacing, and styles 2 and 3
      // give 0.
      if ((style & 3) == 0) {
        if (ch > charAdvance.length - 2 || ch == 63) {                                // 63 gets a fixed width
          i += 3;
        } else {
          i += charAdvance[ch + 1] - charAdvance[ch];
        }

        ++i;
      } else if ((style & 3) == 1) {
        if (ch > charAdvanceNarrow.length - 2 || ch == 63) {
          i += 5;
        } else {
          i += charAdvanceNarrow[ch + 1] - charAdvanceNarrow[ch];
        }
      }
    }

    return i;
  }

  // Appends the decimal digits of value (glyph codes from 26) to textBuffer and terminates it with -1.
  static final void writeNumber(int value) {
    // Digits are filled backwards from the end of digitBuffer's 12 slots. Example: 305 gives
    // glyphs 29, 26, 31.
    int i = 12;

    for (; value >= 10; value /= 10) {
      digitBuffer[--i] = (byte) (value % 10 + 26);
    }

    digitBuffer[--i] = (byte) (value + 26);
    System.arraycopy(digitBuffer, i, textBuffer, textLength, 12 - i);
    textLength += 12 - i;
    // textLength stays on the terminator so that the next append overwrites it.
    textBuffer[textLength] = -1;
  }

  // Appends a text entry to textBuffer; textLength stays on its terminator.
  static final void copyText(int index) {
    // The entry's length includes its terminator, which is copied too, and textLength stops on it.
    int len = offsetsA[index + 1] - offsetsA[index];
    System.arraycopy(textData, offsetsA[index], textBuffer, textLength, len);
    textLength += len - 1;
  }

  // Draws a whole text entry at (x, y).
  static final int drawWrappedText(Graphics g, int textId, int x, int y, int anchor, int style, int mode) {
    return drawText(g, textId, 0, 400, x, y, anchor, style, mode);
  }

  // Computes the total pixel width of a -1-terminated string.
  static final int measureText(byte[] buf, int start, int end, int style) {
    int width = 0;
    int style2 = style & 15;

    for (int i = start; buf[i] != -1 && i < end; ++i) {
      width += charWidth(buf[i], style2);
    }

    return width;
  }

}
