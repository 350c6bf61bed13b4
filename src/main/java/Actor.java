/*
 * Models each moving object in a level as one record: the player, enemies, pickups and pooled
 * bullets. Its kind picks the behaviour, and its state picks both the behaviour step and the
 * animation row. On each tick, updateActors and updateBullets move actors and dispatch them to a
 * per-kind update method. These methods call setState to enter an attack or death state and poll
 * animEnded, which advanceFrame sets, to leave it. Hits are tested with two per-frame boxes copied
 * from the sprite's box table. Position, score, lives, camera and gauge are shared through
 * GameCanvas statics.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Fields are public and are read and written directly by other actors' update methods, for example
 * the player's state, position, velocity and frameTick.
 */
public final class Actor {
    /**
     * Raw type byte from the level data that load derives state from; for bullet slots, -1 marks
     * the slot as free.
     */
    public byte status;
    /**
     * Cross-link between a grabbing spawner and its grab bullet: the spawner stores the bullet
     * slot, the bullet stores the spawner's actors index, and -1 clears both. In resolveCollisions
     * a nonzero value makes the actor push the player even during attack states.
     */
    public byte linkedIndex;
    /**
     * Signed hit points. tookLethalHit reports a kill only once this goes below 0, while
     * damagePlayer kills the player at 0 or below.
     */
    public byte health;
    public byte maxHealth;
    public byte damage;
    public boolean solid;
    public boolean platform;
    public boolean moving;
    /**
     * Set to 2 while setFacing scrolls the camera left and to 1 while it scrolls right, then back
     * to 0. isActionPressed and isAltPressed also read 4 and 3 to choose between the up and down
     * keys.
     */
    public byte scrollState;
    /**
     * Level pixel position and the origin for both boxes; move adds velocity to it once per call.
     */
    public short posX;
    public short posY;
    /**
     * 1-based event number; 0 means none. It is passed to playScript as triggerId - 1.
     */
    public byte triggerId;
    /**
     * Bounding rectangle in level pixels. isOnScreen uses it for visibility, containsActor for
     * waking enemies and turnAtEdges for patrol limits, and boundLeft is the x the player must
     * reach to fire the trigger.
     */
    public short boundTop;
    public short boundLeft;
    public short boundRight;
    public short boundBottom;
    /**
     * Selects the update method in updateActors or updateBullets and the sprite in
     * AnimationSet.sprites; kind 3 is treated as the player throughout.
     */
    public byte kind;
    public AnimationSet sprite;
    /**
     * Doubles as behaviour state and animation row for sprite lookups. Change it through setState
     * so the frame counters reset with it.
     */
    public byte state;
    /**
     * Position within the current animation row, stepped by advanceFrame. Behaviours test it
     * together with frameTick == 0 to act exactly once, on the tick a frame begins.
     */
    public int frameIndex;
    /**
     * Frame id from the sprite, used both to draw and as the index into the sprite's box table.
     */
    public byte frame;
    /**
     * Ticks spent on the current frame, compared with the sprite's frameDuration for that frame.
     */
    public byte frameTick;
    public boolean facingLeft;
    public boolean mirrored;
    /**
     * Inactive actors are skipped by updateActors, except the player, which updates regardless.
     */
    public boolean active = true;
    /**
     * Set by advanceFrame when a row plays past its last frame and cleared by setState; behaviours
     * poll it to finish attacks and deaths.
     */
    public boolean animEnded;
    /**
     * When true, a finished row restarts from frame 0; otherwise it holds its last frame. The
     * player code also uses it as a one-shot request to replay a finished attack.
     */
    public boolean loops = true;
    /**
     * Body box as signed pixel offsets from posX and posY: [0] left, [1] top, [2] right, [3]
     * bottom, for an actor facing right.
     */
    public byte[] hitBox = new byte[4];
    /**
     * Attack box of the current frame in the same layout; all zeros means the frame has no attack.
     */
    public byte[] collisionBox = new byte[4];
    /**
     * Per-tick velocity that move adds to the position; accX and accY are added to it first.
     */
    public byte velX;
    public byte velY;
    public byte accX;
    public byte accY;
    /**
     * Ticks left before the actor may attack or deal contact damage again. Each behaviour that
     * uses it counts it down once per update and resets it to 10.
     */
    public byte cooldown;

    // Each method does nothing unless its value matches the entry in ConstantTable.values
    public static int integrityKey8 = 63538, integrityKey9 = 39876, integrityKey10 = 34826, integrityKey11 = 18460, integrityKey12 = 46772, integrityKey13 = 26340;

    /**
     * Reads one actor record, so the stream order is fixed by these reads. The bounds arrive as
     * left, top, right, bottom, followed by the position. health and maxHealth start equal, and
     * each flag byte counts as true when nonzero.
     */
    public final void load(DataInputStream dis) throws IOException {
        if (integrityKey13 != ConstantTable.values[13]) return;
        status = dis.readByte();
        kind = dis.readByte();
        // For kind 0, a status above 3 maps down to a state: status 4 gives 3, and status 5 gives
        // 2, which is then folded into 1. A status of 0 to 3 leaves state unchanged.
        if (kind == 0) {
            if (status > 3) state = (byte) (7 - status);
            if (state == 2) state = 1;
        } else if (kind == 6) {
            // The other listed kinds subtract a per-kind base, so for kind 6 a status of 12 gives
            // state 2. Kinds not listed keep their current state.
            state = (byte) (status - 10);
        } else if (kind == 10) {
            state = (byte) (status - 18);
        } else if (kind == 11) {
            state = (byte) (status - 14);
        } else if (kind == 13) {
            state = (byte) (status - 23);
        } else if (kind == 19) {
            state = (byte) (status - 30);
        } else if (kind == 21) {
            state = (byte) (status - 34);
        }
        linkedIndex = dis.readByte();
        maxHealth = health = dis.readByte();
        damage = dis.readByte();
        solid = dis.readByte() != 0;
        platform = dis.readByte() != 0;
        moving = dis.readByte() != 0;
        triggerId = dis.readByte();
        scrollState = dis.readByte();
        boundLeft = dis.readShort();
        boundTop = dis.readShort();
        boundRight = dis.readShort();
        boundBottom = dis.readShort();
        posX = dis.readShort();
        posY = dis.readShort();
    }

    /**
     * Advances the eight pooled bullet slots. move runs on every slot before the free check, then
     * live bullets dispatch on kind, and kind 14 also on state. Anything without a case, including
     * the player's own effects, is freed once its animation ends, with loops restored to true for
     * the slot's next use.
     */
    public static final void updateBullets() {
        if (integrityKey9 != ConstantTable.values[9]) return;
        for (int i = 0; i < 8; i++) {
            Actor bullet = GameCanvas.bullets[i];
            bullet.move();
            if (bullet.status == -1) continue;
            if (bullet.kind == 9) {
                bullet.updateDieOnTouch();
            } else if (bullet.kind == 14 && bullet.state == 7) {
                bullet.updateShot();
            } else if (bullet.kind == 14 && bullet.state == 8) {
                bullet.updateGrab();
            } else if (bullet.kind == 17) {
                bullet.updatePickup();
            } else if (bullet.kind == 20) {
                bullet.updateProjectile();
            } else if (bullet.animEnded) {
                bullet.status = -1;
                bullet.loops = true;
            }
        }
    }

    /**
     * Handles the kind 20 drops that updateShooter spawns with loops off. Once the non-looping
     * animation has finished and the drop is still at rest, it falls at 10 px per tick. It is
     * freed after dealing 5 on contact or on reaching the ground line, levelHeight * 16 - 8, which
     * is 232 for a 15-tile level.
     */
    private void updateProjectile() {
        if (integrityKey8 != ConstantTable.values[8]) return;
        if (velY == 0 && animEnded) {
            setVelocity(0, 10, 0, 0);
        }
        if (overlapsHitBox(GameCanvas.player)) {
            damagePlayer(5);
            status = -1;
        }
        if (posY >= GameCanvas.levelHeight * 16 - 8) {
            status = -1;
            loops = true;
        }
    }

    /**
     * Handles the kind 9 ground hazards from updateRunner. Contact deals damage on every
     * overlapping tick, but damagePlayer ignores hits while the player is in hurt state 11, so one
     * touch does not stack. The hazard lasts until its animation ends.
     */
    private void updateDieOnTouch() {
        if (integrityKey10 != ConstantTable.values[10]) return;
        if (overlapsHitBox(GameCanvas.player)) {
            damagePlayer(5);
        }
        if (animEnded) {
            status = -1;
        }
    }

    /**
     * Kind 14 state 7 shots from updateSpawner's state 1 vanish on their first hit or when their
     * animation finishes.
     */
    private void updateShot() {
        if (integrityKey9 != ConstantTable.values[9]) return;
        if (overlapsHitBox(GameCanvas.player)) {
            damagePlayer(5);
            status = -1;
        }
        if (animEnded) {
            status = -1;
        }
    }

    /**
     * Kind 14 state 8 grab bullet from updateSpawner's state 3. linkedIndex is the spawner's index
     * in GameCanvas.actors, and the test is the player's body against this bullet's attack box.
     */
    private void updateGrab() {
        if (integrityKey11 != ConstantTable.values[11]) return;
        loadCollisionBox();
        if (GameCanvas.player.overlapsCollisionBox(this)) {
            // A catch counts only while the spawner is still in grab state 3. The player takes 20,
            // the spawner moves to 4, and the player is pinned 17 px behind the bullet's travel
            // and 24 px lower, with both stopped. A bullet at x 300 moving right puts the player
            // at 283.
            if (GameCanvas.actors[linkedIndex].state == 3) {
                damagePlayer(20);
                GameCanvas.actors[linkedIndex].setState(4, true);
                GameCanvas.player.posX = (short) (velX > 0 ? posX - 17 : posX + 17);
                GameCanvas.player.posY = (short) (posY + 24);
                GameCanvas.player.setState(11, true);
                setVelocity(0, 0, 0, 0);
                GameCanvas.player.setVelocity(0, 0, 0, 0);
                // Winding frameIndex back keeps the bullet on its first frames while it holds the
                // player.
                if (frameIndex >= 2) {
                    frameIndex = 0;
                    return;
                }
            } else if (GameCanvas.actors[linkedIndex].state == 4 || GameCanvas.actors[linkedIndex].state == 5) {
                if (frameIndex >= 2) {
                    frameIndex = 0;
                }
                GameCanvas.player.frameTick = 0;
            }
        }
    }

    /**
     * Kind 17 bullets from updateSpawner's state 2 deal 10 on contact and, while touching, keep
     * the player's frame tick at 2 or below. The bullet is freed when its own animation ends.
     */
    private void updatePickup() {
        if (integrityKey11 != ConstantTable.values[11]) return;
        if (overlapsHitBox(GameCanvas.player)) {
            damagePlayer(10);
            if (GameCanvas.player.frameTick >= 2) GameCanvas.player.frameTick = 2;
        }
        if (animEnded) {
            status = -1;
        }
    }

    /**
     * Runs the first actorCount actors in level order. resolveCollisions (movement, triggers,
     * pushing and platforms) always runs before the kind's behaviour, so behaviours see positions
     * already moved this tick. Kinds without a case, such as 0, get only resolveCollisions.
     */
    public static final void updateActors() {
        if (integrityKey13 != ConstantTable.values[13]) return;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor actor = GameCanvas.actors[i];
            // && binds tighter than ||, so this reads: active and (on screen or a kind 12 actor
            // still moving sideways), or kind 3. The player therefore updates even when inactive,
            // and swordsmen keep running off screen until updateSwordsman deactivates them.
            if (actor.active && (actor.isOnScreen(GameCanvas.cameraX, GameCanvas.cameraY) || actor.velX != 0 && actor.kind == 12) || actor.kind == 3) {
                actor.resolveCollisions();
                switch (actor.kind) {
                    case 1:
                        actor.updateFollower();
                        break;
                    case 2:
                        actor.updateOneShot();
                        break;
                    case 3:
                        actor.updatePlayer();
                        break;
                    case 4:
                    case 5:
                    case 16:
                        actor.updateWalker();
                        break;
                    case 6:
                    case 13:
                    case 19:
                        actor.updateFloater();
                        break;
                    case 7:
                        actor.updateCharger();
                        break;
                    case 8:
                        actor.updateRunner();
                        break;
                    case 10:
                        actor.updateCollectible();
                        break;
                    case 12:
                        actor.updateSwordsman();
                        break;
                    case 14:
                        actor.updateSpawner(i);
                        break;
                    case 15:
                        actor.updateFlyer();
                        break;
                    case 18:
                        actor.updateBurster();
                        break;
                    case 20:
                        actor.updateShooter();
                        break;
                    case 21:
                        actor.updateWallContact();
                        break;
                }
            }
        }
    }

    /**
     * Kind 21 deals 5 whenever the player's body meets its attack box. There is no cooldown, so
     * only the player's hurt state limits repeated hits.
     */
    private void updateWallContact() {
        if (integrityKey11 != ConstantTable.values[11]) return;
        loadCollisionBox();
        if (GameCanvas.player.overlapsCollisionBox(this)) {
            damagePlayer(5);
        }
    }

    /**
     * Kind 20 state machine: 0 waits for the player to enter its bounds, 1 patrols, 2 is a close
     * lunge, 3 a ranged volley and 5 death.
     */
    private void updateShooter() {
        if (integrityKey13 != ConstantTable.values[13]) return;
        if (cooldown > 0) --cooldown;
        if (containsActor(GameCanvas.player) && state == 0) {
            setState(1, true);
            setVelocity(4, 0, 0, 0);
        }
        // (nextInt() >>> 1) % 100 clears the sign bit, so the roll is 0 to 99, and values above 30
        // pass, 69 in 100. A player closer than 96 px gets the lunge at 11 px per tick, a farther
        // one the volley, and either starts a 10-tick cooldown.
        if (state == 1 && (GameCanvas.random.nextInt() >>> 1) % 100 > 30 && isPlayerAhead() && cooldown <= 0) {
            cooldown = 10;
            if (distanceToPlayer() < 96) {
                setState(2, true);
                setVelocity(11, 0, 0, 0);
            } else {
                setState(3, true);
                setVelocity(0, 0, 0, 0);
            }
        }
        if (state == 2) {
            loadCollisionBox();
            if (GameCanvas.player.overlapsCollisionBox(this)) {
                damagePlayer(damage);
            }
            if (animEnded) {
                setState(0, true);
                setVelocity(0, 0, 0, 0);
            }
        } else if (state == 3) {
            loadCollisionBox();
            if (GameCanvas.player.overlapsCollisionBox(this)) {
                damagePlayer(damage);
            }
            if (animEnded) {
                setState(0, true);
                setVelocity(0, 0, 0, 0);
                // When the volley ends, three kind 20 bullets appear at y 32: one above the player
                // and one 50 px to each side. Setting loops false lets each animation end once,
                // which updateProjectile takes as the signal to drop.
                int bulletIndex = GameCanvas.spawnActor(kind, 4, GameCanvas.player.posX, 32, 0, 0, false);
                GameCanvas.bullets[bulletIndex].loops = false;
                bulletIndex = GameCanvas.spawnActor(kind, 4, GameCanvas.player.posX - 50, 32, 0, 0, false);
                GameCanvas.bullets[bulletIndex].loops = false;
                bulletIndex = GameCanvas.spawnActor(kind, 4, GameCanvas.player.posX + 50, 32, 0, 0, false);
                GameCanvas.bullets[bulletIndex].loops = false;
            }
        }
        turnAtEdges();
        // Passing death state 5 to tookLethalHit stops a dying shooter from being scored again. It
        // awards 800 and deactivates when the death row ends.
        if (tookLethalHit(5)) {
            setState(5, true);
            GameCanvas.score += 800;
            GameCanvas.checkBonusStage();
        }
        if (state == 5 && animEnded) {
            active = false;
        }
    }

    /**
     * Kind 10 pickup, taken on body contact. Its state, set from the level status in load, picks
     * the effect: 0 adds 50 points, 1 a life, 2 refills the player's health and 3 the gauge. Any
     * other state is simply removed.
     */
    private void updateCollectible() {
        if (integrityKey8 != ConstantTable.values[8]) return;
        if (overlapsHitBox(GameCanvas.player)) {
            active = false;
            if (state == 0) {
                GameCanvas.score += 50;
                GameCanvas.checkBonusStage();
                return;
            }

            if (state == 1) {
                GameCanvas.lives++;
                return;
            }

            if (state == 2) {
                GameCanvas.player.health = GameCanvas.player.maxHealth;
                return;
            }

            if (state == 3) {
                GameCanvas.secondaryGauge = GameCanvas.secondaryGaugeMax;
            }
        }
    }

    /**
     * Kind 15 wakes when the player enters its bounds, patrols in state 1, attacks in 2 and dies
     * in 3 for 20 points.
     */
    private void updateFlyer() {
        if (integrityKey13 != ConstantTable.values[13]) return;
        if (cooldown > 0) --cooldown;
        if (containsActor(GameCanvas.player) && state == 0) {
            setState(1, true);
            setVelocity(4, 0, 0, 0);
        }
        if (state == 1) {
            turnAtEdges();
        }
        if (isPlayerAhead() && distanceToPlayer() < 48) {
            // No attack starts while the player is hurt (11), dying (16) or in an attack state 2
            // to 8. setState(2, false) does not restart an attack already playing.
            if (state != 3 && GameCanvas.player.state != 11 && GameCanvas.player.state != 16 && (GameCanvas.player.state < 2 || GameCanvas.player.state > 8) && cooldown <= 0) {
                cooldown = 10;
                setState(2, false);
                setVelocity(0, 0, 0, 0);
            }
        }
        if (state == 2) {
            loadCollisionBox();
            if (GameCanvas.player.overlapsCollisionBox(this)) {
                damagePlayer(damage);
            }
            if (animEnded) {
                setState(0, true);
            }
        }
        if (tookLethalHit(3)) {
            setState(3, true);
            GameCanvas.score += 20;
            GameCanvas.checkBonusStage();
        }
        if (state == 3 && animEnded) {
            active = false;
        }
    }

    /**
     * Kind 8 patrols diagonally once woken, attacks on body contact and dies in state 3 for 800
     * points.
     */
    private void updateRunner() {
        if (integrityKey12 != ConstantTable.values[12]) return;
        if (cooldown > 0) --cooldown;
        if (containsActor(GameCanvas.player) && state == 0) {
            setVelocity(4, 4, 0, 0);
            faceTowardPlayer();
        }
        // Bounces vertically between boundTop and the bottom of the player's box by reversing velY
        // whenever it leaves that band.
        if (posY > GameCanvas.player.posY + GameCanvas.player.hitBox[3] || posY < boundTop) {
            velY = (byte) (-velY);
        }
        if (state == 0 && overlapsHitBox(GameCanvas.player) && cooldown <= 0) {
            cooldown = 10;
            // 69 of 100 rolls choose attack 1 with its ground shock wave; the rest choose attack
            // 2, which deals twice the damage.
            if ((GameCanvas.random.nextInt() >>> 1) % 100 > 30) {
                setState(1, true);
            } else {
                setState(2, true);
            }
            setVelocity(0, 0, 0, 0);
        }
        // Both the damage check and the return to state 0 are skipped while the player is in an
        // attack state, so the attack row holds until the player stops.
        if ((state == 1 || state == 2) && (GameCanvas.player.state < 2 || GameCanvas.player.state > 8)) {
            loadCollisionBox();
            if (GameCanvas.player.overlapsCollisionBox(this)) {
                damagePlayer((byte) (state == 1 ? damage : 2 * damage));
            }
            // On the first tick of frame 10 of attack 1, three kind 9 hazards spawn on the ground
            // line. They start 55 px ahead and sit 30 px apart, so facing right from x 100 gives
            // 155, 185 and 215.
            if (state == 1 && frameIndex == 10 && frameTick == 0) {
                int startX = facingLeft ? posX - 55 : posX + 55;
                int spawnY = GameCanvas.levelHeight * 16 - 8;
                int step = facingLeft ? -30 : 30;
                GameCanvas.spawnActor(9, 0, startX, spawnY, 0, 0, false);
                GameCanvas.spawnActor(9, 0, startX + step, spawnY, 0, 0, false);
                GameCanvas.spawnActor(9, 0, startX + 2 * step, spawnY, 0, 0, false);
            }
            if (animEnded) {
                setState(0, true);
                setVelocity(4, 4, 0, 0);
            }
        }
        turnAtEdges();
        if (tookLethalHit(3)) {
            setState(3, true);
            GameCanvas.score += 800;
            GameCanvas.checkBonusStage();
        }
        if (state == 3 && animEnded) {
            active = false;
        }
    }

    /**
     * Kind 14 in level 4 only runs right and disappears. Elsewhere it picks among three attacks
     * that spawn bullets; states 4 to 6 play out a grab started by updateGrab, and 9 is death.
     */
    private void updateSpawner(int index) {
        if (integrityKey13 != ConstantTable.values[13]) return;
        if (cooldown > 0) {
            --cooldown;
        }
        // Speed is reapplied whenever velX is not positive, and the actor deactivates once its
        // left box edge reaches boundRight.
        if (GameCanvas.level == 4) {
            if (velX <= 0) {
                setVelocity(10, 0, 0, 0);
            }
            if (posX + hitBox[0] >= boundRight) {
                active = false;
                return;
            }
        } else {
            if (containsActor(GameCanvas.player) && state == 0) {
                setVelocity(4, 4, 0, 0);
            }
            if (posY > GameCanvas.player.posY + GameCanvas.player.hitBox[3] || posY < boundTop) {
                velY = (byte) (-velY);
            }
            if (state == 0 && cooldown <= 0 && isPlayerAhead()) {
                // The roll sends 0 to 29 to the shot attack, 30 to 49 to the throw and 50 to 69 to
                // the grab. Rolls of 70 to 99 do nothing and set no cooldown, so it rolls again
                // next update.
                int roll = (GameCanvas.random.nextInt() >>> 1) % 100;
                if (roll < 30) {
                    setState(1, true);
                } else if (roll < 50) {
                    setState(2, true);
                } else if (roll < 70) {
                    setState(3, true);
                }
                if (roll < 70) {
                    setVelocity(0, 0, 0, 0);
                    cooldown = 10;
                }
            }
            if (state == 1) {
                // Two shots fire, one on the first tick of frame 1 and one on frame 2, at
                // different offsets, each moving 10 px per tick in the facing direction.
                if (frameIndex == 1 && frameTick == 0) {
                    GameCanvas.spawnActor(14, 7, facingLeft ? posX - 48 : posX + 48, posY - 16, 10, 0, facingLeft);
                } else if (frameIndex == 2 && frameTick == 0) {
                    GameCanvas.spawnActor(14, 7, facingLeft ? posX - 34 : posX + 34, posY - 2, 10, 0, facingLeft);
                }
                if (animEnded) {
                    setState(0, true);
                }
            } else if (state == 2) {
                if (frameIndex == 9 && frameTick == 0) {
                    // The thrown kind 17 bullet lands 64 px to the left or 71 px to the right of
                    // the spawner and 42 px up.
                    GameCanvas.spawnActor(17, 0, facingLeft ? posX - 34 - 30 : posX + 34 + 37, posY - 42, 0, 0, false);
                }
                if (animEnded) {
                    setState(0, true);
                }
            } else if (state == 3) {
                if (frameIndex == 14 && frameTick == 0) {
                    // spawnActor returns the bullet slot. The two links let updateGrab reach the
                    // spawner and let state 5 later free the bullet.
                    int spawned = GameCanvas.spawnActor(14, 8, facingLeft ? posX - 30 : posX + 30, posY - 46, 10, 0, facingLeft);
                    GameCanvas.bullets[spawned].linkedIndex = (byte) index;
                    linkedIndex = (byte) spawned;
                }
                loadCollisionBox();
                if (GameCanvas.player.overlapsCollisionBox(this) && (GameCanvas.player.state < 2 || GameCanvas.player.state > 8)) {
                    damagePlayer(damage);
                }
                if (animEnded) {
                    setState(0, true);
                }
            } else if (state == 4) {
                if (animEnded) {
                    setState(5, true);
                    // Re-placed beside the player on the side the player faces, offset by the sum
                    // of both actors' hitBox[2] values.
                    posX = GameCanvas.player.facingLeft ? (short) (GameCanvas.player.posX - GameCanvas.player.hitBox[2] - hitBox[2]) : (short) (GameCanvas.player.posX + GameCanvas.player.hitBox[2] + hitBox[2]);
                    posY = GameCanvas.player.posY;
                }
            } else if (state == 5) {
                if (animEnded) {
                    setState(6, true);
                    // End of the hold: the grab bullet is freed, both links are cleared, and the
                    // player is deactivated until state 6 ends.
                    GameCanvas.bullets[linkedIndex].status = -1;
                    GameCanvas.bullets[linkedIndex].linkedIndex = -1;
                    linkedIndex = -1;
                    GameCanvas.player.active = false;
                }
            } else if (state == 6 && animEnded) {
                // The player is released into hurt state 11 with a 4 px per tick backward
                // knockback.
                GameCanvas.player.active = true;
                setState(0, true);
                GameCanvas.player.setState(11, true);
                GameCanvas.player.setVelocity(-4, 0, 0, 0);
            }
            turnAtEdges();
            // tookLethalHit(9) excludes death state 9, so the 800 points are given once.
            if (tookLethalHit(9)) {
                setState(9, true);
                GameCanvas.score += 800;
                GameCanvas.checkBonusStage();
            }

            if (state == 9 && animEnded) {
                active = false;
            }
        }
    }

    /**
     * Kinds 4, 5 and 16 walk in state 0, attack in 1 and die in 2 for 30 points.
     */
    private void updateWalker() {
        if (integrityKey9 != ConstantTable.values[9]) return;
        if (cooldown > 0) {
            --cooldown;
        }
        if (state == 2) {
            if (animEnded) {
                active = false;
            }
        } else {
            if (state == 0) {
                // Speed is reapplied from facingLeft on every tick, so velX always follows the
                // facing that turnAtEdges flips.
                setVelocity(4, 0, 0, 0);
                turnAtEdges();
            }
            if (isPlayerAhead() && distanceToPlayer() < 48) {
                if (GameCanvas.player.state != 11 && GameCanvas.player.state != 16 && (GameCanvas.player.state < 2 || GameCanvas.player.state > 8) && cooldown <= 0) {
                    cooldown = 10;
                    setState(1, false);
                    setVelocity(0, 0, 0, 0);
                }
            }
            if (state == 1) {
                loadCollisionBox();
                if (GameCanvas.player.overlapsCollisionBox(this)) {
                    damagePlayer(damage);
                }
                if (animEnded) {
                    setState(0, true);
                }
            }
        }
        // The death check also runs during state 2, but excluding state 2 keeps a dying walker
        // from being scored again.
        if (tookLethalHit(2)) {
            setState(2, true);
            GameCanvas.score += 30;
            GameCanvas.checkBonusStage();
        }
    }

    /**
     * Kinds 6, 13 and 19 hurt only in state 2, which they get from load and never change here.
     * Contact costs 10, at most once per 10 updates.
     */
    private void updateFloater() {
        if (integrityKey11 != ConstantTable.values[11]) return;
        if (cooldown > 0) {
            --cooldown;
        }
        if (state == 2 && cooldown <= 0) {
            cooldown = 10;
            loadCollisionBox();
            if (GameCanvas.player.overlapsCollisionBox(this)) {
                damagePlayer(10);
            }
        }
    }

    /**
     * Kind 18 hurts for 10 on attack-box contact in any state, at most once per 10 updates.
     */
    private void updateBurster() {
        if (integrityKey13 != ConstantTable.values[13]) return;
        if (cooldown > 0) {
            --cooldown;
        }
        loadCollisionBox();
        if (GameCanvas.player.overlapsCollisionBox(this) && cooldown <= 0) {
            cooldown = 10;
            damagePlayer(10);
        }
    }

    /**
     * Kind 12 always faces left and runs at 16 px per tick, which setVelocity turns into velX -16.
     * It slashes on body contact unless the player is attacking, and it is removed on death or
     * once posX goes below 0.
     */
    private void updateSwordsman() {
        if (integrityKey12 != ConstantTable.values[12]) return;
        if (!facingLeft) {
            facingLeft = true;
        }
        if (state == 0) {
            setVelocity(16, 0, 0, 0);
        }
        if (state == 0 && overlapsHitBox(GameCanvas.player) && (GameCanvas.player.state < 2 || GameCanvas.player.state > 8)) {
            setState(1, true);
        }
        if (state == 1) {
            loadCollisionBox();
            if (GameCanvas.player.overlapsCollisionBox(this)) {
                damagePlayer(damage);
            }
            if (animEnded) {
                setState(0, true);
            }
        }
        if (tookLethalHit(2)) {
            setState(2, true);
            GameCanvas.score += 20;
            GameCanvas.checkBonusStage();
        }
        if (state == 2 && animEnded) {
            active = false;
        }
        if (posX < 0) {
            active = false;
        }
    }

    /**
     * Kind 7 uses the same diagonal bounce as updateRunner but has a single attack state 1, and it
     * dies in state 2 for 20 points.
     */
    private void updateCharger() {
        if (integrityKey9 != ConstantTable.values[9]) return;
        if (cooldown > 0) {
            --cooldown;
        }
        if (containsActor(GameCanvas.player) && state == 0) {
            setVelocity(4, 4, 0, 0);
        }
        if (posY > GameCanvas.player.posY + GameCanvas.player.hitBox[3] || posY < boundTop) {
            velY = (byte) (-velY);
        }
        if (state == 0 && overlapsHitBox(GameCanvas.player) && (GameCanvas.player.state < 2 || GameCanvas.player.state > 8) && cooldown <= 0) {
            cooldown = 10;
            setState(1, true);
        }
        if (state == 1) {
            loadCollisionBox();
            if (GameCanvas.player.overlapsCollisionBox(this)) {
                damagePlayer(damage);
            }
            if (animEnded) {
                setState(0, true);
            }
        }
        turnAtEdges();
        if (tookLethalHit(2)) {
            setState(2, true);
            GameCanvas.score += 20;
            GameCanvas.checkBonusStage();
        }
        if (state == 2 && animEnded) {
            active = false;
        }
    }

    /**
     * Turns back only when more than 100 px from the player and moving away from it; closer than
     * that it keeps its course.
     */
    private void faceTowardPlayer() {
        if (integrityKey11 != ConstantTable.values[11]) return;
        if (distanceToPlayer() > 100 && (posX < GameCanvas.player.posX && velX < 0 && facingLeft || posX > GameCanvas.player.posX && velX > 0 && !facingLeft)) {
            facingLeft = !facingLeft;
            velX = (byte) (-velX);
        }
    }

    /**
     * Flips facing and velX when the box edge on the leading side crosses the bounds. Testing
     * facing as well keeps an actor that has already turned from flipping again while it is still
     * outside.
     */
    private void turnAtEdges() {
        if (integrityKey11 != ConstantTable.values[11]) return;
        if (posX + hitBox[0] < boundLeft && facingLeft || posX + hitBox[2] > boundRight && !facingLeft) {
            facingLeft = !facingLeft;
            velX = (byte) (-velX);
        }
    }

    /**
     * Comparisons are strict, so a player at the same x is not ahead.
     */
    private boolean isPlayerAhead() {
        if (integrityKey8 != ConstantTable.values[8]) return false;
        return GameCanvas.player.posX < posX && facingLeft || GameCanvas.player.posX > posX && !facingLeft;
    }

    /**
     * Horizontal gap only; every range check built on it ignores height.
     */
    private int distanceToPlayer() {
        if (integrityKey13 != ConstantTable.values[13]) return 0;
        return Math.abs(GameCanvas.player.posX - posX);
    }

    /**
     * Kind 2 breaks into state 1 on the first lethal hit and deactivates when that row ends.
     */
    private void updateOneShot() {
        if (integrityKey10 != ConstantTable.values[10]) return;
        if (tookLethalHit(1)) {
            setState(1, true);
        }
        if (animEnded && state == 1) {
            active = false;
        }
    }

    /**
     * Kind 1 copies the player's facing and horizontal speed, then moves by the negated speed
     * while ahead of the player or less than 50 px behind. With the player at x 200 facing left at
     * velX -8 and this actor at 230, the gap is 30, so it moves to 238.
     */
    private void updateFollower() {
        if (integrityKey8 != ConstantTable.values[8]) return;
        facingLeft = GameCanvas.player.facingLeft;
        velX = GameCanvas.player.velX;
        if (GameCanvas.player.facingLeft && posX - GameCanvas.player.posX < 50 || !GameCanvas.player.facingLeft && GameCanvas.player.posX - posX < 50) {
            posX -= velX;
        }
    }

    /**
     * Player state machine for kind 3: 0 idle, 1 walk, 2 and 3 horizontal attacks, 5 to 8 vertical
     * attacks, 9 fall, 11 hurt, 15 jump and 16 dying. Each attack start first checks for 5 gauge,
     * because setState charges that much, and spawns a player-kind effect bullet 5 px above the
     * player.
     */
    private void updatePlayer() {
        if (integrityKey9 != ConstantTable.values[9]) return;
        switch (state) {
            case 0: {
                // Standing still refills the gauge by one per tick, up to secondaryGaugeMax.
                if (++GameCanvas.secondaryGauge > GameCanvas.secondaryGaugeMax) {
                    GameCanvas.secondaryGauge = GameCanvas.secondaryGaugeMax;
                }
                // Holding the key opposite to the facing turns the player around, which may scroll
                // the camera in setFacing, and restarts the idle row.
                if (isActionPressed(true)) {
                    setFacing(0);
                    setState(0, true);
                    setVelocity(0, 0, 0, 0);
                    return;
                }
                // The masks hold a direction key and its digit: 0x1010 left or 4, 0x2040 right or
                // 6, 0x4004 up or 2, 0x8100 down or 8.
                if (GameCanvas.isPressed(0x1010) || GameCanvas.isPressed(0x2040) || GameCanvas.isHeld(0x1010) || GameCanvas.isHeld(0x2040)) {
                    // When keysReleased equals a nonzero keysDown, attack 2 starts at 16 px per
                    // tick if the gauge allows, or else a walk; a plain press or hold walks at 8.
                    if (GameCanvas.keysReleased == GameCanvas.keysDown && GameCanvas.keysDown != 0) {
                        if (GameCanvas.secondaryGauge >= 5) {
                            setState(2, true);
                            GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                            loops = false;
                            setVelocity(16, 0, 0, 0);
                        } else {
                            setState(1, false);
                            loops = false;
                            setVelocity(8, 0, 0, 0);
                        }
                        return;
                    }
                    setState(1, true);
                    loops = false;
                    setVelocity(8, 0, 0, 0);
                    return;
                }
                // Up starts a jump at 9 px per tick upward.
                if (GameCanvas.isPressed(0x4004)) {
                    setState(15, true);
                    loops = false;
                    setVelocity(0, -9, 0, 0);
                    return;
                }
                break;
            }
            case 1: {
                // Turning around ends a walk: on the ground line the player stands, and above it
                // the player falls.
                if (isActionPressed(true)) {
                    setFacing(0);
                    if (posY >= GameCanvas.levelHeight * 16 - 8) {
                        setState(0, true);
                        loops = true;
                        setVelocity(0, 0, 0, 0);
                    } else {
                        setState(9, true);
                        loops = false;
                        setVelocity(0, 9, 0, 0);
                    }
                } else if (GameCanvas.isPressed(0x1010) || GameCanvas.isPressed(0x2040)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(0x4004)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setState(5, true);
                        GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(0, -16, 0, 0);
                    }
                } else if (GameCanvas.isPressed(0x8100)) {
                    if (posY >= GameCanvas.levelHeight * 16 - 8) {
                        setState(0, true);
                        loops = true;
                        setVelocity(0, 0, 0, 0);
                    } else {
                        setState(9, true);
                        loops = false;
                        setVelocity(0, 9, 0, 0);
                    }
                }
                // loops follows whether a direction key is still held, so the walk row repeats
                // only while moving.
                if (GameCanvas.isHeld(0x1010) || GameCanvas.isHeld(0x2040)) {
                    loops = true;
                } else {
                    loops = false;
                }
                // The walk ends when its row finishes or no key is held. On the ground the player
                // stands only once loops is false; above the ground line the player falls.
                if (animEnded || GameCanvas.noKeysHeld() && state == 1) {
                    if (posY >= GameCanvas.levelHeight * 16 - 8) {
                        if (!loops) {
                            setState(0, true);
                            loops = true;
                            setVelocity(0, 0, 0, 0);
                        }
                    } else {
                        setState(9, true);
                        loops = false;
                        setVelocity(0, 9, 0, 0);
                    }
                    return;
                }
                break;
            }
            case 2: {
                // From attack 2, a new key press chains another attack if the gauge allows: the
                // opposite key turns and repeats attack 2, up gives 5, the facing key gives 3, and
                // down gives 7 with a 16 px drop.
                if (isActionPressed(true)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setFacing(0);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(0x4004)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setState(5, true);
                        GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(0, -16, 0, 0);
                    }
                } else if (isAltPressed(true)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setState(3, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(0x8100)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setState(7, true);
                        GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(0, 16, 0, 0);
                    }
                }
                // When the attack row finishes, a held direction key leads into a walk or fall,
                // and no key into standing or falling. keysReleased is cleared so the same release
                // is not acted on again.
                if (animEnded) {
                    if (!GameCanvas.isHeld(0x1010) && !GameCanvas.isHeld(0x2040)) {
                        if (posY >= GameCanvas.levelHeight * 16 - 8) {
                            setState(0, true);
                            loops = true;
                            setVelocity(0, 0, 0, 0);
                        } else {
                            setState(9, true);
                            loops = false;
                            setVelocity(0, 9, 0, 0);
                        }
                    } else if (posY >= GameCanvas.levelHeight * 16 - 8) {
                        setState(1, true);
                        loops = false;
                        setVelocity(8, 0, 0, 0);
                    } else {
                        setState(9, true);
                        loops = false;
                        setVelocity(0, 9, 0, 0);
                    }

                    if (GameCanvas.keysReleased != 0) {
                        GameCanvas.keysReleased = 0;
                        return;
                    }
                }
                break;
            }
            case 3: {
                if (isActionPressed(true)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setFacing(0);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        setVelocity(8, 0, 0, 0);
                        loops = false;
                    }
                } else if (GameCanvas.isPressed(0x4004)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setState(5, true);
                        GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                        setVelocity(0, -16, 0, 0);
                        loops = false;
                    }
                } else if (GameCanvas.isPressed(0x8100)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setState(7, true);
                        GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                        setVelocity(0, 8, 0, 0);
                        loops = false;
                    }
                } else {
                    // Pressing the facing key during attack 3 sets loops, so advanceFrame restarts
                    // the row instead of holding the last frame. The end handler then clears
                    // animEnded and loops, so one press buys one extra cycle.
                    if (isAltPressed(true)) {
                        loops = true;
                    }
                }
                if (animEnded) {
                    if (loops) {
                        animEnded = false;
                        loops = false;
                    } else if (!GameCanvas.isHeld(0x1010) && !GameCanvas.isHeld(0x2040)) {
                        if (posY >= GameCanvas.levelHeight * 16 - 8) {
                            setState(0, true);
                            loops = true;
                            setVelocity(0, 0, 0, 0);
                        } else {
                            setState(9, true);
                            loops = false;
                            setVelocity(0, 9, 0, 0);
                        }
                    } else if (posY >= GameCanvas.levelHeight * 16 - 8) {
                        setState(1, true);
                        loops = false;
                        setVelocity(8, 0, 0, 0);
                    } else {
                        setState(9, true);
                        loops = false;
                        setVelocity(0, 9, 0, 0);
                    }
                    if (GameCanvas.keysReleased != 0) {
                        GameCanvas.keysReleased = 0;
                        return;
                    }
                }
                break;
            }
            case 5:
            case 7: {
                // Vertical attacks 5 and 7 swap on isActionPressed(false), left or right switches
                // to attack 2 facing that way, and isAltPressed(false) moves 7 to 8 or 5 to 6.
                // When the row ends the player falls.
                if (isActionPressed(false)) {
                    if (state == 5) {
                        if (GameCanvas.secondaryGauge >= 5) {
                            setState(7, true);
                            GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                            setVelocity(0, 16, 0, 0);
                        }
                    } else if (GameCanvas.secondaryGauge >= 5) {
                        setState(5, true);
                        GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                        setVelocity(0, -16, 0, 0);
                    }
                    loops = false;
                } else if (GameCanvas.isPressed(0x1010)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setFacing(1);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(0x2040)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setFacing(2);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(16, 0, 0, 0);
                    }
                } else if (isAltPressed(false)) {
                    if (state == 7) {
                        if (GameCanvas.secondaryGauge >= 5) {
                            setState(8, true);
                            GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                            setVelocity(0, 16, 0, 0);
                        }
                    } else if (GameCanvas.secondaryGauge >= 5) {
                        setState(6, true);
                        GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                        setVelocity(0, -16, 0, 0);
                    }
                    loops = false;
                }
                if (animEnded) {
                    setState(9, true);
                    setVelocity(0, 9, 0, 0);
                    loops = false;
                    if (GameCanvas.keysReleased != 0) {
                        GameCanvas.keysReleased = 0;
                        return;
                    }
                }
                break;
            }
            case 6:
            case 8: {
                // States 6 and 8 chain back to 7 or 5 on the action key, and the alt key replays
                // the row as in state 3.
                if (isActionPressed(false)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        if (state == 6) {
                            setState(7, true);
                            GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                            setVelocity(0, 16, 0, 0);
                        } else {
                            setState(5, true);
                            GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                            setVelocity(0, -16, 0, 0);
                        }
                        loops = false;
                    }
                } else if (GameCanvas.isPressed(0x1010)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setFacing(1);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(0x2040)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setFacing(2);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(16, 0, 0, 0);
                    }
                } else if (isAltPressed(false)) {
                    loops = true;
                }
                if (animEnded) {
                    if (loops) {
                        animEnded = false;
                        loops = false;
                    } else {
                        setState(9, true);
                        setVelocity(0, 9, 0, 0);
                    }
                    if (GameCanvas.keysReleased != 0) {
                        GameCanvas.keysReleased = 0;
                    }
                }
                break;
            }
            case 9: {
                // While falling, the same released-equals-held key test allows an air attack in
                // the pressed direction.
                if (GameCanvas.keysReleased == GameCanvas.keysDown && GameCanvas.keysDown != 0) {
                    if (GameCanvas.isPressed(0x1010) || GameCanvas.isPressed(0x2040)) {
                        if (GameCanvas.secondaryGauge >= 5) {
                            if (GameCanvas.isPressed(0x1010)) {
                                setFacing(1);
                            } else {
                                setFacing(2);
                            }
                            setState(2, true);
                            GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                            loops = false;
                            setVelocity(16, 0, 0, 0);
                        }
                    } else if (GameCanvas.isPressed(0x4004)) {
                        if (GameCanvas.secondaryGauge >= 5) {
                            setState(5, true);
                            GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                            setVelocity(0, -16, 0, 0);
                            loops = false;
                        }
                    } else if (GameCanvas.isPressed(0x8100) && GameCanvas.secondaryGauge >= 5) {
                        setState(7, true);
                        GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                        setVelocity(0, 8, 0, 0);
                        loops = false;
                    }
                }
                // Gravity adds 3 to velY on each update while falling, giving 9, 12, 15 and so on.
                // advanceFrame keeps the fall row on frame 0 above the ground line, so a row with
                // more than one frame can only end after landing.
                if (state == 9) {
                    velY += 3;
                }
                if (animEnded) {
                    setState(0, true);
                    setVelocity(0, 0, 0, 0);
                    loops = true;
                    return;
                }
                break;
            }
            // Hurt state 11 lasts for its row, after which the player stands or falls depending on
            // height.
            case 11: {
                if (animEnded) {
                    if (posY >= GameCanvas.levelHeight * 16 - 8) {
                        setState(0, true);
                        loops = true;
                        setVelocity(0, 0, 0, 0);
                    } else {
                        setState(9, true);
                        loops = false;
                        setVelocity(0, 9, 0, 0);
                    }
                    return;
                }
                break;
            }
            // During a jump, down, left and right start attacks. Up is tested separately, so in
            // the same update it can override them. The jump ends in a fall unless loops is set.
            case 15: {
                if (GameCanvas.isPressed(0x8100)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setState(7, true);
                        GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(0, 16, 0, 0);
                    }
                } else if (GameCanvas.isPressed(0x1010)) {
                    if (GameCanvas.secondaryGauge >= 5) {
                        setFacing(1);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        loops = false;
                        setVelocity(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(0x2040) && GameCanvas.secondaryGauge >= 5) {
                    setFacing(2);
                    setState(2, true);
                    GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                    loops = false;
                    setVelocity(16, 0, 0, 0);
                }
                if (GameCanvas.isPressed(0x4004) && GameCanvas.secondaryGauge >= 5) {
                    setState(5, true);
                    GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                    setVelocity(0, -16, 0, 0);
                    loops = false;
                }
                if (animEnded && !loops) {
                    setState(9, true);
                    setVelocity(0, 9, 0, 0);
                    loops = false;
                    return;
                }
                break;
            }
            // The dying player stops after the first frame. At the end a life is spent: going
            // below 0 switches GameCanvas to state 6; otherwise health and gauge are refilled
            // without moving the player.
            case 16: {
                if (frameIndex > 0) {
                    setVelocity(0, 0, 0, 0);
                }
                if (animEnded) {
                    if (--GameCanvas.lives < 0) {
                        GameCanvas.setState((byte) 6);
                        return;
                    }
                    GameCanvas.player.health = GameCanvas.player.maxHealth;
                    GameCanvas.secondaryGauge = GameCanvas.secondaryGaugeMax;
                    GameCanvas.player.setState(0, true);
                    GameCanvas.player.loops = true;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Mode 0 toggles facing, 1 faces left, and any other value faces right. Only an actual change
     * scrolls the camera, and the scroll loop runs to completion inside this call.
     */
    private void setFacing(int mode) {
        if (integrityKey13 != ConstantTable.values[13]) return;
        boolean wasLeft = facingLeft;
        if (mode == 0) {
            facingLeft = !facingLeft;
        } else if (mode == 1) {
            facingLeft = true;
        } else {
            facingLeft = false;
        }
        if (wasLeft ^ facingLeft) {
            // scroll the camera step by step toward the new facing direction
            if (facingLeft) {
                // Steps the camera 16 px at a time, calling sleepFrame(100) after each step, until the
                // player is at least 144 px from the left edge of the 240-px view or the camera
                // reaches 0. With cameraX 100 and posX 200 it takes three steps and stops at 52.
                while (posX - GameCanvas.cameraX < 144 && GameCanvas.cameraX > 0) {
                    GameCanvas.cameraX -= 16;
                    if (GameCanvas.cameraX < 0) {
                        GameCanvas.cameraX = 0;
                    }
                    GameCanvas.cameraMoved = true;
                    scrollState = 2;
                    CEngine.instance.game.sleepFrame(100);
                }
            } else {
                // Facing right, the camera steps right until the player is at most 96 px from the
                // view's left edge or the view reaches the level's right edge, clamped to
                // levelWidth * 16 - 240. With levelWidth 40, cameraX 380 and the player far right,
                // one step gives 396 and the next is clamped to 400.
                while (posX - GameCanvas.cameraX > 96 && GameCanvas.cameraX + 240 < GameCanvas.levelWidth * 16) {
                    GameCanvas.cameraX += 16;
                    if (GameCanvas.cameraX + 240 > GameCanvas.levelWidth * 16) {
                        GameCanvas.cameraX = GameCanvas.levelWidth * 16 - 240;
                    }
                    GameCanvas.cameraMoved = true;
                    scrollState = 1;
                    CEngine.instance.game.sleepFrame(100);
                }
            }
            // Both scroll markers are cleared even when no step was taken.
            GameCanvas.cameraMoved = false;
            scrollState = 0;
        }
    }

    /**
     * Ignored while the player is already hurt (state 11), so the hurt row acts as an
     * invulnerability window. Otherwise the player is knocked back at 4 px per tick against its
     * facing, except by kinds 6, 18, 19 or an attacker in state 6. Then it loses amount health: 12
     * health hit for 20 drops to -8 and calls killPlayer.
     */
    private void damagePlayer(int amount) {
        if (integrityKey10 != ConstantTable.values[10]) return;
        if (GameCanvas.player.state == 11) return;
        GameCanvas.player.setState(11, true);
        if (state != 6 && kind != 6 && kind != 19 && kind != 18) {
            GameCanvas.player.setVelocity(-4, 0, 0, 0);
        }
        if ((GameCanvas.player.health -= amount) <= 0) {
            killPlayer();
        }
    }

    /**
     * Enters dying state 16 with an 8 px per tick backward slide, which updatePlayer stops after
     * the first frame.
     */
    private void killPlayer() {
        if (integrityKey8 != ConstantTable.values[8]) return;
        GameCanvas.player.setState(16, true);
        GameCanvas.player.setVelocity(-8, 0, 0, 0);
    }

    /**
     * With opposite true, reports a held key pointing against the facing, read from keysDown. With
     * false, it reads up when scrollState is 4 or down when it is 3.
     */
    private boolean isActionPressed(boolean opposite) {
        if (integrityKey13 != ConstantTable.values[13]) return false;
        if (opposite) {
            return facingLeft && (GameCanvas.keysDown & 0x2040) != 0 || !facingLeft && (GameCanvas.keysDown & 0x1010) != 0;
        } else {
            return scrollState == 4 && (GameCanvas.keysDown & 0x4004) != 0 || scrollState == 3 && (GameCanvas.keysDown & 0x8100) != 0;
        }
    }

    /**
     * Counterpart of isActionPressed that reads keysPressed. True means the key in the facing
     * direction; false means down when scrollState is 4 or up when it is 3.
     */
    private boolean isAltPressed(boolean opposite) {
        if (integrityKey8 != ConstantTable.values[8]) return false;
        if (opposite) {
            return facingLeft && (GameCanvas.keysPressed & 0x1010) != 0 || !facingLeft && (GameCanvas.keysPressed & 0x2040) != 0;
        } else {
            return scrollState == 4 && (GameCanvas.keysPressed & 0x8100) != 0 || scrollState == 3 && (GameCanvas.keysPressed & 0x4004) != 0;
        }
    }

    /**
     * speedX is a forward speed that facing left negates, so setVelocity(4, 0, 0, 0) gives velX -4
     * for a left-facing actor. Set the facing before calling, because velX is fixed here. All
     * values are narrowed to bytes.
     */
    public final void setVelocity(int speedX, int speedY, int accelX, int accelY) {
        if (integrityKey8 != ConstantTable.values[8]) return;
        accX = (byte) accelX;
        accY = (byte) accelY;
        velX = (byte) (facingLeft ? -speedX : speedX);
        velY = (byte) speedY;
    }

    private void resolveCollisions() {
        if (integrityKey11 != ConstantTable.values[11]) return;
        // Actors flagged as moving travel on their own velocity here. The player only moves here
        // and gets none of the trigger or push handling below.
        if (moving) {
            move();
        }
        if (kind == 3) {
            return;
        }

        // Only the player's x is compared, so the trigger arms as soon as the player reaches
        // boundLeft at any height.
        if (triggerId != 0 && GameCanvas.player.posX >= boundLeft) {
            // The trigger stays armed and retries every update until playScript returns true.
            if (CEngine.instance.game.playScript(triggerId - 1)) {
                triggerId = 0;
            }
        }
        // Actors that are neither platforms nor solid push the player out sideways. Platforms
        // hold the player up instead.
        if (!solid && (linkedIndex != 0 || GameCanvas.player.state < 2 || GameCanvas.player.state > 8 || GameCanvas.player.state == 4) && overlapsHitBox(GameCanvas.player) && !moving) {
            // The push applies to a non-moving, non-solid actor overlapping the player while the
            // player is outside attack states 2 to 8 (state 4 still counts as outside), or at any
            // time when linkedIndex is nonzero. The edge used follows the player's facing when it
            // walks into the actor, or its velocity when it is hurt.
            if (!platform) {
                int side = -1;
                int offset = -1;
                if (isPlayerBehind() && GameCanvas.player.state != 11) {
                    side = GameCanvas.player.facingLeft ? 2 : 0;
                    offset = GameCanvas.player.facingLeft ? -GameCanvas.player.hitBox[2] : GameCanvas.player.hitBox[2];
                } else if (GameCanvas.player.state == 11) {
                    side = GameCanvas.player.velX > 0 ? 0 : 2;
                    offset = GameCanvas.player.velX > 0 ? -GameCanvas.player.hitBox[0] : GameCanvas.player.hitBox[0];
                }
                // Kinds 6, 18 and 19 do not push while in state 2.
                if (side != -1 && (kind != 6 && kind != 19 && kind != 18 || state != 2)) {
                    // With the actor at x 100, hitBox[0] -10 and a right-facing player with
                    // hitBox[2] 8, the player goes to 82, putting its right edge on the actor's
                    // left edge at 90.
                    GameCanvas.player.posX = (short) (posX + hitBox[side] - offset);
                }
            }
            // A rising player below a platform has its vertical step undone, so the platform acts
            // as a ceiling.
            if (platform && GameCanvas.player.velY < 0 && GameCanvas.player.posY > posY) {
                GameCanvas.player.posY -= GameCanvas.player.velY;
            }
        }
        if (platform && overlapsHitBox(GameCanvas.player) && GameCanvas.player.velY > 0) {
            // Landing snaps the player to posY + hitBox[3] - height / 2; with hitBox[1] -8 and
            // hitBox[3] 8 that is posY itself. A falling player also leaves state 9 and stands.
            int height = hitBox[3] - hitBox[1];
            int top = posY + hitBox[3] - height / 2;
            if (GameCanvas.player.posY < posY) {
                GameCanvas.player.posY = (short) top;
                if (GameCanvas.player.state == 9) {
                    GameCanvas.player.setState(0, true);
                    GameCanvas.player.loops = true;
                    GameCanvas.player.setVelocity(0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * With force false, a request for the current state is ignored so a playing row is not
     * restarted. sprite must already be bound because frameId is read at once. Player attack
     * states (2 to 8, except 4) cost 5 gauge, floored at 0.
     */
    public final void setState(int newState, boolean force) {
        if (integrityKey12 != ConstantTable.values[12]) return;
        if (!force && state == newState) return;
        state = (byte) newState;
        frameIndex = 0;
        frame = sprite.frameId(state, 0);
        frameTick = 0;
        animEnded = false;
        if (kind == 3 && state >= 2 && state <= 8 && state != 4) {
            GameCanvas.secondaryGauge -= 5;
            if (GameCanvas.secondaryGauge < 0) {
                GameCanvas.secondaryGauge = 0;
            }
        }
    }

    /**
     * Acceleration is added before velocity, so a new acceleration affects this tick's step. Only
     * the player is kept inside the level: a step that leaves it horizontally is undone, and a
     * downward step past the bottom lands it on the ground line.
     */
    private void move() {
        if (integrityKey10 != ConstantTable.values[10]) return;
        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
        if (kind == 3) {
            if (posX >= GameCanvas.levelWidth * 16 || posX < 0) {
                posX -= velX;
            }
            if (posY >= GameCanvas.levelHeight * 16 || posY < 0) {
                posY -= velY;
                if (velY > 0) {
                    posY = (short) (GameCanvas.levelHeight * 16 - 8);
                }
            }
        }
    }

    /**
     * Tests the bounds rectangle, not the position, against a 240 by 320 view at the camera; edges
     * that just touch count as on screen.
     */
    public final boolean isOnScreen(int cameraX, int cameraY) {
        if (integrityKey11 != ConstantTable.values[11]) return false;
        return boundRight >= cameraX && boundLeft <= cameraX + 240 && boundBottom >= cameraY && boundTop <= cameraY + 320;
    }

    /**
     * Strict test of the other actor's position inside this actor's bounds, so a point on an edge
     * is outside. Enemies use it to wake when the player walks in.
     */
    public final boolean containsActor(Actor other) {
        if (integrityKey10 != ConstantTable.values[10]) return false;
        return other.posX > boundLeft && other.posX < boundRight && other.posY > boundTop && other.posY < boundBottom;
    }

    /**
     * Binds the sprite for kind on first use, which setState needs, then draws at the
     * camera-relative position with the facing and mirrored flags.
     */
    public final void render(Graphics g, int cameraX, int cameraY) {
        if (integrityKey11 != ConstantTable.values[11]) return;
        if (sprite == null) {
            sprite = AnimationSet.sprites[kind];
            frame = sprite.frameId(state, 0);
        }
        sprite.draw(g, posX - cameraX, posY - cameraY, facingLeft, mirrored, frame);
    }

    /**
     * Each call is one tick, and the frame changes after frameDuration ticks. Past the last frame,
     * animEnded is set and the row restarts if loops is true or otherwise holds its last frame.
     * For example, 3 frames of 2 ticks end on the sixth call. hitBox is refreshed only here, on a
     * frame change.
     */
    public final void advanceFrame() {
        if (integrityKey13 != ConstantTable.values[13]) return;
        ++frameTick;
        if (frameTick < sprite.frameDuration(state, frameIndex)) return;
        ++frameIndex;
        if (frameIndex >= sprite.frameCount(state)) {
            animEnded = true;
            if (loops) {
                frameIndex = 0;
            } else {
                --frameIndex;
            }
        }
        // This runs after the end check, so a one-frame fall row still sets animEnded in the air.
        if (kind == 3 && state == 9 && posY < GameCanvas.levelHeight * 16 - 8) {
            frameIndex = 0;
        }
        frame = sprite.frameId(state, frameIndex);
        frameTick = 0;
        loadHitBox();
    }

    /**
     * sprite.boxes stores 8 bytes per frame id, the hit box first and the attack box after it;
     * frame 3 reads bytes 24 to 27.
     */
    public final void loadHitBox() {
        if (integrityKey8 != ConstantTable.values[8]) return;
        System.arraycopy(sprite.boxes, frame * 8, hitBox, 0, 4);
    }

    /**
     * Reads the second half of the frame's 8 bytes, so frame 3 gives bytes 28 to 31. The array is
     * refilled on each call, which overlapsCollisionBox relies on because it mirrors the array in
     * place.
     */
    public final void loadCollisionBox() {
        if (integrityKey9 != ConstantTable.values[9]) return;
        if (sprite == null) {
            sprite = AnimationSet.sprites[kind];
        }
        System.arraycopy(sprite.boxes, frame * 8 + 4, collisionBox, 0, 4);
    }

    /**
     * Shifts the other actor's box into this actor's coordinates by dx and dy, mirroring the
     * other's horizontal edges when it faces left; this actor's own box is used unmirrored.
     * Touching edges count. With the other 10 px to the right and both boxes -8 to 8, the first
     * test is 8 < 2, which fails, so the boxes overlap horizontally.
     */
    public final boolean overlapsHitBox(Actor other) {
        if (integrityKey12 != ConstantTable.values[12]) return false;
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        if (other.facingLeft) {
            if (hitBox[2] < -other.hitBox[2] + dx) return false;
            if (hitBox[0] > -other.hitBox[0] + dx) return false;
        } else {
            if (hitBox[2] < other.hitBox[0] + dx) return false;
            if (hitBox[0] > other.hitBox[2] + dx) return false;
        }
        if (hitBox[3] < other.hitBox[1] + dy) return false;
        if (hitBox[1] > other.hitBox[3] + dy) return false;
        return true;
    }

    /**
     * Tests the player's attack box against this actor's body while the player is in an attack
     * state. Health drops by the player's damage on every overlapping update, and the result is
     * true only once it goes below 0: health 3 with damage 2 gives 1, then -1 and true. Hits are
     * ignored while the actor is in attackState, and callers pass their death state.
     */
    public final boolean tookLethalHit(int attackState) {
        if (integrityKey9 != ConstantTable.values[9]) return false;
        byte playerDamage = GameCanvas.player.damage;
        if (state != attackState && GameCanvas.player.state >= 2 && GameCanvas.player.state <= 8 && GameCanvas.player.state != 4 && overlapsCollisionBox(GameCanvas.player)) {
            if ((health -= playerDamage) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the other actor's attack box against this actor's body in the other's coordinates; an
     * all-zero box means that frame has no attack. For a left-facing other, the box is mirrored in
     * place, so [4, -10, 20, 0] becomes [-20, -10, -4, 0], and loadCollisionBox restores it on the
     * next call.
     */
    public final boolean overlapsCollisionBox(Actor other) {
        if (integrityKey11 != ConstantTable.values[11]) return false;
        int dx = posX - other.posX;
        int dy = posY - other.posY;
        other.loadCollisionBox();
        if (other.collisionBox[2] == 0 && other.collisionBox[0] == 0 && other.collisionBox[3] == 0 && other.collisionBox[1] == 0) {
            return false;
        }
        if (other.facingLeft) {
            byte swap = (byte) (-other.collisionBox[2]);
            other.collisionBox[2] = (byte) (-other.collisionBox[0]);
            other.collisionBox[0] = swap;
        }
        if (other.collisionBox[2] < hitBox[0] + dx) return false;
        if (other.collisionBox[0] > hitBox[2] + dx) return false;
        if (other.collisionBox[3] < hitBox[1] + dy) return false;
        if (other.collisionBox[1] > hitBox[3] + dy) return false;
        return true;
    }

    /**
     * True when the player faces this actor: left of it facing right, or right of it facing left.
     */
    public final boolean isPlayerBehind() {
        if (integrityKey10 != ConstantTable.values[10]) return false;
        return GameCanvas.player.posX < posX && !GameCanvas.player.facingLeft || GameCanvas.player.posX > posX && GameCanvas.player.facingLeft;
    }
}
