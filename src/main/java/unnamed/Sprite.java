/*
 * Each Sprite is one live game object. It keeps position, velocity, acceleration, an animation
 * sequence and frame, five flag bits and a 16-byte data block that stores per-object values such
 * as side, mode, hit points, damage, ammo and charge. Each tick, update runs applyPhysics: it
 * moves the sprite, checks map edges and tiles, then runs postUpdate, which does steering, AI,
 * shooting, pickups and shoot-down checks. After that, updateFrame advances the animation, and
 * when a sequence ends it calls handleCollision before switching to the next state. The static
 * player and world fields are shared by every instance. load and save move sprites to and from a
 * byte record, and handleInput turns key presses into player actions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * animType selects the behaviour. 1 is the player, and 1, 9, 10 and 11 steer by direction
 * (isTurret). 4 is a homing projectile, 2 is a dropped projectile, 5 is spawned when a steering
 * sprite is shot down, and 20 is a pickup that adds money and hit points.
 */
public final class Sprite {

    /**
     * Index 0 is flip X and index 1 is flip Y. Indexes 2 to 4 come from flag bits 4, 8 and 16.
     * Index 3 keeps the sprite updating while its scene object is hidden, and index 4 holds the
     * inverse of the last setActive argument.
     */
    public boolean[] flagBits;
    /**
     * Per-object store: byte 0 is side, byte 1 is AI mode, byte 2 is steering cooldown (or coin
     * life), bytes 3-4 are hit points, bytes 5-6 are gun damage, bytes 7-8 are missile damage,
     * byte 9 is ammo (or a destroyed-state variant) and byte 10 is charge. A coin reuses bytes 0-1
     * for its value.
     */
    public byte[] data;
    public int type;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accX;
    public int accY;
    /**
     * Index of the animation sequence. For steering types it is dir * gridCols + column, and for
     * type-4 sprites the group within a direction is state % gridStride. A value of -1, set by
     * reset, leaves updateFrame idle.
     */
    public int state;
    public short index;
    /**
     * Sequence entered when the current one ends. It comes from the sequence table, and a value
     * equal to the number of sequences makes the sprite dead instead of switching.
     */
    private int nextState;
    /**
     * Position within the current sequence. frameTimer counts ticks spent on that frame and wraps
     * as a byte.
     */
    private int frameIndex;
    private byte frameTimer;
    public int animType;
    public Animation anim;
    public int frame;
    /**
     * Current frame's hit rectangle as left, top, right and bottom offsets from posX/posY,
     * mirrored for flips. getHitBox refreshes it, and the edge probes and overlaps read it
     * directly.
     */
    public byte[] hitBox;
    /**
     * Scratch copy of the frame's world box. The collides* methods fill it through getWorldBox and
     * then widen it in place, so its contents are only valid until the next call.
     */
    public short[] worldBox;
    public byte[] hitBoxRot;
    /**
     * Absolute rectangle loaded from the record. shift always moves it with the sprite, and
     * applyPhysics does so only in modes 0 and 1. In mode 2 it stays put and bounceOffWall treats
     * it as the arena walls.
     */
    public short[] boundBox;
    public short[] partData;
    /**
     * Set by spawn to the most recently loaded type-1 sprite. AI, shots and pickups all aim at
     * this reference.
     */
    public static Sprite player;
    /**
     * Shared view, assigned only by the first constructor call while it is still null. Every later
     * sprite uses that same view whatever it is passed.
     */
    public static GameView world;
    /**
     * Direction index into the angle and state tables, wrapped at turretStates.length. angle is
     * looked up from it by getDirAngle.
     */
    public int dir;
    public int angle;
    /**
     * Away from map edges, rotation happens only on frames where frameCounter is divisible by
     * this, so the default of 2 allows one turn step every other frame.
     */
    public int shotDelay = 2;
    public int bombReloadTimer;
    public int missileReloadTimer;
    public int moveTarget;
    public int edgeOffsetY;
    /**
     * hitTop through tileBottomLeft hold the last probe coordinates and tile attributes from
     * bounceX and bounceY. Each of those methods overwrites both tile fields.
     */
    public int hitTop;
    public int hitBottom;
    public int hitLeft;
    public int hitRight;
    public int tileTopRight;
    public int tileBottomLeft;

    /**
     * Starts with an empty four-entry box in each box array, five flag bits, a 16-byte data block
     * and two part entries. No animation is attached until load or setup.
     */
    public Sprite(GameView view) {
        this.animType = -1;
        this.anim = null;
        this.type = 0;
        this.index = 0;
        this.dead = false;
        this.posX = 0;
        this.posY = 0;
        this.velX = 0;
        this.velY = 0;
        this.accX = 0;
        this.accY = 0;
        this.flagBits = null;
        this.data = null;
        this.hitBox = new byte[]{0, 0, 0, 0};
        this.worldBox = new short[]{0, 0, 0, 0};
        this.hitBoxRot = new byte[]{0, 0, 0, 0};
        this.boundBox = new short[]{0, 0, 0, 0};
        this.partData = null;
        if (world == null) {
            world = view;
        }

        this.flagBits = new boolean[5];
        this.data = new byte[16];
        this.partData = new short[2];
    }
    /**
     * When true, update no longer moves or animates the sprite and calls setActive(true) on every
     * tick instead.
     */
    public boolean dead;
    /**
     * Record layout: two skipped bytes, animType, state, flags, data length, x, y, four bound-box
     * shorts, the data bytes, one short per animation frame and then a UTF string that is read and
     * discarded. Data bytes past the stored length are zeroed so values from an earlier use of
     * this sprite do not persist. spawn runs before setAnim, and setAnim re-reads this.state, so a
     * destroyed state picked inside spawn is kept and only restarted.
     */
    public final void load(byte[] buffer, int offset) {
        offset += 2;
        this.animType = buffer[offset++];
        this.anim = world.getAnimation(this.animType);
        this.state = buffer[offset++];
        byte flags = buffer[offset++];
        this.setFlipX((flags & 1) != 0);
        this.setFlipY((flags & 2) != 0);
        this.flagBits[2] = (flags & 4) != 0;
        this.flagBits[3] = (flags & 8) != 0;
        this.flagBits[4] = (flags & 16) != 0;
        byte dataLength = buffer[offset++];
        this.posX = GameView.getShort(buffer, offset);
        offset += 2;
        this.posY = GameView.getShort(buffer, offset);
        offset += 2;
        this.boundBox[0] = (short)GameView.getShort(buffer, offset);
        this.boundBox[1] = (short)GameView.getShort(buffer, offset + 2);
        this.boundBox[2] = (short)GameView.getShort(buffer, offset + 4);
        this.boundBox[3] = (short)GameView.getShort(buffer, offset + 6);
        offset += 8;
        if (dataLength > 0) {
            System.arraycopy(buffer, offset, this.data, 0, dataLength);
        }

        for(int i = dataLength; i < this.data.length; ++i) {
            this.data[i] = 0;
        }

        // pos follows the variable-length data. With a data length of 4 and offset at 20, the part
        // table starts at 24.
        int pos = offset + dataLength;

        for(int part = 0; part < this.anim.getFrameCount(); ++part) {
            this.partData[part] = (short)GameView.getShort(buffer, pos);
            pos += 2;
        }

        GameView.readUTF(buffer, pos);
        this.spawn();
        this.setAnim(this.state, true);
    }

    /**
     * Same bit mapping as the flags byte in load and save, so records and runtime flags stay
     * interchangeable.
     */
    public final void setFlags(int flags) {
        this.setFlipX((flags & 1) != 0);
        this.setFlipY((flags & 2) != 0);
        this.flagBits[2] = (flags & 4) != 0;
        this.flagBits[3] = (flags & 8) != 0;
        this.flagBits[4] = (flags & 16) != 0;
    }


    /**
     * States are laid out five columns per direction row. Cruise is column 0, boost 2, roll 3 and
     * loop 4, following the set*State methods. gridStride groups type-4 states by three.
     */
    public static int gridCols = 5;
    public static int gridStride = 3;
    /**
     * Resets the reload timers and then does per-type setup before refreshMode. For type 1, hit
     * points become the stored value plus 100 per level of upgrade slot 0. With 500 stored and
     * level 2 that gives 700, which is then written back and also recorded as maxHp.
     */
    private void spawn() {
        this.sparkTimer = 0;
        this.bombReloadTimer = 0;
        this.missileReloadTimer = 0;
        System.out.println("m_animType=" + this.animType);
        switch(this.animType) {
            case 1:
                System.out.println("111111111111111111111");
                player = this;
                orbitRadius = 10;
                TileMap.setFocus(this, false);
                // Ammo gains two per level of upgrade slot 4 each time the player is loaded.
                this.setAmmo(this.getAmmo() + this.world.gamePlay.upgradeLevels[4] * 2);
                this.sparkTimer = 0;
                this.speedLevel = 6;

                this.hp = this.readHp();
                this.hp += this.world.gamePlay.upgradeLevels[0] * 100;
                this.maxHp = this.hp;
                this.writeHp();
                System.out.println("hp=" + this.hp);
                break;
            case 8:
            case 14:
                // Parity of the global frame counter gives types 8 and 14 a first-shot delay of
                // either 80 or 40 ticks, so sprites loaded on different frames do not all fire
                // together.
                if (GamePlay.frameCounter % 2 == 0) {
                    this.fireCooldown = 80;
                } else {
                    this.fireCooldown = 40;
                }
                break;
            case 9:
                // orbitRadius is an instance field even without this, so each of these types
                // places its markers closer in than the player's 10.
                orbitRadius = 9;
                this.speedLevel = 5;
                break;
            case 10:
                orbitRadius = 8;
                this.speedLevel = 5;
                break;
            case 11:
                orbitRadius = 7;
                this.speedLevel = 5;
                break;
            default:
                break;
        }

        // Ground targets reload hit points outside cinemas. An already destroyed one goes straight
        // to its wreck state, and a living one starts its lock-on flash through checkContactFlag.
        this.refreshMode();
        if (this.isGroundTarget()) {
            if (GamePlay.inCinema) {
                return;
            }

            this.hp = this.readHp();
            if (this.hp <= 0) {
                this.setDestroyedState();
                return;
            }

            this.checkContactFlag();
        }

    }

    // Big-endian short from the data block.
    private int readShort(int index) {
        // readByte sign-extends, which is why both halves are masked. The result is unsigned (0 to
        // 65535): bytes 1 and -12 give 256 + 244 = 500.
        return this.readByte(index) << 8 & '\uff00' | this.readByte(index + 1) & 255;
    }

    /**
     * Writes the high byte first to match readShort. Bits above 16 are dropped.
     */
    private void writeShort(int value, int index) {
        this.data[index] = (byte)(value >> 8 & 255);
        this.data[index + 1] = (byte)(value & 255);
    }

    /**
     * anim must be set before setAnim because setAnim reads the animation's frame and sequence
     * tables. The arraycopy needs anim.tileIds to have no more entries than partData's two.
     */
    public final void setup(int type, int newState, int x, int y, boolean flipX) {
        this.animType = type;
        this.anim = this.world.getAnimation(this.animType);
        this.state = newState;
        this.setFlipX(flipX);
        this.setAnim(this.state, true);
        this.posX = x;
        this.posY = y;
        System.arraycopy(this.anim.tileIds, 0, this.partData, 0, this.anim.tileIds.length);
    }

    public final boolean isPlayer() {
        return this.animType == 1;
    }

    /**
     * Reads a scene value at sceneOffsets[statId] + field. A size of 1 gives the raw byte, 2 a
     * short and 4 an int; 3 or any other size returns 0.
     */
    public static int getStat(int statId, int field, int size) {
        int index = GameView.sceneOffsets[statId] + field;
        switch(size) {
            case 1:
                return GameView.sceneData[index];
            case 2:
                return GameView.getShort(GameView.sceneData, index);
            case 3:
            default:
                return 0;
            case 4:
                return GameView.getInt(GameView.sceneData, index);
        }
    }

    /**
     * Converts to view coordinates and tests the box (left, top, right, bottom offsets) against
     * the screen with strict edges. A box touching x = 0 exactly with its right edge counts as off
     * screen.
     */
    public static boolean overlapsScreen(int x, int y, byte[] box) {
        x -= TileMap.viewX;
        y -= TileMap.viewY;
        return x + box[2] > 0 && x + box[0] < GameView.screenWidth && y + box[3] > 0 && y + box[1] < GameView.screenHeight;
    }

    /**
     * Dead sprites are released. Hidden scene objects without flag 3 drop any lock and deactivate.
     * An overlay freezes everything, and while a message shows both physics and updateFrame return
     * early.
     */
    public final void update() {
        if (this.dead) {
            this.setActive(true);
        } else if (!this.flagBits[3] && !this.world.isSceneObjectVisible(this.type)) {
            this.clearTarget();
            this.setActive(false);
        } else if (!GamePlay.overlayShown) {
            if (!GamePlay.messageShown) {
                this.applyPhysics();
            }

            this.updateFrame();
        }
    }

    /**
     * Position moves by the old velocity before acceleration changes it, so a sprite starting at
     * rest with accY 1 moves 0, 1, 2… pixels on successive ticks. In cinemas only scenes 11 and 12
     * keep moving, and steering types in column 4 (loop) hold position.
     */
    private void applyPhysics() {
        if (this.isTurret()) {
            if (GamePlay.levelSceneId != 11 && GamePlay.levelSceneId != 12 && GamePlay.inCinema) {
                return;
            }

            if (GamePlay.messageShown) {
                return;
            }

            if (this.getCol() != 4) {
                this.posY += this.velY;
                this.posX += this.velX;
                this.velX += this.accX;
                this.velY += this.accY;
                // In modes 0 and 1 the bound box travels with the sprite. Mode 2 keeps it fixed so
                // bounceOffWall can use it as the arena.
                if (this.aiMode == 0 || this.aiMode == 1) {
                    this.boundBox[0] = (short) (this.boundBox[0] + this.velX);
                    this.boundBox[2] = (short) (this.boundBox[2] + this.velX);
                    this.boundBox[1] = (short) (this.boundBox[1] + this.velY);
                    this.boundBox[3] = (short) (this.boundBox[3] + this.velY);
                }
            }
        } else {
            if (this.animType == 3 && GamePlay.inCinema) {
                return;
            }

            if (GamePlay.levelSceneId != 11 && GamePlay.levelSceneId != 12 && GamePlay.inCinema) {
                return;
            }

            if (GamePlay.messageShown) {
                return;
            }

            this.posY += this.velY;
            this.posX += this.velX;
            this.velX += this.accX;
            this.velY += this.accY;
        }

        // Turn timing: with turnTimer 2 the sprite counts down to 1 and then 0, regaining canAct
        // on the second tick, and turnDir is cleared on the third. Because postUpdate runs after
        // this, the queued turn is applied on the first two ticks only.
        if (this.isTurret()) {
            if (this.turnTimer == 0) {
                this.turnDir = 0;
            } else if (this.turnTimer > 0) {
                --this.turnTimer;
                if (this.turnTimer == 0) {
                    this.canAct = true;
                }
            }
        }

        // The hit box is refreshed here because bounceX and bounceY read this.hitBox directly.
        // Steering types near a map edge are probed even when stopped.
        this.getHitBox();
        if (this.velY != 0 || this.isNearTop() || this.isNearBottom()) {
            this.bounceY(this.velY > 0);
        }

        if (this.velX != 0 || this.isNearLeft() || this.isNearRight()) {
            this.bounceX(this.velX > 0);
        }

        this.postUpdate();
    }

    /**
     * Moving the bound box together with the position keeps their relative placement unchanged.
     */
    private void shift(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
        boundBox[0] = (short) (boundBox[0] + dx);
        boundBox[2] = (short) (boundBox[2] + dx);
        boundBox[1] = (short) (boundBox[1] + dy);
        boundBox[3] = (short) (boundBox[3] + dy);
    }

    /**
     * Order: count down cooldowns, re-read mode when woken or stopped, steer, run plane AI, run
     * type-specific behaviour, then check for a shoot-down. All behaviour after plane AI is
     * skipped while aiSuspended is set.
     */
    private void postUpdate() {
        if (this.fireCooldown > 0) {
            --this.fireCooldown;
        }

        if (this.shotTimer > 0) {
            --this.shotTimer;
        }

        // Reads as (wakeUp or fully stopped) and not in a cinema, so a stopped sprite refreshes
        // its mode on every tick.
        if ((this.wakeUp || this.velX == 0 && this.velY == 0) && !GamePlay.inCinema) {
            this.wakeUp = false;
            this.refreshMode();
        }

        if (this.isTurret()) {
            this.updateTurn();
        } else if (this.isMissile() && !GamePlay.inCinema) {
            this.updateTargeting();
        }

        if (this.isEnemyPlane() && !GamePlay.inCinema) {
            this.updateAi();
        }

        if (!GamePlay.aiSuspended) {
            switch(this.animType) {
                case 2:
                case 4:
                case 5:
                case 7:
                case 9:
                case 10:
                case 11:
                case 13:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                default:
                    break;
                // A type-3 sprite leaving the map in level 1 (top), 3 (left) or 6 (right) counts
                // as an escape in spawnCount. Moving to 9999 keeps it off the map afterwards. In
                // level 9, leaving the top queues cinema 23 instead of counting.
                case 3:
                    if (this.world.gamePlay.currentLevel == 1) {
                        if (this.posY < 0) {
                            ++GamePlay.spawnCount;
                            this.dead = true;
                            this.setActive(true);
                            this.flagBits[3] = false;
                        }
                    } else if (this.world.gamePlay.currentLevel == 3) {
                        if (this.posX < 0) {
                            ++GamePlay.spawnCount;
                            this.dead = true;
                            this.flagBits[3] = false;
                            this.posX = 9999;
                            this.setActive(true);
                            System.out.println("num escape=" + GamePlay.spawnCount);
                        }
                    } else if (this.world.gamePlay.currentLevel == 6) {
                        if (this.posX > TileMap.mapPixelWidth) {
                            ++GamePlay.spawnCount;
                            this.dead = true;
                            this.flagBits[3] = false;
                            this.posX = 9999;
                            this.setActive(true);
                            System.out.println("num escape=" + GamePlay.spawnCount);
                        }
                    } else if (this.world.gamePlay.currentLevel == 9
                            && this.posY < 0) {
                        this.dead = true;
                        this.flagBits[3] = false;
                        this.posY = 9999;
                        this.world.gamePlay.queueCinema(23);
                    }
                    break;
                case 6:
                    // A type-6 sprite in state 0 waits waitTimer ticks (set to 5 by
                    // checkContactFlag) and then switches to sequence 1.
                    if (!GamePlay.inCinema && this.state == 0) {
                        if (this.waitTimer > 0) {
                            --this.waitTimer;
                        } else {
                            this.setAnim(1, false);
                        }
                    }
                    break;
                case 8:
                case 14:
                    // While alive, these sprites try spawnShot every tick and fireCooldown paces
                    // the actual shots. The return skips checkShotDown, which does nothing for
                    // these types anyway. Once destroyed in level 11, drifting past the right edge
                    // queues cinema 24.
                    if (this.readHp() > 0) {
                        if (this.waitTimer > 0) {
                            --this.waitTimer;
                        }

                        if (!player.isPlayer() || player.readHp() <= 0) {
                            return;
                        }

                        this.spawnShot();
                    } else if (this.world.gamePlay.currentLevel == 11
                            && this.posX > TileMap.mapPixelWidth) {
                        this.dead = true;
                        this.flagBits[3] = false;
                        this.posX = 9999;
                        this.setActive(true);
                        this.world.gamePlay.queueCinema(24);
                    }
                    break;
                case 20:
                    this.updateFollow();
            }

            this.checkShotDown();
        }
    }

    /**
     * Probes 4 pixels past the leading hit-box edge. Near the map edge, steering types lose
     * control and queue a two-tick turn whose direction depends on vertical velocity. A blocked
     * tile at the probe's top or bottom pushes the sprite back to the cell boundary.
     */
    private void bounceX(boolean movingRight) {
        int edge = movingRight ? this.hitBox[2] + 4 : this.hitBox[0] - 4;
        int edgeX = this.posX + edge;
        if (movingRight && edgeX > TileMap.mapPixelWidth - 2) {
            if (this.isTurret()) {
                this.canAct = false;
            }

            if (this.isTurret()) {
                if (this.turnDir == 0) {
                    if (this.velY > 0) {
                        this.turnDir = 2;
                    } else {
                        this.turnDir = 1;
                    }
                }

                this.turnTimer = 2;
            }
        } else if (!movingRight && edgeX < 2) {
            if (this.isTurret()) {
                this.canAct = false;
            }

            if (this.isTurret()) {
                if (this.turnDir == 0) {
                    if (this.velY > 0) {
                        this.turnDir = 1;
                    } else {
                        this.turnDir = 2;
                    }
                }

                this.turnTimer = 2;
            }
        }

        this.hitTop = this.posY + this.hitBox[1];
        this.hitBottom = this.posY + this.hitBox[3];
        this.tileTopRight = TileMap.getAttributeAt(edgeX, this.hitTop);
        this.tileBottomLeft = TileMap.getAttributeAt(edgeX, this.hitBottom);
        int pushBack = movingRight ? -4 : 4;
        if (isBlocked(this.tileTopRight) || isBlocked(this.tileBottomLeft)) {
            // Worked case with cellWidth 16 moving right: hitBox right 8 and posX 100 give edge 12
            // and edgeX 112. The floor snap is 112, so dx = 112 - 12 - 4 - 100 = -4 and posX
            // becomes 96. Moving left snaps upward instead.
            this.shift(snapToGrid(edgeX, !movingRight) - edge + pushBack - this.posX, 0);
        }

    }

    /**
     * Only tile attribute 6 stops horizontal movement.
     */
    private static boolean isBlocked(int tile) {
        return tile == 6;
    }

    /**
     * Uses the leading edge without the 4-pixel extension. Tile attributes under the right and
     * left ends of that edge are stored in the tile fields, but no push-back is applied on this
     * axis.
     */
    private void bounceY(boolean movingDown) {
        this.edgeOffsetY = movingDown ? this.hitBox[3] : (this.hitBox[1]);
        int edgeY = this.posY + this.edgeOffsetY;
        if (movingDown && edgeY > TileMap.mapPixelHeight - 2) {
            if (this.isTurret()) {
                this.canAct = false;
            }

            if (this.isTurret()) {
                if (this.turnDir == 0) {
                    if (this.velX > 0) {
                        this.turnDir = 1;
                    } else {
                        this.turnDir = 2;
                    }
                }

                this.turnTimer = 2;
            }
        } else if (!movingDown && edgeY < 2) {
            if (this.isTurret()) {
                this.canAct = false;
            }

            if (this.isTurret()) {
                if (this.turnDir == 0) {
                    if (this.velX > 0) {
                        this.turnDir = 2;
                    } else {
                        this.turnDir = 1;
                    }
                }

                this.turnTimer = 2;
            }
        }

        this.hitLeft = this.posX + this.hitBox[0];
        this.hitRight = this.posX + this.hitBox[2];
        this.tileTopRight = TileMap.getAttributeAt(this.hitRight, edgeY);
        this.tileBottomLeft = TileMap.getAttributeAt(this.hitLeft, edgeY);
        if (this.animType == 1) {
            TileMap.getAttributeAt(this.posX, this.posY);
        }

    }

    /**
     * frameData holds (tile, duration) pairs per sequence, and index 2*i+1 is the duration of
     * frame i. Type 6 freezes in level 2 while stageTimer runs. With state or frameIndex negative,
     * only the byte timer advances.
     */
    private void updateFrame() {
        if (GamePlay.messageShown) {
            return;
        }

        if (this.animType == 6 && this.world.gamePlay.currentLevel == 2 && this.world.gamePlay.stageTimer > 0) {
            return;
        }

        this.frameTimer = (byte)(this.frameTimer + 1);
        if (this.state >= 0 && this.frameIndex >= 0) {
            // Wait until the current frame's duration has elapsed.
            if (this.frameTimer < this.anim.frameData[this.state][(this.frameIndex << 1) + 1]) {
                return;
            }

            // During a cinema, type 5 stays on its current frame once the player has no hit points
            // left.
            if (!GamePlay.inCinema ||
                    player.readHp() > 0
                    || this.animType != 5) {
                ++this.frameIndex;
            }

            // With frameCounts 3, finishing frame 2 moves the index to 3, which is past the end,
            // so the sequence is complete.
            if (this.frameIndex > this.anim.frameCounts[this.state] - 1) {
                // In a cinema the current sequence simply repeats, so the terminal check below
                // cannot fire.
                this.nextState = GamePlay.inCinema
                        ? state
                        : this.nextState;
                if (this.nextState == this.anim.frameData.length) {
                    this.dead = true;
                    System.out.println("111111111111111111111");
                    if (this.animType == 5 && this.getSide() == 0) {
                        this.world.gamePlay.onStageFail();
                    }
                    return;
                }
                // handleCollision is the end-of-sequence hook and runs before setAnim replaces the
                // state it inspects.
                this.handleCollision();
                this.setAnim(nextState, false);
                this.frameIndex = 0;
            }

            this.frame = this.anim.getFrameTile(this.state, this.frameIndex);
            this.frameTimer = 0;
        }
    }

    /**
     * A centre blast is always placed. Spread level 3 adds four diagonal blasts at plus or minus
     * spreadStep, level 2 adds four orthogonal ones, and level 1 or any level above 3 adds only
     * the two vertical ones. These shapes match the widened hit areas that canHitTarget uses for
     * the same levels.
     */
    private void addBombBlasts() {
        this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX, this.posY, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
        if (this.world.gamePlay.upgradeLevels[3] == 3) {
            this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX - spreadStep, this.posY - spreadStep, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
            this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX - spreadStep, this.posY + spreadStep, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
            this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX + spreadStep, this.posY - spreadStep, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
            this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX + spreadStep, this.posY + spreadStep, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
        } else if (this.world.gamePlay.upgradeLevels[3] == 2) {
            this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX, this.posY - spreadStep, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
            this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX, this.posY + spreadStep, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
            this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX - spreadStep, this.posY, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
            this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX + spreadStep, this.posY, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
        } else if (this.world.gamePlay.upgradeLevels[3] >= 1) {
            this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX, this.posY - spreadStep, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
            this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX, this.posY + spreadStep, 2, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerBack);
        }

    }

    /**
     * Runs when a sequence finishes, outside cinemas. Type-4 sprites in group 0 re-apply their
     * speed, type 6 fires at the end of sequence 2, and planes in mode 1 that finish a loop turn
     * one step. Type-2 sprites explode and damage the ground target found by findTarget.
     */
    private void handleCollision() {
        if (!GamePlay.inCinema) {
            Sprite tank;
            if (this.isMissileReady()) {
                this.applyMissileSpeed();
            }

            if (this.animType == 6) {
                if (this.state == 2) {
                    if (player.isPlayer() && player.readHp() > 0) {
                        this.spawnShot();
                    }
                }
            } else if (this.isEnemyPlane()) {
                if (this.aiMode == 1 && this.getCol() == 4) {
                    this.rotateForward();
                }
            } else if (this.isBomb()) {
                int tile = TileMap.getAttributeAt(this.posX, this.posY);
                System.out.println("tile=" + tile);
                // Tile attribute 11 selects the alternative blast. The same test later adds a
                // ground effect at the struck target unless that target is type 14.
                if (tile == 11) {
                    this.world.gamePlay.addBlast(GamePlay.typeBlastSea, this.posX, this.posY);
                } else {
                    this.world.gamePlay.addBlast(1, this.posX, this.posY);
                    this.world.gamePlay.addEffect(GamePlay.typeGround, this.posX, this.posY,
                             2, 10, Graphics.BOTTOM | Graphics.LEFT, GamePlay.layerBack);
                }

                this.addBombBlasts();
                this.dead = true;
                tank = findTarget(this);
                if (tank != null) {

                    // Hits are ignored in level 1, in level 2 while stageTimer runs, and against
                    // type 15 in level 6 while stageTimer runs. The exploding sprite is still
                    // marked dead, because dead was already set above.
                    if (this.world.gamePlay.currentLevel == 2 && this.world.gamePlay.stageTimer > 0) {
                        return;
                    }

                    if (this.world.gamePlay.currentLevel == 1) {
                        return;
                    }

                    if (this.world.gamePlay.currentLevel == 6 && tank.animType == 15
                            && this.world.gamePlay.stageTimer > 0) {
                        return;
                    }

                    if (tile == 11 && tank.animType != 14) {
                        this.world.gamePlay.addEffect(GamePlay.typeGround, tank.posX, tank.posY, 2, 10, Graphics.BOTTOM | Graphics.LEFT, GamePlay.layerBack);
                    }

                    // Only side-1 targets take damage, and each hit removes exactly one hit point,
                    // unlike takeDamage which subtracts a damage value.
                    if (tank.getSide() == 1) {
                        tank.hp = tank.readHp();
                        if (tank.hp > 0) {
                            tank.hp--;
                            tank.writeHp();
                            if (tank.hp <= 0) {
                                tank.setDestroyedState();
                                ++GamePlay.targetKills;
                                // dropCoin runs on this exploding sprite, so the coin appears at
                                // its position and, since type 2 is not a ground target, is worth
                                // 50.
                                this.dropCoin();
                                if (this.world.gamePlay.currentLevel == 2) {
                                    this.world.gamePlay.queueCinema(18);
                                } else if (this.world.gamePlay.currentLevel == 5) {
                                    if (tank.animType == 12) {
                                        ++GamePlay.spawnCount;
                                    }
                                } else if (this.world.gamePlay.currentLevel == 7) {
                                    if (tank.animType == 8) {
                                        ++GamePlay.spawnCount;
                                    }
                                } else if (this.world.gamePlay.currentLevel == 8) {
                                    if (tank.animType == 7 || tank.animType == 17) {
                                        ++GamePlay.spawnCount;
                                    }
                                } else if (this.world.gamePlay.currentLevel == 9) {
                                    if (tank.animType == 18 || tank.animType == 17) {
                                        ++GamePlay.spawnCount;
                                    }
                                } else if (this.world.gamePlay.currentLevel == 10) {
                                    if (tank.animType == 12) {
                                        ++GamePlay.spawnCount;
                                    }
                                } else if (this.world.gamePlay.currentLevel == 11) {
                                    if (tank.animType == 8 && GamePlay.spawnCount >= 0) {
                                        ++GamePlay.spawnCount;
                                    } else if (tank.animType == 14) {
                                        this.world.gamePlay.queueCinema(17);
                                    }
                                }
                            }
                        }
                    }


                } else {
                    System.out.println("tank error");
                }

                this.markDead();
            }

        }
    }

    /**
     * flagBits[4] stores the inverse of active. releaseSprite is called in both cases.
     */
    private void setActive(boolean active) {
        this.flagBits[4] = !active;
        GameView.releaseSprite(this);
    }

    /**
     * Rewrites state, flags, position, bound box and data in place. The first three bytes, the
     * length byte, the part table and the string are left as they are. The length is read from the
     * buffer, so the record must already hold this sprite's layout.
     */
    public final void save(byte[] buffer, int offset) {
        offset += 3;
        buffer[offset++] = (byte)this.state;
        byte flags = 0;
        if (this.isFlipX()) {
            flags = 1;
        }

        if (this.isFlipY()) {
            flags = (byte)(flags + 2);
        }

        if (this.flagBits[2]) {
            flags = (byte)(flags + 4);
        }

        if (this.flagBits[3]) {
            flags = (byte)(flags + 8);
        }

        if (this.flagBits[4]) {
            flags = (byte)(flags + 16);
        }

        buffer[offset++] = flags;
        byte dataLength = buffer[offset++];
        buffer[offset++] = (byte)(this.posX >> 8);
        buffer[offset++] = (byte)this.posX;
        buffer[offset++] = (byte)(this.posY >> 8);
        buffer[offset++] = (byte)this.posY;
        buffer[offset++] = (byte)(this.boundBox[0] >> 8);
        buffer[offset++] = (byte)this.boundBox[0];
        buffer[offset++] = (byte)(this.boundBox[1] >> 8);
        buffer[offset++] = (byte)this.boundBox[1];
        buffer[offset++] = (byte)(this.boundBox[2] >> 8);
        buffer[offset++] = (byte)this.boundBox[2];
        buffer[offset++] = (byte)(this.boundBox[3] >> 8);
        buffer[offset++] = (byte)this.boundBox[3];
        if (dataLength > 0) {
            for(int i = 0; i < dataLength; ++i) {
                buffer[offset++] = this.data[i];
            }
        }

    }

    /**
     * Clears flags, data, motion and indices but keeps position, animation and the hp cache. A
     * state of -1 keeps updateFrame idle until setAnim is called.
     */
    public final void reset() {
        for(int i = 0; i < 5; ++i) {
            this.flagBits[i] = false;
        }

        for(int i = 0; i < 16; ++i) {
            this.data[i] = 0;
        }

        this.velX = 0;
        this.velY = 0;
        this.accX = 0;
        this.accY = 0;
        this.state = -1;
        this.nextState = -1;
        this.index = -1;
        this.wakeUp = false;
        this.dead = false;
    }

    public final short[] getWorldBox() {
        // Boxes are stored four per frame. When flipped, left becomes minus the old right and
        // right becomes minus the old left, so -5..9 becomes -9..5. Values pass through a byte
        // cast.
        System.arraycopy(this.anim.worldBoxes, this.frame << 2, this.worldBox, 0, 4);
        byte saved;
        if (this.isFlipX()) {
            saved = (byte)(-this.worldBox[0]);
            this.worldBox[0] = (short)((byte)(-this.worldBox[2]));
            this.worldBox[2] = (short)saved;
        }

        if (this.isFlipY()) {
            saved = (byte)(-this.worldBox[1]);
            this.worldBox[1] = (short)((byte)(-this.worldBox[3]));
            this.worldBox[3] = (short)saved;
        }

        return this.worldBox;
    }

    /**
     * With no frame, or for type 13, a fresh empty array is returned and this.hitBox keeps its
     * previous contents. Callers that read the field directly then see the old box.
     */
    private byte[] getHitBox() {
        if (this.frame < 0) {
            return new byte[]{0, 0, 0, 0};
        } else if (this.animType == 13) {
            return new byte[]{0, 0, 0, 0};
        } else {
            System.arraycopy(this.anim.hitBoxes, this.frame << 2, this.hitBox, 0, 4);
            byte saved;
            if (this.isFlipX()) {
                saved = (byte)(-this.hitBox[0]);
                this.hitBox[0] = (byte)(-this.hitBox[2]);
                this.hitBox[2] = (byte)saved;
            }

            if (this.isFlipY()) {
                saved = (byte)(-this.hitBox[1]);
                this.hitBox[1] = (byte)(-this.hitBox[3]);
                this.hitBox[3] = (byte)saved;
            }

            return this.hitBox;
        }
    }

    /**
     * Returns the shared hitBoxRot array, which the next call overwrites.
     */
    public final byte[] getBoundBox() {
        if (this.frame < 0) {
            return new byte[]{0, 0, 0, 0};
        } else {
            System.arraycopy(this.anim.boundBoxes, this.frame << 2, this.hitBoxRot, 0, 4);
            byte saved;
            if (this.isFlipX()) {
                saved = (byte)(-this.hitBoxRot[0]);
                this.hitBoxRot[0] = (byte)(-this.hitBoxRot[2]);
                this.hitBoxRot[2] = (byte)saved;
            }

            if (this.isFlipY()) {
                saved = (byte)(-this.hitBoxRot[1]);
                this.hitBoxRot[1] = (byte)(-this.hitBoxRot[3]);
                this.hitBoxRot[3] = (byte)saved;
            }

            return this.hitBoxRot;
        }
    }

    /**
     * this is a candidate ground target and bullet is the exploding type-2 sprite. Spread level 0
     * needs an exact overlap, level 1 widens the bullet's box vertically by spreadStep, level 2
     * accepts a vertical or horizontal widening (a plus shape), and level 3 widens both ways. Any
     * other level never hits.
     */
    private boolean canHitTarget(Sprite bullet) {
        if (bullet.animType != 2) {
            return false;
        } else {
            int spread;
            if ((spread = this.world.gamePlay.upgradeLevels[3]) == 0) {
                return this.canHitDirect(bullet);
            } else if (spread == 1) {
                return collidesY(this.posX, this.posY, this.getBoundBox(), bullet, 0);
            } else if (spread == 2) {
                if (!collidesY(this.posX, this.posY, this.getBoundBox(), bullet, 0)
                        && !collidesX(this.posX, this.posY, this.getBoundBox(), bullet, 0)) {
                    return false;
                } else {
                    return true;
                }
            } else if (spread == 3) {
                return collidesBoth(this.posX, this.posY, this.getBoundBox(), bullet, 0);
            } else {
                return false;
            }
        }
    }

    /**
     * Tests this sprite's bound box at its own position against other's world box.
     */
    private boolean canHitDirect(Sprite other) {
        return collides(this.posX, this.posY, this.getBoundBox(), other, 0);
    }

    /**
     * Tests other's hit box at other's position against this sprite's hit box grown by margin on
     * every side.
     */
    private boolean hitsTarget(Sprite other, int margin) {
        return overlaps(other.posX, other.posY, other.hitBox, margin);
    }

    /**
     * Edges are inclusive, and an empty box (left >= right or top >= bottom) never overlaps. With
     * margin 2, boxes 2 pixels apart still count as touching.
     */
    private boolean overlaps(int x, int y, byte[] box, int margin) {
        if (box[0] >= box[2]) {
            return false;
        } else if (box[1] >= box[3]) {
            return false;
        } else if (x + box[0] <= this.posX + this.hitBox[2] + margin
                && y + box[1] <= this.posY + this.hitBox[3] + margin) {
            return x + box[2] >= this.posX + this.hitBox[0] - margin
                    && y + box[3] >= this.posY + this.hitBox[1] - margin;
        } else {
            return false;
        }
    }

    /**
     * The same 20-pixel step places the extra blasts and widens the hit tests, so the damage area
     * matches the visual spread.
     */
    public static byte spreadStep = 20;
    /**
     * Team 0 projectiles steer toward their own target, and team 1 projectiles steer toward the
     * player.
     */
    public byte team = 0;
    /**
     * getWorldBox is called first to reload the unwidened box, so widening from an earlier call
     * does not accumulate. A zero-width or zero-height world box never collides.
     */
    private static boolean collidesBoth(int x, int y, byte[] box, Sprite other, int margin) {
        other.getWorldBox();
        if (other.worldBox[0] == other.worldBox[2] || other.worldBox[1] == other.worldBox[3]) {
            return false;
        } else {
            other.worldBox[1] -= spreadStep;
            other.worldBox[3] += spreadStep;
            other.worldBox[0] -= spreadStep;
            other.worldBox[2] += spreadStep;
            if (x + box[0] <= other.posX + other.worldBox[2] + margin
                    && y + box[1] <= other.posY + other.worldBox[3] + margin) {
                return x + box[2] >= other.posX + other.worldBox[0] - margin
                        && y + box[3] >= other.posY + other.worldBox[1] - margin;
            } else {
                return false;
            }
        }
    }

    /**
     * Widens only horizontally, by spreadStep on each side.
     */
    private static boolean collidesX(int x, int y, byte[] box, Sprite other, int margin) {
        other.getWorldBox();
        if (other.worldBox[0] == other.worldBox[2] || other.worldBox[1] == other.worldBox[3]) {
            return false;
        } else {
            other.worldBox[0] -= spreadStep;
            other.worldBox[2] += spreadStep;
            if (x + box[0] <= other.posX + other.worldBox[2] + margin
                    && y + box[1] <= other.posY + other.worldBox[3] + margin) {
                return x + box[2] >= other.posX + other.worldBox[0] - margin
                        && y + box[3] >= other.posY + other.worldBox[1] - margin;
            } else {
                return false;
            }
        }
    }

    /**
     * Widens only vertically, by spreadStep on each side.
     */
    private static boolean collidesY(int x, int y, byte[] box, Sprite other, int margin) {
        other.getWorldBox();
        if (other.worldBox[0] == other.worldBox[2] || other.worldBox[1] == other.worldBox[3]) {
            return false;
        } else {
            other.worldBox[1] -= spreadStep;
            other.worldBox[3] += spreadStep;
            if (x + box[0] <= other.posX + other.worldBox[2] + margin
                    && y + box[1] <= other.posY + other.worldBox[3] + margin) {
                return x + box[2] >= other.posX + other.worldBox[0] - margin
                        && y + box[3] >= other.posY + other.worldBox[1] - margin;
            } else {
                return false;
            }
        }
    }

    /**
     * Plain inclusive rectangle test with no widening.
     */
    private static boolean collides(int x, int y, byte[] box, Sprite other, int margin) {
        other.getWorldBox();
        if (other.worldBox[0] == other.worldBox[2] || other.worldBox[1] == other.worldBox[3]) {
            return false;
        } else if (x + box[0] <= other.posX + other.worldBox[2] + margin
                && y + box[1] <= other.posY + other.worldBox[3] + margin) {
            return x + box[2] >= other.posX + other.worldBox[0] - margin
                    && y + box[3] >= other.posY + other.worldBox[1] - margin;
        } else {
            return false;
        }
    }

    /**
     * Always loads the sequence's motion as well.
     */
    public final boolean setAnim(int newState, boolean force) {
        return this.changeAnim(newState, force, true);
    }

    /**
     * Returns true when nothing changed (same state and not forced). Otherwise it restarts the
     * sequence at frame 0, refreshes the hit box and returns false.
     */
    private boolean changeAnim(int newState, boolean force, boolean loadMotion) {
        if (newState == this.state && !force) {
            return true;
        } else {
            this.state = newState;
            this.frameIndex = 0;
            this.frameTimer = 0;
            this.frame = this.anim.getFrameTile(this.state, this.frameIndex);
            this.getHitBox();
            if (loadMotion) {
                this.loadSequenceMotion();
            }

            return false;
        }
    }

    // Loads velocity, acceleration and the next state from the animation's sequence table.
    private void loadSequenceMotion() {
        // Each sequence has seven table entries: velocity x/y, acceleration x/y and next state at
        // 0 to 4, while entries 5 and 6 are not read here. Steering and type-4 sprites keep the
        // velocity they already have. The flip negation below runs for every type, including those
        // two.
        int base = this.state * 7;
        if (!this.isTurret() && !this.isMissile()) {
            this.velX = this.anim.nextSequences[base];
            this.velY = this.anim.nextSequences[base + 1];
            this.accX = this.anim.nextSequences[base + 2];
            this.accY = this.anim.nextSequences[base + 3];
        }

        this.nextState = this.anim.nextSequences[base + 4];
        if (this.isFlipX()) {
            this.velX = -this.velX;
            this.accX = -this.accX;
        }

        if (this.isFlipY()) {
            this.velY = -this.velY;
            this.accY = -this.accY;
        }

    }

    private void setFlipX(boolean flip) {
        this.flagBits[0] = flip;
    }

    private void setFlipY(boolean flip) {
        this.flagBits[1] = flip;
    }

    private boolean isFlipX() {
        return this.flagBits[0];
    }

    private boolean isFlipY() {
        return this.flagBits[1];
    }

    /**
     * viewX and viewY are reused to hold screen coordinates. Type 15 draws no parts in state 0.
     * drawEffects works out its own screen position from TileMap's view.
     */
    public final void draw(Graphics g, int viewX, int viewY) {
        viewX = this.posX - viewX;
        viewY = this.posY - viewY;
        if (this.animType != 15 || this.state != 0) {
            this.anim.drawParts(g, viewX, viewY, this.isFlipX(), this.isFlipY(), this.frame, this.partData);
        }

        if (this.isTurret()) {
            this.drawOrbit(g);
        }

        GamePlay.setFullClip(g);
        g.setColor(65280);
        this.drawEffects(g);
    }

    /**
     * Acts only for a player that can act, outside overlays, messages and cinemas, and while it
     * has hit points. The else-if chain handles at most one key per call, taking the first match
     * in this order.
     */
    public static void handleInput() {
        if (!GamePlay.overlayShown) {
            if (!GamePlay.messageShown) {
                if (player != null) {
                    if (player.canAct) {
                        if (!GamePlay.inCinema) {
                            if (player.readHp() != 0) {
                                if (GameView.isJustPressed(64)) {
                                    if (player.canSpeedUp()) {
                                        // speedDelta stays at 2 until the key is released, and
                                        // rotating also calls applySpeed. So from level 6 a press
                                        // gives 8, and one rotation while the key is still held
                                        // gives 10, the cap.
                                        player.speedDelta = 2;
                                        player.setBoostState();
                                        player.applySpeed();
                                    }
                                } else if (GameView.isJustReleased(64)) {
                                    player.speedDelta = 0;
                                } else if (GameView.isJustPressed(128)) {
                                    if (player.canSlowDown()) {
                                        player.speedDelta = -2;
                                        player.applySpeed();
                                        // After slowing, a speed level of 6 or less also switches
                                        // to the cruise column.
                                        int level = player.speedLevel;
                                        if (level <= 6) {
                                            player.setCruiseState();
                                        }
                                    }
                                } else if (GameView.isJustReleased(128)) {
                                    player.speedDelta = 0;
                                } else if (GameView.isHeld(16)) {
                                    // Rotation is allowed only in columns 0 to 2, so a roll or
                                    // loop cannot be steered.
                                    if (player.getCol() < 3) {
                                        player.rotateForward();
                                    }
                                } else if (GameView.isHeld(32)) {
                                    if (player.getCol() < 3) {
                                        player.rotateBackward();
                                    }
                                } else if (GameView.isJustPressed(4)) {
                                    // The gun works only when aimTimer has run out. It restarts
                                    // the 10-tick timer and damages the locked target if it is
                                    // less than 200 pixels away on both axes.
                                    if (player.aimTimer == 0) {
                                        player.setAimTimer();
                                        if (player.target != null
                                                && Math.abs(player.posX - player.target.posX) < 200
                                                && Math.abs(player.posY - player.target.posY) < 200) {
                                            player.target.sparkTimer = 20;
                                            int damage = player.getGunDamage();
                                            player.target.takeDamage(damage);
                                        }
                                    }
                                } else if (GameView.isJustPressed(262144)) {
                                    player.setRollState();
                                } else if (GameView.isJustPressed(524288)) {
                                    player.setLoopState();
                                } else if (GameView.isJustPressed(32768)) {
                                    player.fireMissile();
                                } else if (GameView.isJustPressed(131072)) {
                                    player.dropBomb();
                                } else if (GameView.isJustPressed(256)) {
                                    if (world.gamePlay.skipAllowed) {
                                        world.gamePlay.queueCinema(16);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rounds down to a cell boundary, or up to the next one. An exact multiple still moves up:
     * with width 16, 32 becomes 48.
     */
    private static int snapToGrid(int value, boolean roundUp) {
        if (roundUp) {
            return (value / TileMap.cellWidth + 1) * TileMap.cellWidth;
        } else {
            return value / TileMap.cellWidth * TileMap.cellWidth;
        }
    }

    private boolean isFlipYFlag()
    {
        return flagBits[1];
    }

    /**
     * Sign-extended: a stored 200 reads back as -56.
     */
    private int readByte(int index) {
        return this.data[index];
    }

    private void writeByte(int index, int value) {
        this.data[index] = (byte)value;
    }

    /**
     * Targets are types 3, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 and 18. These get lock flashes and
     * AI or ground-target handling.
     */
    private boolean isTarget() {
        return this.animType == 6
                || this.animType == 9
                || this.animType == 10
                || this.animType == 11
                || this.animType == 12
                || this.animType == 3
                || this.animType == 7
                || this.animType == 8
                || this.animType == 14
                || this.animType == 12
                || this.animType == 17
                || this.animType == 18
                || this.animType == 15
                || this.animType == 14;
    }

    /**
     * Inert means neither a steering type nor type 4.
     */
    public final boolean isInert() {
        return !this.isTurret() && !this.isMissile();
    }

    private boolean isBomb() {
        return this.animType == 2;
    }

    /**
     * With the isTarget list above, this holds for types 9, 10 and 11; the player's type 1 is not
     * in that list.
     */
    public final boolean isEnemyPlane() {
        return this.isTarget() && this.isTurret();
    }

    /**
     * Holds for types 3, 6, 7, 8, 12, 14, 15, 17 and 18.
     */
    private boolean isGroundTarget() {
        return this.isTarget() && this.isInert();
    }

    public final boolean isTurret() {
        return this.animType == 1 || this.animType == 11 || this.animType == 9 || this.animType == 10;
    }

    public final boolean isMissile() {
        return this.animType == 4;
    }

    /**
     * A type-4 sprite whose state is the first of its group of three.
     */
    private boolean isMissileReady() {
        return this.isMissile() && this.getGroupIndex() == 0;
    }


    private int getRow() {
        // For state 17: row 17 / 5 = 3, column 17 % 5 = 2, group 17 % 3 = 2.
        return this.state / gridCols;
    }

    private int getCol() {
        return this.state % gridCols;
    }

    private int getGroupIndex() {
        return this.state % gridStride;
    }

    private static int getDirAngle(int direction) {
        return world.gamePlay.angleTable[direction];
    }

    /**
     * Turns one step on every tick near a map edge, otherwise only on frames divisible by
     * shotDelay. Type-4 sprites are further limited to frames divisible by their cooldown byte,
     * which must be nonzero, and each step uses up one cooldownTicks. The new state keeps the
     * current column or group, and speed is recomputed along the new angle.
     */
    private void rotateForward() {
        if (this.isNearEdge() || GamePlay.frameCounter % this.shotDelay == 0) {
            if (!this.isMissile() || GamePlay.frameCounter % this.getCooldown() == 0) {
                if (this.isMissile()) {
                    --this.cooldownTicks;
                }

                ++this.dir;
                // Type-4 sprites also wrap at turretStates.length, so missileStates needs at least
                // that many entries.
                if (this.dir == this.world.gamePlay.turretStates.length) {
                    this.dir = 0;
                }

                this.angle = getDirAngle(this.dir);
                int newState = 0;
                if (this.isTurret()) {
                    newState = this.world.gamePlay.turretStates[this.dir] + this.getCol();
                } else if (this.isMissile()) {
                    newState = this.world.gamePlay.missileStates[this.dir] + this.getGroupIndex();
                }

                this.setAnim(newState, false);
                if (this.isTurret()) {
                    this.applySpeed();
                } else if (this.isMissile()) {
                    this.applyMissileSpeed();
                }

            }
        }
    }

    /**
     * Mirror of rotateForward, wrapping from 0 to the last direction.
     */
    private void rotateBackward() {
        if (this.isNearEdge() || GamePlay.frameCounter % this.shotDelay == 0) {
            if (!this.isMissile() || GamePlay.frameCounter % this.getCooldown() == 0) {
                if (this.isMissile()) {
                    --this.cooldownTicks;
                }

                --this.dir;
                if (this.dir < 0) {
                    this.dir = this.world.gamePlay.turretStates.length - 1;
                }

                this.angle = getDirAngle(this.dir);
                int newState = 0;
                if (this.isTurret()) {
                    newState = this.world.gamePlay.turretStates[this.dir] + this.getCol();
                } else if (this.isMissile()) {
                    newState = this.world.gamePlay.missileStates[this.dir] + this.getGroupIndex();
                }

                this.setAnim(newState, false);
                if (this.isTurret()) {
                    this.applySpeed();
                } else if (this.isMissile()) {
                    this.applyMissileSpeed();
                }

            }
        }
    }

    /**
     * Steering types re-read their mode from data byte 1 and derive direction and angle from the
     * state row. A stopped sprite is given speed unless it is a non-player in mode 3.
     */
    private void refreshMode() {
        if (this.isTurret()) {
            this.aiMode = this.getMode();
            this.dir = this.getRow();
            this.angle = getDirAngle(this.dir);
            if (this.isPlayer() || this.aiMode != 3) {
                if (this.velX == 0 && this.velY == 0) {
                    this.applySpeed();
                }
            }

            this.aimTimer = 0;
        }

    }

    /**
     * speedDelta is the step that applySpeed adds (-2, 0 or 2). speedLevel stays within 4 to 10.
     */
    public int speedDelta;
    public int speedLevel = 6;
    public Sprite target;
    /**
     * Chance out of 100 that an aligned plane with no fire cooldown shoots on a given tick.
     */
    private byte aggression = 2;
    /**
     * muzzle becomes a projectile's steering cooldown byte. cooldownTicks is how many steering
     * steps a projectile has left.
     */
    public int muzzle = 4;
    public int cooldownTicks = 4;

    /**
     * Clamps before adding: at level 10 with +2, delta is zeroed and the level stays 10. Velocity
     * is then the speed projected along angle through ImageUtil's cosine and sine helpers.
     */
    private void applySpeed() {
        if (!GamePlay.inCinema) {
            if (this.isTurret()) {
                if (this.speedDelta != 0) {
                    if (this.speedLevel >= 10 && this.speedDelta > 0) {
                        this.speedLevel = 10;
                        this.speedDelta = 0;
                    } else if (this.speedLevel <= 4 && this.speedDelta < 0) {
                        this.speedLevel = 4;
                        this.speedDelta = 0;
                    }

                    this.speedLevel += this.speedDelta;
                }

                this.velX = ImageUtil.mulCos(this.speedLevel, this.angle);
                this.velY = ImageUtil.mulSin(this.speedLevel, this.angle);
            }

        }
    }

    /**
     * Speed is rangeBonus plus baseRange. A player projectile fired at speed level 6 travels at
     * 16, and an enemy shot from spawnShot travels at 11.
     */
    private void applyMissileSpeed() {
        if (this.isMissile()) {
            int speed = this.rangeBonus + this.baseRange;
            this.velX = ImageUtil.mulCos(speed, this.angle);
            this.velY = ImageUtil.mulSin(speed, this.angle);
        }
    }

    /**
     * Only steering types report being near an edge, meaning within 20 pixels of it. Being near an
     * edge removes the rotation pacing and triggers edge probing.
     */
    private boolean isNearLeft() {
        if (!this.isTurret()) {
            return false;
        } else {
            return this.posX < 20;
        }
    }

    private boolean isNearRight() {
        if (!this.isTurret()) {
            return false;
        } else {
            return this.posX > TileMap.mapPixelWidth - 20;
        }
    }

    private boolean isNearTop() {
        if (!this.isTurret()) {
            return false;
        } else {
            return this.posY < 20;
        }
    }

    private boolean isNearBottom() {
        if (!this.isTurret()) {
            return false;
        } else {
            return this.posY > TileMap.mapPixelHeight - 20;
        }
    }

    private boolean isNearEdge() {
        if (!this.isNearBottom() && !this.isNearLeft() && !this.isNearRight() && !this.isNearTop()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Columns 0 (cruise) and 1 are the only ones from which speed can change.
     */
    private boolean isOnGrid() {
        int col;
        if ((col = this.getCol()) != 0 && col != 1) {
            return false;
        } else {
            return true;
        }
    }

    private boolean canSpeedUp() {
        if (this.isOnGrid() && this.speedDelta == 0 && this.speedLevel < 10) {
            return true;
        } else {
            return false;
        }
    }

    private boolean canSlowDown() {
        if (this.isOnGrid() && this.speedDelta == 0 && this.speedLevel > 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These pick a column within the current direction's row, so the heading is kept.
     */
    private void setCruiseState() {
        this.setAnim(this.dir * gridCols, false);
    }

    private void setBoostState() {
        this.setAnim(this.dir * gridCols + 2, false);
    }

    private void setLoopState() {
        this.setAnim(this.dir * gridCols + 4, false);
    }

    private void setRollState() {
        this.setAnim(this.dir * gridCols + 3, false);
    }
    /**
     * First state of the projectile group for this sprite's direction.
     */
    private static int getGroupOf(Sprite sprite) {
        return sprite.dir * gridStride;
    }

    private static int[] getPosition(Sprite sprite) {
        int x = sprite.posX;
        int y = sprite.posY;
        return new int[]{x, y};
    }

    public int missileTimer;

    /**
     * Lifetime countdown for type-4 sprites. At zero the sprite bursts with an effect and
     * resetState marks it dead.
     */
    private void updateMissile() {
        if (this.isMissile() && this.missileTimer > 0) {
            --this.missileTimer;
            if (this.missileTimer == 0) {
                System.out.println("set missible Death");
                this.world.gamePlay.addEffect(GamePlay.typeAirBlow, this.posX, this.posY, 1, 1, Graphics.VCENTER | Graphics.HCENTER, GamePlay.layerFront);
                this.resetState();
                this.dead = true;
            }
        }
    }

    private void markDead() {
        this.dead = true;
    }

    /**
     * Restores the projectile defaults (range 10, four steering steps) and marks the sprite dead,
     * so it can be reused cleanly.
     */
    private void resetState() {
        this.baseRange = 10;
        this.rangeBonus = 0;
        this.velX = 0;
        this.velY = 0;
        this.missileTimer = 0;
        this.dir = 0;
        this.angle = 0;
        this.cooldownTicks = 4;
        this.target = null;
        this.dead = true;
    }

    public int fireCooldown;
    /**
     * fireDelay is the player's missile cooldown. side alternates between 1 and -1 so shots leave
     * from alternate sides.
     */
    public static byte fireDelay = 15;
    private int side = 1;

    /**
     * Called every tick by types 8 and 14 and at sequence end by type 6. fireCooldown is set to
     * 160 or 50 to pace the shots. Each shot starts 8 pixels above or below depending on flip Y
     * and alternates 8 pixels right and left. It flies straight down (dir 6, angle 90) or up (dir
     * 0, angle 270) for 50 ticks while homing on the player.
     */
    private void spawnShot() {
        if (GamePlay.inCinema) {
            return;
        }
        int shotOffsetY;
        if (this.animType == 6
                || this.animType == 8
                || this.animType == 14) {
            if (this.fireCooldown == 0) {
                if (this.animType == 8 || this.animType == 14) {
                    this.fireCooldown = 160;
                } else {
                    this.fireCooldown = 50;
                }
                int shotX = this.posX;
                int shotY = this.posY;
                if (!this.isFlipYFlag()) {
                    shotY += 8;
                } else {
                    shotY -= 8;
                }
                shotX += this.side * 8;
                this.side = -this.side;
                shotOffsetY = 0;
                int frame;
                if (!this.isFlipYFlag()) {
                    frame = 18;
                } else {
                    frame = 0;
                }

                // Shots carry team 1 and side 1 so they steer toward the player and only damage
                // the player, and they copy this sprite's missile damage.
                Sprite shot;
                (shot = GameView.spawnSprite(4, frame, shotX, shotY, false, 0)).team = 1;
                shot.setSide(1);
                shot.setCooldown(this.muzzle);
                shot.rangeBonus = 1;
                shot.inheritMissileDamage(this);
                if (!this.isFlipYFlag()) {
                    shot.dir = 6;
                    shot.angle = 90;
                } else {
                    shot.dir = 0;
                    shot.angle = 270;
                }

                shot.cooldownTicks = 4;
                shot.missileTimer = 50;
                if (player != null) {
                    shot.target = player;
                }
            }
        }
    }

    /**
     * Steering types only, paced by a 25-tick shotTimer that starts even when no charge is left.
     * Directions 2-4 and 8-10 use sequence 1, and the rest use sequence 0. Directions 5-7 flip Y
     * and 8-10 flip X, so four headings share two sequences.
     */
    private void dropBomb() {
        if (!this.isTurret()) {
            return;
        } else {
            System.out.println("this is trowards  Eorror=========" + dir);
            if (this.shotTimer == 0) {
                this.shotTimer = shotInterval;
                int shotX = this.posX;
                int shotY = this.posY;
                int shotDirection = 0;

                if (dir <= 1 && dir >= 11) {
                    shotDirection = 0;
                } else if (dir >= 2 && dir <= 4) {
                    shotDirection = 1;
                } else if (dir >= 5 && dir <= 7) {
                    shotDirection = 0;
                } else if (dir >= 8 && dir <= 10) {
                    shotDirection = 1;
                }

                int charge;
                if ((charge = this.getCharge()) > 0) {
                    --charge;
                    this.setCharge(charge);
                    // Using the last charge starts the player's bomb reload timer.
                    if (charge == 0 && this.isPlayer()) {
                        this.bombReloadTimer = reloadTime;
                    }

                    Sprite bullet;
                    (bullet = GameView.spawnSprite(2, shotDirection, shotX, shotY, false, 0)).setFlipX(false);
                    bullet.setFlipY(false);
                    if (dir >= 5 && dir <= 7) {
                        bullet.setFlipY(true);
                    } else if (dir >= 8 && dir <= 10) {
                        bullet.setFlipX(true);
                    }
                }

            }
        }
    }

    /**
     * Needs no cooldown and at least one ammo. The projectile starts shotSpeed pixels to one side
     * of the heading, at (-sin, cos) times 8, alternating sides, and inherits direction, angle,
     * speed level and damage.
     */
    private void fireMissile() {
        if (GamePlay.inCinema) {
            return;
        }

        if (!this.isTurret()) {
            return;
        }

        if (this.fireCooldown != 0) {
            return;
        }

        int ammo;
        if ((ammo = this.getAmmo()) <= 0) {
            return;
        }

        --ammo;
        this.setAmmo(ammo);
        // Emptying the ammo starts the player's missile reload timer.
        if (this.isPlayer() && player.getAmmo() == 0) {
            player.missileReloadTimer = reloadTime;
        }

        if (this.fireCooldown == 0) {
            if (this.isEnemyPlane()) {
                this.fireCooldown = 50;
            } else {
                this.fireCooldown = fireDelay;
            }

            int[] position = getPosition(this);
            int offsetX = -ImageUtil.mulSin(shotSpeed, this.angle);
            int offsetY = ImageUtil.mulCos(shotSpeed, this.angle);
            if (this.side == -1) {
                offsetX = -offsetX;
                offsetY = -offsetY;
            }

            int shotX = position[0] + offsetX;
            int shotY = position[1] + offsetY;
            this.side = -this.side;
            Sprite missile = GameView.spawnSprite(4, getGroupOf(this), shotX, shotY, false, 0);
            if (this.isPlayer()) {
                missile.team = 0;
                missile.target = player.target;
                missile.setSide(0);
                // Each level of upgrade slot 2 lowers the player projectile's cooldown byte by
                // one, so it steers on more frames.
                int reduction = this.world.gamePlay.upgradeLevels[2];
                missile.setCooldown(this.muzzle - reduction);
            } else {
                missile.team = 1;
                missile.target = player;
                missile.setSide(1);
                missile.setCooldown(this.muzzle);
            }

            missile.rangeBonus = this.speedLevel;
            missile.inheritMissileDamage(this);
            missile.dir = this.dir;
            missile.angle = this.angle;
            missile.missileTimer = 50;
            missile.cooldownTicks = 4;
        }
    }

    /**
     * Four ticks on the box's centre lines. Each starts a quarter of the size inside an edge and
     * reaches half the size beyond it.
     */
    private static void drawCross(Graphics g, int x, int y, int width, int height) {
        g.drawLine(x + width / 2, y + height / 4, x + width / 2, y - height / 2);
        g.drawLine(x + width / 2, y + height - height / 4, x + width / 2, y + height + height / 2);
        g.drawLine(x - width / 2, y + height / 2, x + width / 4, y + height / 2);
        g.drawLine(x + width - width / 4, y + height / 2, x + width + width / 2, y + height / 2);
    }

    /**
     * Square outline with corners cut by a quarter of the size, at least 1. Size 40 gives sides 20
     * pixels long.
     */
    private static void drawFrame(Graphics g, int x, int y, int size) {
        int inset;
        if ((inset = size / 4) <= 1) {
            inset = 1;
        }

        g.drawLine(x + inset, y, x + size - inset, y);
        g.drawLine(x + inset, y + size, x + size - inset, y + size);
        g.drawLine(x, y + inset, x, y + size - inset);
        g.drawLine(x + size, y + inset, x + size, y + size - inset);
    }

    /**
     * flashRadius is the current lock-on flash size and flashLeft the number of draws it still
     * lasts.
     */
    private int flashRadius;
    private int flashLeft;

    /**
     * Counts down once per draw call. Ground targets get double circles and planes get double cut
     * squares. Radius 40 blinks between two colours using frameCounter % 3 and adds the cross.
     */
    private void drawEffects(Graphics g) {
        if (this.isTarget()) {
            if (this.flashLeft > 0) {
                --this.flashLeft;
                int screenX = this.posX - TileMap.viewX;
                int screenY = this.posY - TileMap.viewY;
                int half = this.flashRadius / 2;
                if (this.flashRadius > 66) {
                    g.setColor(255);
                } else if (this.flashRadius == 40) {
                    if (GamePlay.frameCounter % 3 < 2) {
                        g.setColor(16278298);
                    } else {
                        g.setColor(16776960);
                    }
                } else {
                    g.setColor(65280);
                }

                if (this.isGroundTarget()) {
                    g.drawArc(screenX - half, screenY - half, this.flashRadius, this.flashRadius, 0, 360);
                    g.drawArc(screenX - half - 3, screenY - half - 3, this.flashRadius + 6, this.flashRadius + 6, 0, 360);
                } else if (this.isEnemyPlane()) {
                    drawFrame(g, screenX - half, screenY - half, this.flashRadius);
                    drawFrame(g, screenX - half - 3, screenY - half - 3, this.flashRadius + 6);
                }

                if (this.flashRadius == 40) {
                    drawCross(g, screenX - half, screenY - half, this.flashRadius, this.flashRadius);
                }

                this.decayFlash();
            }
        }
    }

    /**
     * Shrinks by 5, 2 or 1 depending on size, and snaps to 40 once within 1 of it or below.
     * Starting at 100 it reaches 40 after 12 draws (100, 95 … 45, 40), so a 20-draw flash ends
     * with 8 draws at 40.
     */
    private void decayFlash() {
        if (this.flashRadius != 40) {
            if (this.flashRadius > 30) {
                this.flashRadius -= 5;
            } else if (this.flashRadius > 15) {
                this.flashRadius -= 2;
            } else {
                --this.flashRadius;
            }

            if (this.flashRadius - 40 <= 1) {
                this.flashRadius = 40;
            }
        }

    }

    /**
     * Starts a 20-draw flash at radius 100 for a living target while the player is alive. Type 6
     * is put back to state 0 by direct assignment, without restarting its frames or motion. In
     * level 2 with stageTimer running, inert sprites skip the flash.
     */
    public final void checkContactFlag() {
        if (this.world.gamePlay.currentLevel == 6 && this.animType == 15 && this.world.gamePlay.stageTimer > 1) {
            return;
        } else {
            this.hp = this.readHp();
            if (this.hp <= 0) {
                return;
            } else if (!player.isPlayer()) {
                return;
            } else if (player.readHp() == 0) {
                return;
            } else if (this.world.gamePlay.currentLevel == 2 && this.world.gamePlay.stageTimer > 0 && this.isInert()) {
                if (this.animType == 6) {
                    this.state = 0;
                }
            } else {
                this.flashRadius = 100;
                this.flashLeft = 20;
                this.waitTimer = 5;
                if (this.animType == 6) {
                    this.state = 0;
                }
            }
        }
    }


    public boolean wakeUp;

    private int waitTimer = 5;

    /**
     * A player touching this plane within 2 pixels while looping (column 4) stops the plane
     * steering for 8 ticks.
     */
    private void checkLoopDodge() {
        if (this.hitsTarget(player, 2) && player.getCol() == 4) {
            this.canAct = false;
            this.turnTimer = 8;
        }

    }

    /**
     * Mode from data byte 1: 0 chases the player, 1 loops on contact, 2 stays inside the fixed
     * bound box, and 3 gets no initial speed.
     */
    public int aiMode = 0;
    public static int reloadTime = 20;


    /**
     * True when other lies to the right within a 5-pixel horizontal band. The three siblings test
     * left, below and above in screen coordinates, where y grows downward.
     */
    private boolean isRightOf(Sprite other) {
        if (other.posX > this.posX && Math.abs(other.posY - this.posY) <= 5) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isLeftOf(Sprite other) {
        if (other.posX < this.posX && Math.abs(other.posY - this.posY) <= 5) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isAbove(Sprite other) {
        if (other.posY > this.posY && Math.abs(other.posX - this.posX) <= 5) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBelow(Sprite other) {
        if (other.posY < this.posY && Math.abs(other.posX - this.posX) <= 5) {
            return true;
        } else {
            return false;
        }
    }

    // Slope to the other sprite in 1/1024 units; 9999 when vertical.
    private int slopeTo(Sprite other) {
        // Integer division truncates: dx 10 and dy 20 give 2048, and dx 10 with dy 3 gives 307.
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        if (dx == 0) {
            return 9999;
        } else {
            return dy * 1024 / dx;
        }
    }

    /**
     * Screen quadrants with y downward: 1 is right and below, 2 left and below, 3 left and above,
     * 4 right and above. A point exactly on an axis gives 9999.
     */
    private int quadrantTo(Sprite other) {
        if (other.posX > this.posX && other.posY > this.posY) {
            return 1;
        } else if (other.posX < this.posX && other.posY > this.posY) {
            return 2;
        } else if (other.posX < this.posX && other.posY < this.posY) {
            return 3;
        } else {
            return other.posX > this.posX && other.posY < this.posY ? 4 : 9999;
        }
    }

    // Direction index (0..11) towards the other sprite, or -1.
    private int directionTo(Sprite other) {
        // Near-axis cases come first with 5-pixel tolerance (right 9, below 6, left 3, above 0).
        // Otherwise the slope magnitude picks one of three sectors per quadrant, split at 1774 and
        // 591. Example: other at +10, +20 gives quadrant 1 and slope 2048, so 6. A truncated slope
        // of 0 gives -1.
        if (this.isRightOf(other)) {
            return 9;
        } else if (this.isAbove(other)) {
            return 6;
        } else if (this.isLeftOf(other)) {
            return 3;
        } else if (this.isBelow(other)) {
            return 0;
        } else {
            int slope;
            if ((slope = this.slopeTo(other)) == 9999) {
                return -1;
            } else {
                int quadrant;
                if ((quadrant = this.quadrantTo(other)) == 9999) {
                    return -1;
                } else if (quadrant == 1) {
                    if (slope > 1774) {
                        return 6;
                    } else if (slope > 591) {
                        return 7;
                    } else {
                        return slope > 0 ? 8 : -1;
                    }
                } else if (quadrant == 2) {
                    if (slope < -1774) {
                        return 6;
                    } else if (slope < -591) {
                        return 5;
                    } else {
                        return slope < 0 ? 4 : -1;
                    }
                } else if (quadrant == 3) {
                    if (slope > 1774) {
                        return 0;
                    } else if (slope > 591) {
                        return 1;
                    } else {
                        return slope > 0 ? 2 : -1;
                    }
                } else if (quadrant == 4) {
                    if (slope < -1774) {
                        return 0;
                    } else if (slope < -591) {
                        return 11;
                    } else {
                        return slope < 0 ? 10 : -1;
                    }
                } else {
                    return -1;
                }
            }
        }
    }

    /**
     * Adding 6 modulo 12 reverses the direction: 9 (player to the right) becomes 3.
     */
    private int getPlayerDir() {
        int direction;
        if ((direction = this.directionTo(player)) == -1) {
            return -1;
        } else {
            return (direction + 6) % 12;
        }
    }

    /**
     * True when the player is within 200 pixels on both axes and heading within one step of
     * straight at this sprite. A difference of 11 covers the wrap between 0 and 11.
     */
    private boolean canSeePlayer() {
        if (Math.abs(player.posX - this.posX) <= 200 && Math.abs(player.posY - this.posY) <= 200) {
            int playerDir = this.getPlayerDir();
            int diff;
            if ((diff = Math.abs(player.dir - playerDir)) >= 2 && diff != 11) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * True when this sprite's heading is within one step of the direction to the player, with the
     * same wrap rule.
     */
    private boolean isPlayerAligned() {
        int direction;
        if ((direction = this.directionTo(player)) == -1) {
            return false;
        } else {
            int diff;
            if ((diff = Math.abs(this.dir - direction)) >= 2 && diff != 11) {
                return false;
            } else {
                return true;
            }
        }
    }



    /**
     * These accessors map named values onto data bytes 0, 1 and 2, so a record's data block sets
     * them directly.
     */
    public final void setMode(int mode) {
        this.writeByte(1, mode);
    }

    public final void setSide(int sideValue) {
        this.writeByte(0, sideValue);
    }

    private int getSide() {
        return this.readByte(0);
    }

    private void setCooldown(int cooldown) {
        this.writeByte(2, cooldown);
    }

    private int getCooldown() {
        return this.readByte(2);
    }

    private int getMode() {
        return this.readByte(1);
    }

    /**
     * A projectile lets go of its target when touching it within 2 pixels while the player is in a
     * roll or loop column.
     */
    private void dropTarget() {
        if (this.target != null) {
            if (this.hitsTarget(this.target, 2)) {
                if (player.getCol() == 4 || player.getCol() == 3) {
                    this.target = null;
                }
            }
        }

    }

    /**
     * Side 1 projectiles may only strike the player, and side 0 ones may only strike non-players.
     */
    private boolean isTargetReady() {
        if (this.target != null) {
            if (this.target.isPlayer() && this.getSide() == 1) {
                return true;
            }

            if (!this.target.isPlayer() && this.getSide() == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the target's bound box against the projectile's world box. A hit sparks the target,
     * deals the stored missile damage and retires the projectile.
     */
    private void captureTarget() {
        if (this.target != null && this.target.canHitDirect(this)) {
            if (this.isTargetReady()) {
                this.target.sparkTimer = 20;
                this.world.gamePlay.addEffect(GamePlay.typeAirBlow, this.target.posX, this.target.posY, 1, 1, Graphics.VCENTER | Graphics.HCENTER, GamePlay.layerFront);
                int damage = this.getMissileDamage();
                this.target.takeDamage(damage);
                this.resetState();
            }
        }
    }

    private void chase() {
        this.aimAtTarget();
    }

    /**
     * Turns the short way round the 12 directions. With dir 1 and wanted 10 the gap is 9, so it
     * turns backward through 0 and 11. With dir 10 and wanted 1 it turns forward through 11 and 0.
     * Each call is one step, subject to rotation pacing.
     */
    private void aimAtTarget() {
        if (this.canAct) {
            int wanted = 0;
            if (this.isEnemyPlane()) {
                wanted = this.directionTo(player);
            } else if (this.isMissile() && this.team == 1) {
                wanted = this.directionTo(player);
            } else if (this.isMissile() && this.team == 0) {
                wanted = this.directionTo(this.target);
            }

            if (wanted != -1) {
                if (wanted > this.dir) {
                    if (Math.abs(wanted - this.dir) > 6) {
                        this.rotateBackward();
                        return;
                    }
                } else if (wanted < this.dir) {
                    if (Math.abs(wanted - this.dir) <= 6) {
                        this.rotateBackward();
                        return;
                    }
                } else {
                    return;
                }

                this.rotateForward();
            }
        }
    }

    /**
     * Mode 2: when the hit box reaches an arena side while moving outward, the plane loses control
     * and queues a two-tick turn chosen from the other axis's velocity. It chases only while the
     * player's hit box is strictly inside the arena.
     */
    private void bounceOffWall() {
        short left = this.boundBox[0];
        short top = this.boundBox[1];
        short right = this.boundBox[2];
        short bottom = this.boundBox[3];
        int boxLeft = this.posX + this.hitBox[0];
        int boxRight = this.posX + this.hitBox[2];
        int boxTop = this.posY + this.hitBox[1];
        int boxBottom = this.posY + this.hitBox[3];
        if (boxLeft <= left && this.velX < 0 && this.isTurret()) {
            this.canAct = false;
            if (this.turnDir == 0) {
                if (this.velY > 0) {
                    this.turnDir = 1;
                } else {
                    this.turnDir = 2;
                }
            }

            this.turnTimer = 2;
        }

        if (boxRight >= right && this.velX > 0 && this.isTurret()) {
            this.canAct = false;
            if (this.turnDir == 0) {
                if (this.velY > 0) {
                    this.turnDir = 2;
                } else {
                    this.turnDir = 1;
                }
            }

            this.turnTimer = 2;
        }

        if (boxTop <= top && this.velY < 0 && this.isTurret()) {
            this.canAct = false;
            if (this.turnDir == 0) {
                if (this.velX > 0) {
                    this.turnDir = 2;
                } else {
                    this.turnDir = 1;
                }
            }

            this.turnTimer = 2;
        }

        if (boxBottom >= bottom && this.velY > 0 && this.isTurret()) {
            this.canAct = false;
            if (this.turnDir == 0) {
                if (this.velX > 0) {
                    this.turnDir = 1;
                } else {
                    this.turnDir = 2;
                }
            }

            this.turnTimer = 2;
        }

        int playerLeft = player.posX + player.hitBox[0];
        int playerRight = player.posX + player.hitBox[2];
        int playerTop = player.posY + player.hitBox[1];
        int playerBottom = player.posY + player.hitBox[3];
        if (playerLeft > left && playerRight < right && playerTop > top && playerBottom < bottom) {
            this.aimAtTarget();
        }

    }

    /**
     * Mode 1: touching the player within 2 pixels starts a loop and locks the plane out of
     * steering for 50 ticks.
     */
    private void shootWhenAligned() {
        if (this.canAct) {
            if (this.hitsTarget(player, 2)) {
                if (this.canAct) {
                    this.setLoopState();
                    this.canAct = false;
                    this.turnTimer = 50;
                }

            }
        }
    }

    /**
     * Scans from the last sprite down, so later sprites win. It returns the first living ground
     * target whose area, widened by the spread level, covers the bullet.
     */
    private static Sprite findTarget(Sprite bullet) {
        for(int i = GameView.numSprites - 1; i >= 0; --i) {
            Sprite candidate;
            if ((candidate = GameView.sprites[i]).isGroundTarget() && candidate.canHitTarget(bullet) && !candidate.isDeadOrGone()) {
                return candidate;
            }
        }

        return null;
    }

    private boolean isDeadOrGone() {
        if (this.isGroundTarget() && this.readHp() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the current state to its destroyed counterpart per type. For example, type 8 states
     * 0/4, 1/5, 3/7 and 2/6 go to 8, 9, 10 and 11, and type 12 states 0 and 1 go to 2 and 3.
     * States without a mapping stay as they are.
     */
    private void setDestroyedState() {
        if (this.isGroundTarget()) {
            if (this.animType == 6) {
                this.setAnim(4, false);
            } else if (this.animType == 12) {
                if (this.state < 2) {
                    this.setAnim(this.state + 2, false);
                }
            } else if (this.animType == 7) {
                if (this.state == 0) {
                    this.setAnim(1, false);
                } else if (this.state == 2) {
                    this.setAnim(3, false);
                }
            } else if (this.animType == 18) {
                if (this.state == 0) {
                    this.setAnim(1, false);
                } else if (this.state == 2) {
                    this.setAnim(3, false);
                }
            } else if (this.animType == 17) {
                if (this.state == 0) {
                    this.setAnim(1, false);
                } else if (this.state == 2) {
                    this.setAnim(3, false);
                }
            } else {
                // Type 15 picks its wreck sequence from data byte 9 and always queues cinema 17.
                if (this.animType == 15) {
                    int variant;
                    if ((variant = this.readByte(9)) == 0) {
                        this.setAnim(1, false);
                    } else if (variant == 1) {
                        this.setAnim(2, false);
                    }

                    this.world.gamePlay.queueCinema(17);
                    return;
                }

                if (this.animType == 8) {
                    if (this.state != 4 && this.state != 0) {
                        if (this.state != 5 && this.state != 1) {
                            if (this.state != 7 && this.state != 3) {
                                if (this.state == 6 || this.state == 2) {
                                    this.setAnim(11, false);
                                }
                            } else {
                                this.setAnim(10, false);
                            }
                        } else {
                            this.setAnim(9, false);
                        }
                    } else {
                        this.setAnim(8, false);
                    }
                } else {
                    if (this.animType == 14) {
                        this.setAnim(8, false);
                        return;
                    }

                    if (this.animType == 3) {
                        if (this.state == 0) {
                            this.setAnim(1, false);
                        } else if (this.state == 4) {
                            this.setAnim(5, false);
                        } else if (this.state == 2) {
                            this.setAnim(3, false);
                        } else if (this.state == 6) {
                            this.setAnim(7, false);
                        }
                    }
                }
            }

        }
    }

    /**
     * Applies the turn queued by the edge checks, subject to rotation pacing. sparkTimer adds a
     * fire effect every third frame until it runs out.
     */
    private void updateTurn() {
        if (this.turnDir == 1) {
            this.rotateForward();
        } else if (this.turnDir == 2) {
            this.rotateBackward();
        }

        if (this.sparkTimer > 0 && GamePlay.frameCounter % 3 == 0) {
            --this.sparkTimer;
            this.world.gamePlay.addEffect(GamePlay.typeAirFire, this.posX, this.posY, 2, 1, Graphics.VCENTER | Graphics.HCENTER, GamePlay.layerFront);
        }
    }

    /**
     * Order: contact check, mode behaviour, lock-on, then firing. The player locks the first plane
     * it can see, and the lock is released when that plane leaves view. An aligned plane with no
     * cooldown that passes the aggression roll fires a missile or its gun with equal odds while it
     * has ammo, and otherwise its gun.
     */
    private void updateAi() {
        this.checkLoopDodge();
        if (this.aiMode == 0) {
            this.aimAtTarget();
        } else if (this.aiMode == 2) {
            this.bounceOffWall();
        } else if (this.aiMode == 1) {
            this.shootWhenAligned();
        }

        if (this.canSeePlayer()) {
            if (player.target == null) {
                player.target = this;
                if (GamePlay.inCinema) {
                    return;
                }

                if (this.flashLeft == 0) {
                    this.checkContactFlag();
                }
            }
        } else if (player.target == this) {
            player.target = null;
        }

        if (this.isPlayerAligned()) {
            if (!player.isPlayer() || player.readHp() <= 0) {
                return;
            }

            if (this.fireCooldown == 0 && ImageUtil.randomInt(1, 100) <= this.aggression) {
                if (this.getAmmo() > 0) {
                    if (ImageUtil.randomInt(1, 100) < 50) {
                        this.fireMissile();
                        return;
                    }

                    this.fireGun();
                    return;
                }

                this.fireGun();
            }
        }
    }

    /**
     * Order matters: the lifetime check and hit check run before steering, so a projectile retired
     * this tick does not turn. Steering stops once cooldownTicks runs out, giving at most four
     * turns.
     */
    private void updateTargeting() {
        this.updateMissile();
        this.captureTarget();
        this.dropTarget();
        if (this.target != null && this.cooldownTicks > 0) {
            this.chase();
        }

    }

    // Returns {column, transform, offsetX, offsetY} for an orbit marker facing the given direction.
    private static int[] getPartLayout(int direction, int width, int height) {
        // Column picks one of four cell pairs, and the transform goes to drawTransformed. The
        // offsets place the cell relative to the marker point for each of the 12 directions. Any
        // other direction draws cell 0 untransformed at the point.
        switch(direction) {
            case 0:
                return new int[]{0,  0,  -width / 2,  -height * 3 / 4};
            case 1:
                return new int[]{1,  0,  -(width / 2 + 2),  -height * 3 / 4};
            case 2:
                return new int[]{2,  0,  -width * 3 / 4 + 1,  -height * 3 / 4 + 2};
            case 3:
                return new int[]{3,  0,  -width * 3 / 4,  -(height / 2 + 2)};
            case 4:
                return new int[]{2,  2,  -width * 3 / 4,  -height / 4};
            case 5:
                return new int[]{1,  2,  -(width / 2 + 2),  -2};
            case 6:
                return new int[]{0,  2,  -width / 2,  -2};
            case 7:
                return new int[]{1,  3,  -width / 4,  -2};
            case 8:
                return new int[]{2,  3,  -width / 4,  -height / 4};
            case 9:
                return new int[]{3,  1,  -width / 4,  -(height / 2 + 2)};
            case 10:
                return new int[]{2,  1,  -width / 4,  -(height / 2 + 2)};
            case 11:
                return new int[]{1,  1,  -width / 4 - 1,  -height * 3 / 4};
            default:
                return new int[]{0,  0,  0, 0};
        }
    }

    // Draws one orbit marker.
    private void drawPart(Graphics g, int x, int y, int direction)
    {
        // The image holds 8 equal cells, with two adjacent cells per layout column, alternated by
        // frame parity. Column 3 on an odd frame reads from 7 cell widths in.
        GamePlay.setFullClip(g);
        x -= TileMap.viewX;
        y -= TileMap.viewY;
        int cellWidth = this.world.gamePlay.shootingImage.getWidth() / 8;
        int cellHeight = this.world.gamePlay.shootingImage.getHeight();
        int blinkOffset = GamePlay.frameCounter % 2 * cellWidth;
        int originX = 0;
        int originY = 0;
        int[] layout;
        int column = (layout = getPartLayout(direction, cellWidth, cellHeight))[0];
        int transform = layout[1];
        int offsetX = layout[2];
        int offsetY = layout[3];
        int srcX = blinkOffset + column * 2 * cellWidth;

        try {
            GameView.drawTransformed(x + offsetX, y + offsetY, cellWidth, cellHeight, srcX, 0,
                    this.world.gamePlay.shootingImage, g, transform);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * shotSpeed is the sideways spawn offset for missiles. orbitRadius is the marker distance from
     * the sprite's centre.
     */
    private static int shotSpeed = 8;
    private int orbitRadius = 10;
    /**
     * aimTimer counts the ticks markers stay visible and also gates the gun. canAct false blocks
     * player input and AI steering. turnDir 1 turns forward, 2 backward and 0 not at all.
     */
    private byte aimTimer = 0;
    public boolean canAct = true;
    public byte turnDir;
    public int turnTimer;
    public byte shotTimer;
    public static byte shotInterval = 25;
    public int sparkTimer;

    /**
     * While aimTimer is nonzero, draws a marker on each side perpendicular to the heading at
     * orbitRadius, then counts the timer down once per draw.
     */
    private void drawOrbit(Graphics g) {
        if (this.aimTimer != 0) {
            int radiusX = orbitRadius;
            int radiusY = orbitRadius;
            if (this.aimTimer > 0) {
                --this.aimTimer;
            }

            int dx = ImageUtil.mulSin(radiusX, this.angle);
            int dy = ImageUtil.mulCos(radiusY, this.angle);
            int firstX = this.posX - dx;
            int firstY = this.posY + dy;
            int secondX = this.posX + dx;
            int secondY = this.posY - dy;
            this.drawPart(g, firstX, firstY, this.dir);
            this.drawPart(g, secondX, secondY, this.dir);
        }
    }

    /**
     * Base speed of type-4 sprites. rangeBonus is added on top by the firing code.
     */
    public int baseRange = 10;
    public int rangeBonus;

    /**
     * Shares the 10-tick aimTimer gate with the markers. On a roll under 50 it damages the player
     * if within 100 pixels on both axes.
     */
    private void fireGun() {
        if (this.aimTimer == 0) {
            this.setAimTimer();
            int roll;
            if ((roll = ImageUtil.randomInt(1, 100)) < 50) {
                if (Math.abs(player.posX - this.posX) < 100 && Math.abs(player.posY - this.posY) < 100) {
                    player.sparkTimer = 20;
                    int damage = this.getGunDamage();
                    player.takeDamage(damage);
                }
            }
        }
    }

    private void setAimTimer() {
        this.aimTimer = 10;
    }


    /**
     * hp caches data bytes 3-4. The code re-reads it with readHp before changing it, so the stored
     * bytes remain authoritative.
     */
    public int hp;
    public int maxHp;

    public final int readHp() {
        return this.readShort(3);
    }

    public final void writeHp() {
        this.writeShort(this.hp, 3);
    }

    public final int getAmmo() {
        return this.readByte(9);
    }

    public final void setAmmo(int ammo) {
        this.data[9] = (byte)ammo;
    }

    public final int getCharge() {
        return this.readByte(10);
    }

    public final void setCharge(int charge) {
        this.data[10] = (byte)charge;
    }

    /**
     * Releases the player's lock if it points here and stops any flash.
     */
    private void clearTarget() {
        if (this.isEnemyPlane() && player.target == this) {
            player.target = null;
        }

        this.flashLeft = 0;
    }

    /**
     * The player adds 100 per level of upgrade slot 2. Fired projectiles copy this total through
     * inheritMissileDamage, so they keep the bonus: 50 stored at level 2 gives 250.
     */
    private int getMissileDamage() {
        int bonus = 0;
        if (this.isPlayer()) {
            bonus = this.world.gamePlay.upgradeLevels[2] * 100;
        }

        return this.readShort(7) + bonus;
    }

    public final void setMissileDamage(int value) {
        this.writeShort(value, 7);
    }

    private void inheritMissileDamage(Sprite source) {
        int damage = 0;
        if (source != null) {
            damage = source.getMissileDamage();
        }

        this.writeShort(damage, 7);
    }

    /**
     * The player adds 20 per level of upgrade slot 1: 30 stored at level 2 gives 70.
     */
    private int getGunDamage() {
        int bonus = 0;
        if (this.isPlayer()) {
            bonus = this.world.gamePlay.upgradeLevels[1] * 20;
        }

        return this.readShort(5) + bonus;
    }

    public final void setDamage(int damage) {
        this.writeShort(damage, 5);
    }

    /**
     * The player is unaffected while invincible. Hit points stop at 0: 50 minus 70 is stored as 0.
     */
    private void takeDamage(int damage) {
        if (!this.isPlayer() || !this.world.gamePlay.invincible) {
            this.hp = this.readHp();
            this.hp -= damage;
            if (this.hp <= 0) {
                this.hp = 0;
            }

            this.writeHp();
        }
    }

    /**
     * Steering types with no hit points, outside cinemas, spawn a type-5 sprite with the same
     * side. The player's loss queues cinema 2 and hands the camera to that sprite. A plane dies,
     * counts as a kill and drops a coin.
     */
    private void checkShotDown() {
        if (!this.isTurret()) {
            return;
        } else if (GamePlay.inCinema) {
            return;
        } else if (this.isPlayer() && player.dead) {
            return;
        } else if (this.readHp() <= 0) {
            if (player.target == this) {
                player.target = null;
            }

            Sprite wreck;
            (wreck = GameView.spawnSprite(5, 0, this.posX, this.posY, false, 0)).setSide(this.getSide());
            if (this.isPlayer()) {
                onPlayerShotDown();
                TileMap.setFocus(wreck, true);
            } else {
                this.world.gamePlay.addEffect(GamePlay.typeSeaBlow, this.posX, this.posY, 1, 1, Graphics.BOTTOM | Graphics.HCENTER, GamePlay.layerFront);
                this.dead = true;
                ++GamePlay.planeKills;
                this.dropCoin();
            }

        }
    }

    private static void onPlayerShotDown() {
        world.gamePlay.queueCinema(2);
    }

    /**
     * The coin is worth 100 from a ground target and 50 otherwise. Its value is written to data
     * bytes 0-1 and its life of 80 to byte 2.
     */
    private void dropCoin() {
        int amount = 50;
        if (this.isGroundTarget()) {
            amount = 100;
        }
        System.out.println("creat money");
        Sprite coin;
        (coin = GameView.spawnSprite(20, 0, this.posX, this.posY, false, 0)).writeShort(amount, 0);
        coin.setLife(80);
        coin.randomizeDrift();
    }

    private int getMoneyValue() {
        return this.readShort(0);
    }

    private int getLife() {
        return this.readByte(2);
    }

    private void setLife(int life) {
        this.writeByte(2, life);
    }

    /**
     * Sets each axis to 2 or -2 on its own coin flip, giving one of four diagonal drifts.
     */
    private void randomizeDrift() {
        if (ImageUtil.randomInt(1, 100) < 50) {
            this.velX = 2;
        } else {
            this.velX = -2;
        }

        if (ImageUtil.randomInt(1, 100) < 50) {
            this.velY = 2;
        } else {
            this.velY = -2;
        }

    }

    /**
     * The drift is re-randomised on rolls under 3, and life drops every other frame, so 80 lasts
     * about 160 ticks. When the player's bound box touches the coin, money gains its value and the
     * player gains twice that in hit points, capped at 700 plus 100 per level of upgrade slot 0.
     */
    private void updateFollow() {
        if (this.animType == 20) {
            if (ImageUtil.randomInt(1, 100) < 3) {
                this.randomizeDrift();
            }

            if (GamePlay.frameCounter % 2 == 0) {
                int life = this.getLife();
                if (--life <= 0) {
                    this.dead = true;
                } else {
                    this.setLife(life);
                }
            }

            if (player != null) {
                if (player.canHitDirect(this)) {
                    this.world.gamePlay.money += this.getMoneyValue();
                    player.hp = player.readHp();
                    player.hp += this.getMoneyValue() * 2;
                    if (player.hp > 700 + this.world.gamePlay.upgradeLevels[0] * 100) {
                        player.hp = 700 + this.world.gamePlay.upgradeLevels[0] * 100;
                    }

                    player.writeHp();
                    this.dead = true;
                }
            }

        }
    }
    /**
     * The next postUpdate outside a cinema re-reads the mode. Cooldown byte 2 becomes 1, so type-4
     * steering is no longer held back by the frame modulus.
     */
    public final void wake() {
        this.wakeUp = true;
        this.setCooldown(1);
    }

}
