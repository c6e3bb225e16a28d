/*
 * Simulates and draws one player-controlled actor that falls onto platform tiles in
 * GameScreen.tiles, rides them, collects items carried by nearby tiles and spends the collected
 * energy on timed skill modes. Each call to update runs one frame: it picks the vertical speed
 * from actionState, moves and lands the actor, chooses the next state from the resulting velocity,
 * collects items and advances every timer and animation counter. draw should follow update,
 * because it reads actionState and frameIndex and first calls chooseAnimation to set the static
 * frameId. tryLaunch puts GameScreen.player into launch state 4, whose frames switch jumpType, and
 * an expired skillTimer leads through return state 5 back to normal. The tile layout, the tile
 * images, frameId, yBase, pendingPlatform and barY are static and shared by every instance.
 */
package app.config;

import lib.core.graphics.BinArchive;
import app.graphics.ImageUtil;
import app.rank.BadgeRenderer;
import app.gfx.table.GroupCache;
import app.screen.GameScreen;
import app.screen.MainCanvas;
import app.view.GameCanvas;

public final class PlayerActor
{
    /**
     * Frame layouts shared by all instances and created by the first constructor. drawTiles loads
     * one group per frame and draws each of its entries from tileSheet.
     */
    private static GroupCache tileLayer;

    /**
     * Horizontal centre of the actor, since every box uses posX - width / 2 as its left edge.
     */
    public int posX;
    /**
     * Bottom (foot) line of the actor: the body box spans posY - height to posY.
     */
    public int posY;
    /**
     * Per-frame movement, rebuilt in update from dashX plus conveyor pushes and then clamped to
     * the screen. getMoveState reads it to choose the animation.
     */
    private int velX;
    /**
     * Per-frame vertical movement taken from dashY and cut short by landing or by the top limit.
     * getDirection reads it to choose the next state.
     */
    private int velY;
    public int width;
    public int height;
    /**
     * Height of the foot box used for landing, which spans posY - footOffset to posY and is
     * shifted down by each probe step.
     */
    private int footOffset;
    /**
     * Current action state, 0 to 7. setState changes it and resets stateTime and frameIndex.
     */
    public int actionState;
    /**
     * While set, draw shows the damage overlay and flashes the palette. It is cleared after 10
     * counts of hurtTimer.
     */
    private boolean hurt;
    /**
     * While set, draw shows the heal overlay. It is cleared after 11 counts of hurtTimer.
     */
    private boolean healing;
    /**
     * Horizontal input speed set by setDash and zeroed by setPosition.
     */
    private int dashX;
    /**
     * Vertical base speed, rewritten by every non-busy update according to actionState.
     */
    private int dashY;
    private GameScreen game;
    /**
     * Animation step within the current state, reset to 0 by setState. draw adds it to frameId.
     */
    private int frameIndex;
    /**
     * Tile images drawn by drawTiles. The first constructor that finds it null loads it.
     */
    public static BinArchive tileSheet = null;
    /**
     * Set on leaving state 5. While true, landing ignores the spacing test against platformLevel.
     */
    public boolean active;
    /**
     * Movement mode derived from GameScreen.activeSkill by mapState, with 0 as normal. In mode 1,
     * damage and item pickups are skipped.
     */
    public int   jumpType;
    /**
     * Counts updates spent in state 2 and is added to the fall speed, so falling gets faster: 8,
     * 9, 10 and so on pixels per update.
     */
    private int   stateTime;
    /**
     * Kept in 0 to 12 by changeHealth.
     */
    public int health;
    /**
     * Receives the same clipped amounts as energy but is never spent, so it totals everything
     * collected.
     */
    public int coins;
    /**
     * Capped at GameConfig.getCost() by gainEnergy and spent by tryLaunch or by an automatic
     * renewal when a skill period ends.
     */
    public int energy;
    /**
     * Raised by every pickup, even one that adds nothing, and cleared once hitTimer passes 2, so
     * it lasts 3 updates.
     */
    public boolean recentlyHit;
    private int hitTimer;
    /**
     * Set by a successful launch. It starts the HUD animation and blocks another launch until
     * animFrame wraps at 21.
     */
    public boolean finished;
    /**
     * Set when a launch is refused and autoLaunch is off. It starts the same HUD animation with
     * the unlaunched look.
     */
    private boolean wasRepeated;
    /**
     * HUD animation step, 0 to 20, advanced only while finished or wasRepeated is set.
     */
    public int animFrame;
    /**
     * Vertical position of the HUD icons. -1 means initBarY has not computed it yet.
     */
    private static int barY = -1;
    /**
     * Palette passed to drawTiles for the main sprite: -1 normally, and 0 on odd hurtTimer counts
     * while hurt, so the sprite alternates every frame.
     */
    private byte drawFlag;
    /**
     * Palette for the three offset copies drawn in launch state 4.
     */
    private static byte drawMode;
    /**
     * Base tile group chosen by chooseAnimation and read by draw right after. Being static, it is
     * overwritten by any instance that draws.
     */
    private static int frameId;
    /**
     * Vertical draw offset taken from the labelOffset of the last tile landed on.
     */
    static int yBase;
    /**
     * Countdown for state 6. It is set to 11 on entry, and state 5 begins when it drops below 0,
     * which is the 12th update.
     */
    private int transitionTimer;
    /**
     * Set to 6 when landing on a tile of type 1 in mode 0, and to -1 by hitting the top limit. It
     * counts down in state 3, and landing checks run only while it is 0 or less.
     */
    private int stunTimer;

    /**
     * Tile whose showBubble runs after this update's position change, or -1 for none. It is
     * cleared before each landing check and after use.
     */
    private static int pendingPlatform;

    /**
     * Tile stood on during this update, or -1. It is reset before every landing check.
     */
    private int platformIndex;

    /**
     * Spacing of the last tile landed on. Unless active is set, only tiles whose spacing is at
     * least this value can be landed on.
     */
    private int platformLevel;
    /**
     * Frame counter shared by the hurt and heal overlays. changeHealth restarts it.
     */
    private int hurtTimer;

    /**
     * Loads the shared tile data if it is still missing, then places a 20 by 25 actor with a
     * 10-pixel foot box at (x, y) with full health 12.
     */
    public PlayerActor(final int x, final int y, final GameScreen app)
    {
        if(tileLayer == null)
            tileLayer = new GroupCache("rd", 105);
        if(tileSheet == null)
        {
            try
            {
                tileSheet = new BinArchive("rp", 113, 113);
            }
            catch(Exception e) { }
        }
        health = 12;
        stateTime = 0;
        width = 20;
        height = 25;
        footOffset = 10;
        setPosition(x, y);
        actionState = 0;
        game = app;

        coins = 0;
        energy = 0;
        // An actor built while a skill is active starts in that skill's movement mode.
        jumpType = mapState(GameScreen.activeSkill);

        wasRepeated = false;
        finished = false;
    }

    /**
     * False only in mode 1, which is the mode that blocks item pickups.
     */
    private boolean isNotJumping()
    {
        return jumpType != 1;
    }

    /**
     * Energy is capped at GameConfig.getCost(). The same clipped amount is added to coins, so pickups
     * that overflow the cap add nothing to either. For example, with a cost of 10, energy 8 and a
     * bonus of 5, both coins and energy gain 2.
     */
    private void gainEnergy(int n) {
        // The flag is raised even when the cap leaves nothing to add.
        recentlyHit = true;
        if(energy + n > GameConfig.getCost())
            n = GameConfig.getCost() - energy;
        // If energy already exceeds the cap, the difference is negative. Clamping it to 0 keeps
        // both coins and energy from falling.
        if(n < 0)
            n = 0;
        coins += n;
        energy += n;
    }

    /**
     * A launch needs a non-zero hintState, no hint showing, GameScreen not busy, a selected skill,
     * no HUD animation running, normal mode 0 and energy of at least the cost.
     */
    public final boolean canLaunch()
    {
        return game.hintState != 0 && !game.showHint && !GameScreen.isBusy() && GameConfig.selectedSkill != -1 && !finished && !wasRepeated && jumpType == 0 && energy >= GameConfig.getCost();
    }

    /**
     * On success, spends the cost, sets skillTimer to ten times the duration listed for the
     * current skill and level, records activeSkill and puts GameScreen.player into launch state 4.
     * When only the energy check fails and autoLaunch is off, it sets wasRepeated so that the HUD
     * plays its refusal animation instead. For example, a listed duration of 5 gives 50 updates.
     */
    public final void tryLaunch()
    {
        if(canLaunch())
        {
            finished = true;
            energy -= GameConfig.getCost();
            // getCurrentSkillLevel() must be at least 1, or the row index becomes -1.
            GameConfig.skillTimer = GameConfig.skillDurations[GameScreen.getCurrentSkill()][GameScreen.getCurrentSkillLevel() - 1] * 10;
            // jumpType does not change here. update switches it at frame 5 of state 4.
            GameScreen.activeSkill = GameScreen.getCurrentSkill();
            GameScreen.player.setState(4);
        }
        else
        if(game.hintState != 0 && !game.showHint && !GameScreen.isBusy() && GameConfig.selectedSkill != -1 && !finished && !wasRepeated && jumpType == 0 && !GameScreen.autoLaunch)
            wasRepeated = true;
    }

    /**
     * Computed once for all instances, 53 pixels below the top limit used in update (34 plus the
     * height of sprite 44).
     */
    private void initBarY()
    {
        if(barY < 0)
            barY = 34 + MainCanvas.playerSprite.getImage(44).getHeight() + 5 + 48;
    }

    /**
     * Image 81 of fpSprite is a strip of ten equal rows. It is loaded with palette -1 when
     * launched and 100 otherwise, and getImage leaves it in fpSprite.image for the draws that
     * follow. Row 5 is centred on x, the current skill's row sits one icon to its left and, while
     * blinking, row 9 sits two icons to its left. Example: a strip 200 high gives rows 20 high,
     * and row 5 starts at source y 100.
     */
    private void drawBadge(final int x, final boolean launched, final boolean blink)
    {
        initBarY();
        MainCanvas.fpSprite.getImage(81, launched ? (byte)-1 : (byte)100);
        final int iconWidth = MainCanvas.fpSprite.image.getWidth();
        final int rowHeight = MainCanvas.fpSprite.image.getHeight() / 10;
        MainCanvas.drawClippedImage(MainCanvas.fpSprite.image, x - iconWidth / 2, barY, 0, rowHeight * 5, iconWidth, rowHeight);
        MainCanvas.drawClippedImage(MainCanvas.fpSprite.image, x - iconWidth / 2 - iconWidth, barY, 0, rowHeight * GameScreen.getCurrentSkill(), iconWidth, rowHeight);
        if(blink)
            MainCanvas.drawClippedImage(MainCanvas.fpSprite.image, x - iconWidth / 2 - (iconWidth << 1), barY, 0, rowHeight * 9, iconWidth, rowHeight);
    }

    /**
     * Mirror of drawBadge that starts at x instead of centring on it. Row 6 is drawn first, then
     * row 7 when launched or row 8 otherwise, and row 9 is drawn flipped further right while
     * blinking.
     */
    private void drawHudRight(final int x, final boolean launched, final boolean blink)
    {
        initBarY();
        MainCanvas.fpSprite.getImage(81, launched ? (byte)-1 : (byte)100);
        final int iconWidth = MainCanvas.fpSprite.image.getWidth();
        final int rowHeight = MainCanvas.fpSprite.image.getHeight() / 10;
        MainCanvas.drawClippedImage(MainCanvas.fpSprite.image, x, barY, 0, rowHeight * 6, iconWidth, rowHeight);
        MainCanvas.drawClippedImage(MainCanvas.fpSprite.image, x + iconWidth, barY, 0, rowHeight * (launched ? 7 : 8), iconWidth, rowHeight);
        if(blink)
            ImageUtil.drawTileFlipped(MainCanvas.fpSprite.image, x + (iconWidth << 1), barY, 0, rowHeight * 9, iconWidth, rowHeight, 2);
    }

    /**
     * Runs the 21-step banner: steps 0 to 2 slide the two halves in from the screen edges, 3 to 17
     * hold them at 160, and 18 to 20 slide them apart again; blink lasts for the first 4 steps.
     * Example: an icon 40 wide gives space 120 and step 40. At step 0 the halves are at 40 and
     * 280, at step 2 at 120 and 200, and at step 19 at 120 and 200 again.
     */
    public final void drawHud()
    {
        if(!finished && !wasRepeated)
            return;
        final boolean blink = animFrame < 4;
        final int iconWidth = MainCanvas.fpSprite.getImage(81).getWidth();
        final int space = 160 - iconWidth;
        final int step = space / 3;
        // slide in, hold in the centre, then slide out
        if(animFrame < 3)
        {
            drawBadge(iconWidth + step * animFrame, finished, blink);
            drawHudRight(320 - iconWidth - step * animFrame, finished, blink);
        } else
        if(animFrame < 18)
        {
            drawBadge(160, finished, blink);
            drawHudRight(160, finished, blink);
        } else
        {
            drawBadge(160 - step * (animFrame - 18), finished, blink);
            drawHudRight(160 + step * (animFrame - 18), finished, blink);
        }
    }

    /**
     * Clears both dash parts, so the actor stays still sideways until setDash is called again.
     * dashY is recomputed by the next non-busy update.
     */
    public final void setPosition(final int x, final int y)
    {
        posX = x;
        posY = y;
        dashY = 0;
        dashX = 0;
    }

    /**
     * Maps the active skill to jumpType. Unknown values, including -1, give the normal type 0.
     */
    private static int mapState(final int mode)
    {
        switch(mode)
        {
        case 0:
            return 1;

        case 1:
            return 2;

        case 3:
            return 5;

        case 2:
            return 4;

        case 4:
            return 3;

        default:
            return 0;
        }
    }

    /**
     * Loads the layout group for frame and draws its entries last to first, so entry 0 ends up on
     * top. Each id holds a tile number into tileSheet in its low 12 bits and a 3-bit value in bits
     * 12 to 14, which is passed to drawTile along with 2 when flipped and 0 otherwise. Example: id
     * 0x3005 draws tile 5 with value 3. Positions are shifted by the layout's origin.
     */
    public final void drawTiles(int frame, int x, int y, byte palette, boolean flipped)
    {
        tileLayer.loadGroup(frame);
        for(int i = tileLayer.current.count - 1; i >= 0; i--)
        {
            int tile = tileLayer.current.ids[i] & 0xfff;
            tileSheet.getImage(tile, palette);
            if(flipped)
                ImageUtil.drawTile(tileSheet.image, tileLayer.current.xs[i], tileLayer.current.ys[i], x - tileLayer.getOriginX(), y - tileLayer.getOriginY(), tileLayer.getWidth(), tileLayer.getHeight(), tileLayer.current.ids[i] >> 12 & 7, 2);
            else
                ImageUtil.drawTile(tileSheet.image, tileLayer.current.xs[i], tileLayer.current.ys[i], x - tileLayer.getOriginX(), y - tileLayer.getOriginY(), tileLayer.getWidth(), tileLayer.getHeight(), tileLayer.current.ids[i] >> 12 & 7, 0);
        }

    }

    /**
     * Returns 2 for moving left, 3 for moving right and -1 for none. While the actor stands on a
     * tile of type 4 or 5, it returns -1 whenever GameCanvas.pressedKey equals 0xfffffff, whatever
     * the conveyor has done to velX.
     */
    private int getMoveState()
    {
        if(platformIndex >= 0)
        {
            switch(GameScreen.tiles[platformIndex].type)
            {
            case 4:
            case 5:
                if(GameCanvas.pressedKey == 0xfffffff)
                    return -1;
                break;
            }
        }
        if(velX < 0)
            return 2;
        return velX <= 0 ? -1 : 3;
    }

    /**
     * Returns 0 for rising, 1 for falling and -1 when velY is 0.
     */
    private int getDirection()
    {
        if(velY < 0)
            return 0;
        return velY <= 0 ? -1 : 1;
    }

    /**
     * Sets the static frameId from the mode and state. For animated states, draw adds frameIndex
     * to it. A mode and state pair with no case leaves frameId as the previous call left it.
     */
    private void chooseAnimation(final int jump, final int state)
    {
        switch(state)
        {
        default:
            break;

        case 0:
        case 4:
            switch(jump)
            {
            case 0:
                frameId = 86;
                break;

            case 1:
                frameId = 5;
                break;

            case 2:
                frameId = 11;
                break;

            case 3:
                frameId = 24;
                break;

            case 4:
                frameId = 48;
                break;

            case 5:
                frameId = 91;
                break;
            }
            break;

        case 1:
            switch(jump)
            {
            case 0:
                frameId = 83;
                break;

            case 2:
                frameId = 8;
                break;

            case 3:
                frameId = 25;
                break;

            case 4:
                frameId = 60;
                break;

            case 5:
                frameId = 98;
                break;
            }
            break;

        case 2:
        case 3:
            // stunTimer is 5 only on the first frame after a type-1 landing, which is shown with
            // the standing frame.
            if(stunTimer == 5)
            {
                chooseAnimation(jumpType, 0);
                return;
            }
            // Left and right use the same frames. draw flips them when getMoveState returns 3.
            switch(getMoveState())
            {
            case -1:
                switch(jumpType)
                {
                case 0:
                    frameId = 87;
                    break;

                case 4:
                    frameId = 63;
                    break;

                case 5:
                    frameId = 101;
                    break;

                case 3:
                    frameId = actionState != 2 ? 30 : 31;
                    break;

                case 2:
                    frameId = 12;
                    break;
                }
                break;

            case 2:
            case 3:
                switch(jumpType)
                {
                case 0:
                    frameId = 89;
                    break;

                case 4:
                    frameId = 65;
                    break;

                case 5:
                    frameId = 103;
                    break;

                case 3:
                    frameId = 28;
                    break;

                case 2:
                    frameId = 14;
                    break;
                }
                break;
            }
            break;

        // The return state reuses the standing frames. draw adds its own overlay on top.
        case 5:
            chooseAnimation(jumpType, 0);
            break;

        case 6:
            frameId = 49;
            break;

        case 7:
            frameId = 6;
            break;
        }
    }

    /**
     * Draws playerSprite image 50 plus frameIndex for steps 0 to 4, and step 5 reuses image 54.
     * The image is placed 20 pixels above the foot line, and nothing is drawn from step 6 on. draw
     * calls this twice, so the effect is behind the sprite from step 3 and in front before it.
     */
    private void drawLaunchEffect(final boolean visible, final int dstX, final int dstY)
    {
        if(frameIndex >= 6 || !visible)
            return;
        GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(50 + (frameIndex != 5 ? frameIndex : frameIndex - 1)), dstX, (dstY + yBase) - 20, 3);
    }

    /**
     * x and y are the screen position of the feet, and yBase is added to y for every layer.
     * chooseAnimation must run first so that frameId matches the current state.
     */
    public final void draw(final int x, final int y)
    {
        drawFlag = -1;
        if(hurt && hurtTimer % 2 == 1)
            drawFlag = 0;
        chooseAnimation(jumpType, actionState);
        switch(actionState)
        {
        case 0:
            drawTiles(frameId, x, y + yBase, drawFlag, false);
            break;

        case 1:
            drawTiles(frameId + frameIndex, x, y + yBase, drawFlag, getMoveState() == 3);
            break;

        case 2:
        case 3:
        case 6:
            if(stunTimer == 5)
            {
                drawTiles(frameId, x, y + yBase, drawFlag, false);
            } else
            {
                boolean flipped = false;
                if(getMoveState() == 3)
                    flipped = true;
                drawTiles(frameId + frameIndex, x, y + yBase, drawFlag, flipped);
            }
            break;

        // From step 6 the copies alternate every frame: step 6 uses palette 1 and offset 2, step 7
        // uses palette 2 and offset 4, and step 8 uses palette 1 and offset 2 again. They are
        // drawn right, left and above the sprite before the main sprite, so they sit behind it.
        case 4:
            drawMode = -1;
            switch(actionState)
            {
            case 4:
                if(frameIndex >= 6)
                {
                    if((frameIndex - 6) % 2 == 0)
                    {
                        drawMode = 1;
                        break;
                    }
                    drawMode = 2;
                }
                break;

            default:
                break;
            }
            drawLaunchEffect(frameIndex >= 3, x, y);
            if(frameIndex >= 6)
            {
                int offset = 2;
                if((frameIndex - 6) % 2 != 0)
                    offset = 4;
                drawTiles(frameId, x + offset, y + yBase, drawMode, false);
                drawTiles(frameId, x - offset, y + yBase, drawMode, false);
                drawTiles(frameId, x, y + yBase - offset, drawMode, false);
            }
            drawTiles(frameId, x, y + yBase, drawFlag, false);
            drawLaunchEffect(frameIndex < 3, x, y);
            break;

        case 5:
            drawTiles(frameId, x, y + yBase, drawFlag, false);
            // The overlay cycles images 41 to 43 as frameIndex runs 0 to 2.
            GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(41 + frameIndex), x, (y + yBase) - 20, 3);
            break;

        case 7:
            drawTiles(frameId + frameIndex, x, y + yBase, drawFlag, false);
            break;
        }
        // Healing shows groups 72 to 82 as hurtTimer runs 0 to 10. Hurt advances every second
        // count and shows 67 to 71 over counts 0 to 9. Example: hurtTimer 7 while hurt gives group
        // 70.
        if(healing || hurt)
            drawTiles((healing ? 72 : 67) + (healing ? hurtTimer : hurtTimer / 2), x, y + yBase, (byte)-1, false);
    }

    /**
     * Asking for the current state does nothing, so update can call this every frame without
     * restarting timers or animation. Entering 6 arms transitionTimer. Leaving 5 for any state
     * sets active, clears skillTimer and, when findNextFlag returns 11, starts a transition.
     */
    public final void setState(final int newState){
        if(actionState == newState)
        {
        	return;
        }
        switch(newState)
        {
        case 6:
            transitionTimer = 11;
            break;
        }
        switch(actionState)
        {
        case 5:
            active = true;
            GameConfig.skillTimer = 0;
            if(game.findNextFlag() == 11)
                game.startTransition(0, 12, false);
            break;
        }
    	actionState = newState;
        stateTime = 0;
        frameIndex = 0;
    }

    /**
     * Everything that moves the actor or changes its state is skipped while GameScreen is busy.
     * Most of it also stops while a hint is showing. The item pickup loops run every call
     * regardless.
     */
    public final void update()
    {
        if(!GameScreen.isBusyStatic())
        {
            // State 3 rises 5 pixels per update, state 6 rises 8 and state 7 falls 20. The others
            // fall 8 plus stateTime, so after 4 updates in state 2 the fall is 12 pixels.
            switch(actionState)
            {
            case 3:
                dashY = -5;
                break;
            case 6:
                dashY = -8;
                break;
            case 7:
                dashY = 20;
                break;
            default:
                dashY = 8 + stateTime;
                break;
            }
        }
        if(!GameScreen.isBusyStatic() && !game.showHint)
        {
            velX = dashX;
            velY = dashY;
            // When the actor reaches a higher row, roundScore follows and distance is raised to
            // one below it until bannerShown is set. Example: row 7 with roundScore 5 gives
            // roundScore 7 and raises distance to 6 if it was lower.
            final int row = game.computeProgressRow();
            
            if(GameScreen.roundScore < row)
            {
                GameScreen.scoreFlipping = true;
                GameScreen.roundScore = row;
                if(!GameScreen.bannerShown && GameScreen.distance < GameScreen.roundScore - 1)
                    GameScreen.distance = GameScreen.roundScore - 1;
            }
            // State 7 skips landing and platform effects, so the actor passes through tiles.
            if(actionState != 7)
            {
                pendingPlatform = -1;
                platformIndex = -1;
                // step down pixel by pixel and stop on the first platform below the feet
                if(actionState != 3 && velY >= 0 && stunTimer <= 0)
stepDown:
                    for(int dy = 0; dy <= velY; dy++)
                    {
                        // Checks the five slots centred on findTileIndex(), wrapping into the
                        // tiles array. With 8 tiles and index 0, the slots -2 to 2 become tiles 6,
                        // 7, 0, 1 and 2.
                        for(int slot = GameScreen.findTileIndex() - 2; slot <= GameScreen.findTileIndex() + 2; slot++)
                        {
                            int tileIdx;
                            if(slot < 0)
                                tileIdx = slot + GameScreen.tiles.length;
                            else
                                tileIdx = slot % GameScreen.tiles.length;
                            // A tile counts if its spacing allows it (or active is set), it is not
                            // a type-3 tile in mode 3, and the foot box moved down by dy overlaps
                            // the tile's top strip. The strip is 60 wide from baseX + 5 and runs
                            // from baseY minus the sprite height of the current mode down to
                            // baseY.
                            if((GameScreen.tiles[tileIdx].spacing >= platformLevel || active)
                                    && (GameScreen.tiles[tileIdx].type != 3 || GameScreen.tiles[tileIdx].getMode() != 3)
                                    && GameScreen.rectsOverlap(posX - width / 2, posY - footOffset + dy, width, footOffset, GameScreen.tiles[tileIdx].baseX + 5, GameScreen.tiles[tileIdx].baseY - GameScreen.tiles[tileIdx].getSpriteHeight(GameScreen.tiles[tileIdx].getMode()), 60, GameScreen.tiles[tileIdx].getSpriteHeight(GameScreen.tiles[tileIdx].getMode())))
                            {
                                // A type-1 tile in mode 0 reached from at or above its top arms
                                // stunTimer and enters state 3. The actor then rises 5 pixels in
                                // each of the next six updates before falling again in state 2.
                                // velY adds the height difference between the tile's mode-0 and
                                // mode-1 sprites to dy.
                                if(GameScreen.tiles[tileIdx].type == 1 && GameScreen.tiles[tileIdx].getMode() == 0 && posY <= GameScreen.tiles[tileIdx].baseY - GameScreen.tiles[tileIdx].getSpriteHeight(GameScreen.tiles[tileIdx].getMode()))
                                {
                                    stunTimer = 6;
                                    velY = GameScreen.tiles[tileIdx].getSpriteHeight(GameScreen.tiles[tileIdx].getMode()) - GameScreen.tiles[tileIdx].getSpriteHeight(1) + dy;
                                    setState(3);
                                    platformIndex = tileIdx;
                                    pendingPlatform = tileIdx;
                                    break stepDown;
                                }
                                // An ordinary landing needs the feet to start strictly above the
                                // tile top.
                                if(posY < GameScreen.tiles[tileIdx].baseY - GameScreen.tiles[tileIdx].getSpriteHeight(GameScreen.tiles[tileIdx].getMode()))
                                {
                                    // dy - 1 is the last probe offset before the overlap, so the
                                    // feet stop against the top. Example: a first overlap at dy 6
                                    // gives velY 5.
                                    velY = dy - 1;
                                    platformLevel = GameScreen.tiles[tileIdx].spacing;
                                    platformIndex = tileIdx;
                                    yBase = GameScreen.tiles[tileIdx].labelOffset;
                                    // showBubble is only queued when the actor actually moves down
                                    // onto the tile this frame.
                                    if(velY > 0)
                                        pendingPlatform = tileIdx;
                                    break stepDown;
                                }
                            }
                        }
                    }
            }
            // The tile under the feet acts, and conveyor kinds 4 and 5 push the actor 4
            // pixels left or right each frame.
            if((actionState != 7) && (platformIndex >= 0))
            {
                // act() runs once per update, and only for the supporting tile.
                GameScreen.tiles[platformIndex].act();
                switch(GameScreen.tiles[platformIndex].type)
                {
                case 4:
                    velX -= 4;
                    break;

                case 5:
                    velX += 4;
                    break;
                }
            }
            // Keeps the body inside 0 to 320. Example: posX 15, width 20 and velX -8 would put the
            // left edge at -3, so velX becomes -5 and the edge stops at 0.
            if(posX - width / 2 + velX <= 0)
                velX = -posX + width / 2;
            if(posX + width / 2 + velX >= 320)
                velX = 320 - width / 2 - posX;
            // Touching the top limit (HUD bar height plus GameScreen.scrollOffset) pushes the actor
            // one pixel below it, costs 5 health, plays a sound, and sets stunTimer to -1. With
            // stunTimer at -1, a falling actor enters state 2 instead of 3.
            if(posY - height + velY <= 34 + MainCanvas.playerSprite.getImage(44).getHeight() + GameScreen.scrollOffset)
            {
                stunTimer = -1;
                // Example: with the limit at L, a top edge at L + 2 and velY -5, velY becomes -1
                // and the top edge settles at L + 1.
                velY = 34 + MainCanvas.playerSprite.getImage(44).getHeight() + GameScreen.scrollOffset - (posY - height) + 1;
                changeHealth(-5);
                MainCanvas.playSfx(0, false);
            }
            posX += velX;
            posY += velY;
            // showBubble is called after the position update, so the bubble uses the new posX.
            if(pendingPlatform >= 0)
            {
                GameScreen.tiles[pendingPlatform].showBubble(posX);
                pendingPlatform = -1;
            }
        }
        if(!game.showHint && actionState != 7 && !GameScreen.isBusyStatic())
        {
            // No vertical movement gives state 1 when moving sideways and 0 otherwise. Rising
            // gives 3 unless the actor is in state 6, and falling gives 3 while stunTimer is 0 or
            // more and 2 otherwise.
            if(getDirection() == -1)
            {
                if(getMoveState() != -1)
                    setState(1);
                else
                    setState(0);
            } else
            {
                switch(getDirection())
                {
                case 0:
                    if(actionState != 6)
                        setState(3);
                    break;

                case 1:
                    if(stunTimer >= 0)
                        setState(3);
                    else
                        setState(2);
                    break;
                }
            }
        }

        // A tile can carry up to 6 items in a row on top of its mode-0 sprite, where digit 0 means
        // an empty slot. The row starts at baseX + 35 minus three kind-2 badge widths and places
        // the items one such width apart. Example: baseX 100 and a width of 10 start the row at
        // 105 and put item 3 at 135. Pickup tests the full body box, and markTop keeps each item
        // from being counted twice.
        for(int slot = GameScreen.findTileIndex() - 2; slot <= GameScreen.findTileIndex() + 2; slot++)
        {
            int tileIdx;
            if(slot < 0)
                tileIdx = slot + GameScreen.tiles.length;
            else
                tileIdx = slot % GameScreen.tiles.length;
            if(GameScreen.tiles[tileIdx].topBits != 0)
            {
                for(int item = 0; item < 6; item++)
                {
                    if(GameScreen.tiles[tileIdx].getTopDigit(item) == 0)
                        continue;
                    int itemWidth = BadgeRenderer.getBadgeWidth(GameScreen.tiles[tileIdx].getTopDigit(item));
                    int spacing = BadgeRenderer.getBadgeWidth(2);
                    int itemHeight = BadgeRenderer.getBadgeHeight(GameScreen.tiles[tileIdx].getTopDigit(item));
                    int rowX = GameScreen.tiles[tileIdx].baseX + 35 - spacing * 3;
                    if(!GameScreen.rectsOverlap(posX - width / 2, posY - height, width, height, rowX + spacing * item, GameScreen.tiles[tileIdx].baseY - GameScreen.tiles[tileIdx].getSpriteHeight(0) - itemHeight, itemWidth, itemHeight))
                        continue;
                    if(GameScreen.tiles[tileIdx].topFlags[item] == 0 && isNotJumping())
                    {
                        gainEnergy(BadgeRenderer.getBonus(GameScreen.tiles[tileIdx].getTopDigit(item)));
                        GameScreen.tiles[tileIdx].markTop(item);
                    }
                }

            }
        }

        // Same collection for the two columns of up to 5 items. The left column sits one
        // spacing left of the tile, and the right column 70 pixels to its right, stacked
        // downward by item height.
        for(int slot = GameScreen.findTileIndex() - 2; slot <= GameScreen.findTileIndex() + 2; slot++)
        {
            // Wrapping works as in the landing scan.
            int tileIdx;
            if(slot < 0)
                tileIdx = slot + GameScreen.tiles.length;
            else
                tileIdx = slot % GameScreen.tiles.length;
            if(GameScreen.tiles[tileIdx].leftBits != 0)
            {
                for(int item = 0; item < 5; item++)
                {
                    if(GameScreen.tiles[tileIdx].getSlotDigit(item, true) == 0)
                        continue;
                    int itemWidth = BadgeRenderer.getBadgeWidth(GameScreen.tiles[tileIdx].getSlotDigit(item, true));
                    int spacing = BadgeRenderer.getBadgeWidth(2);
                    int itemHeight = BadgeRenderer.getBadgeHeight(GameScreen.tiles[tileIdx].getSlotDigit(item, true));
                    // The left column sits one kind-2 badge width left of the tile. Example: baseY
                    // 200 and items 12 high put item 0 at 188 and item 2 at 212.
                    int columnX = GameScreen.tiles[tileIdx].baseX - spacing;
                    if(!GameScreen.rectsOverlap(posX - width / 2, posY - height, width, height, columnX, GameScreen.tiles[tileIdx].baseY - itemHeight + itemHeight * item, itemWidth, itemHeight))
                        continue;
                    if(GameScreen.tiles[tileIdx].leftFlags[item] == 0 && isNotJumping())
                    {
                        gainEnergy(BadgeRenderer.getBonus(GameScreen.tiles[tileIdx].getSlotDigit(item, true)));
                        GameScreen.tiles[tileIdx].markSide(item, true);
                    }
                }

            }
            // The right column is checked whether or not the left column had items.
            if(GameScreen.tiles[tileIdx].rightBits == 0)
                continue;
            for(int item = 0; item < 5; item++)
            {
                if(GameScreen.tiles[tileIdx].getSlotDigit(item, false) == 0)
                    continue;
                int itemWidth = BadgeRenderer.getBadgeWidth(GameScreen.tiles[tileIdx].getSlotDigit(item, false));
                int itemHeight = BadgeRenderer.getBadgeHeight(GameScreen.tiles[tileIdx].getSlotDigit(item, false));
                // The right column sits at a fixed 70 pixels from baseX and does not depend on
                // badge width.
                int columnX = GameScreen.tiles[tileIdx].baseX + 70;
                if(!GameScreen.rectsOverlap(posX - width / 2, posY - height, width, height, columnX, GameScreen.tiles[tileIdx].baseY - itemHeight + itemHeight * item, itemWidth, itemHeight))
                    continue;
                if(GameScreen.tiles[tileIdx].rightFlags[item] == 0 && isNotJumping())
                {
                    gainEnergy(BadgeRenderer.getBonus(GameScreen.tiles[tileIdx].getSlotDigit(item, false)));
                    GameScreen.tiles[tileIdx].markSide(item, false);
                }
            }

        }

        // These counters freeze while a hint is showing, which also holds the overlays in place.
        if(!game.showHint && (healing || hurt))
        {
            hurtTimer++;
            if(healing && hurtTimer >= 11)
            {
                hurtTimer = 0;
                healing = false;
            }
            if(hurt && hurtTimer >= 10)
            {
                hurtTimer = 0;
                hurt = false;
            }
        }
        if(!game.showHint)
        {
            switch(actionState)
            {
            // Walking cycles frameIndex through 0, 1 and 2.
            case 1:
                frameIndex++;
                frameIndex %= 3;
                break;

            case 2:
            case 3:
            case 6:
                // Once setState(5) runs, the checks for states 3 and 2 below no longer match on
                // this update.
                if(actionState == 6)
                {
                    transitionTimer--;
                    if(transitionTimer < 0)
                        setState(5);
                }
                // After setState(2) the actor is already in state 2, so stateTime counts 1 on this
                // same update.
                if(actionState == 3)
                {
                    stunTimer--;
                    if(stunTimer < 0)
                        setState(2);
                }
                if(actionState == 2)
                    stateTime++;
                frameIndex++;
                // Cycles 0 and 1, except in mode 3, where modulo 1 holds frameIndex at 0.
                frameIndex %= jumpType != 3 ? 2 : 1;
                break;

            // The launch runs 9 frames. At frame 5 the new mode takes effect, and at frame 9 the
            // actor moves to state 7 if activeSkill is 0, otherwise to state 0.
            case 4:
                frameIndex++;
                if(frameIndex == 5)
                    jumpType = mapState(GameScreen.activeSkill);
                if(frameIndex == 9)
                {
                    frameIndex = 0;
                    if(GameScreen.activeSkill == 0)
                        setState(7);
                    else
                        setState(0);
                }
                break;

            // The return animation lasts 3 frames. It then resets activeSkill to -1, which mapState
            // turns back into jumpType 0.
            case 5:
                frameIndex++;
                frameIndex %= 3;
                if(frameIndex == 0)
                {
                    setState(2);
                    GameScreen.activeSkill = -1;
                    jumpType = mapState(GameScreen.activeSkill);
                }
                break;

            case 7:
                frameIndex++;
                frameIndex %= 2;
                break;
            }
        }
        // When animFrame reaches 21, it resets to 0 and both flags clear, which ends the HUD
        // animation and allows a new launch.
        if(!game.showHint && (finished || wasRepeated))
        {
            animFrame++;
            if(animFrame >= 21)
            {
                animFrame = 0;
                wasRepeated = false;
                finished = false;
            }
        }
        // The skill countdown runs only while a mode is active, the timer is positive, the actor
        // is not in launch or return state, and the launch banner is not playing. The banner's 21
        // steps therefore pause it. Example: a skillTimer of 50 expires after 50 eligible updates.
        if(!game.showHint && actionState != 4 && jumpType != 0 && GameConfig.skillTimer > 0 && !game.showHint && actionState != 5 && !finished)
        {
            GameConfig.skillTimer--;
            if(GameConfig.skillTimer <= 0)
            {
                // pay for another period if possible, otherwise drop back to the normal mode
                if(GameScreen.autoLaunch && game.hintState != 0 && !GameScreen.isBusy() && GameConfig.selectedSkill != -1 && !finished && !wasRepeated && energy >= GameConfig.getCost())
                {
                    // A renewal pays the full cost again and reloads the listed duration for the
                    // current skill and level.
                    energy -= GameConfig.getCost();
                    GameConfig.skillTimer = GameConfig.skillDurations[GameScreen.getCurrentSkill()][GameScreen.getCurrentSkillLevel() - 1] * 10;
                }
                else
                {
                    // Return state 5 plays its animation. setState then clears skillTimer and sets
                    // active on leaving it.
                    setState(5);
                }
            }
        }
        // hitTimer counts 1, 2 and 3 and then clears the flag, so recentlyHit lasts three updates.
        if(recentlyHit)
        {
            hitTimer++;
            if(hitTimer > 2)
            {
                hitTimer = 0;
                recentlyHit = false;
            }
        }
    }

    /**
     * activeSkill 4, which mapState turns into mode 3, moves 12 pixels per update; all other
     * skills move 8.
     */
    private int getDashStep()
    {
        if(GameScreen.activeSkill == 4)
            return 12;
        return 8;
    }

    /**
     * dpad 2 moves left, 3 moves right and any other value stops the actor. The next update
     * applies the speed as velX.
     */
    public final void setDash(final byte dpad)
    {
        switch(dpad)
        {
        case 2:
            dashX = -getDashStep();
            break;

        case 3:
            dashX = getDashStep();
            break;

        default:
            dashX = 0;
            break;
        }
    }

    /**
     * Damage is ignored in mode 1, and healing is ignored at full health, so neither overlay
     * starts in those cases. The result is clamped to 0 to 12: health 10 healed by 5 becomes 12,
     * and health 3 hit for 5 becomes 0.
     */
    public final void changeHealth(final int amount)
    {
        if(amount < 0 && jumpType == 1)
            return;
        if(amount > 0)
        {
            if(health == 12)
                return;
            healing = true;
        } else
        {
            hurt = true;
            // After the first damage, update no longer raises distance to follow roundScore.
            if(!GameScreen.bannerShown)
                GameScreen.bannerShown = true;
        }
        // hurtTimer is reset below, so a new hit or heal restarts its overlay from the first
        // frame.
        health += amount;
        if(health > 12)
            health = 12;
        if(health < 0)
            health = 0;
        hurtTimer = 0;
    }

}
