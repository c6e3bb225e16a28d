/*
 * A scene sprite whose behaviour depends on its type (0 to 5), with a bubble animation and three
 * rows of digit slots: six above, five left and five right. Each slot keeps a 3-bit value packed
 * into topBits, leftBits or rightBits, plus a byte counter in the matching flags array; writing 0
 * clears the bits and starts the counter at 1. tick advances modes, the bubble and the running
 * counters once per loop. The draw methods paint the sprite, idle slots as badges and counting
 * slots as rising labels. act uses up the pending health change on its first call, switches mode,
 * plays a sound and, for most types, sets done.
 */
package app.config;

import app.view.GameCanvas;
import app.screen.GameScreen;
import app.screen.MainCanvas;
import app.rank.BadgeRenderer;

/**
 * 场景中的单个角色精灵，带有上、左、右三组数字槽以及气泡动画。
 */
public final class Actor {
    /** 游戏场景引用 */
    private GameScreen game;

    /** 上槽位每槽的动画计数，0 表示未触发 */
    public byte[] topFlags = new byte[6];

    /** 左槽位每槽的动画计数，0 表示未触发 */
    public byte[] leftFlags = new byte[5];

    /** 右槽位每槽的动画计数，0 表示未触发 */
    public byte[] rightFlags = new byte[5];

    /** 上插槽的 3 位值打包为 18 位整数 */
    public int topBits;

    /** 左槽位的 3 位值打包为 15 位整数 */
    public int leftBits;

    /** 右槽位的 3 位值打包为 15 位整数 */
    public int rightBits;

    /** 随类型设定的数值 */
    public int labelOffset;

    /** 构造时传入的尺寸 */
    public int spacing;

    /** 待生效的数值变化 */
    private int pendingCode;

    /** 演员类型标识符 */
    public int type;

    /** 布局锚点 X */
    public int baseX;

    /** 布局锚点 Y */
    public int baseY;

    /** 当前精灵动画状态 */
    private int mode;

    /** 气泡动画激活标志 */
    private boolean bubbleVisible;

    /** 气泡动画帧 0 .. 2 */
    private int bubbleFrame;

    /** 气泡显示位置 X */
    private int bubbleX;

    /** 动画帧序号 */
    private int phase;

    /** 帧切换计数器 */
    private int tick;

    /** 类型 1 的模式切换计数器 */
    private int countA;

    /** 等待刻度计数器 */
    private int waitTicks;

    /** 已触发标志 */
    public boolean done;

    /**
     * 用所有提供的参数构建演员
     * @param t 精灵类型
     * @param x 锚点 X
     * @param y 锚点 Y
     * @param s 尺寸
     * @param game GameScreen 实例
     */
    public Actor(int t, int x, int y, int s, GameScreen game) {
        this.game = game;
        spacing = s;
        baseX = x;
        baseY = y;
        // setType fills pendingCode, the one-time health change that act applies, as well as
        // labelOffset.
        setType(t);
        done = false;
        setMode(0);
        rightBits = 0;
        leftBits = 0;
        topBits = 0;
    }

    /** 
     * 设置精灵类型，并据此设定待生效数值与 labelOffset
     * @param t 精灵类型
     */
    public final void setType(int t) {
        type = t;
        switch (t) {
            // Type 2 starts with a negative change; act replaces it with getSpikeDamage when
            // it applies.
            case 2: pendingCode = -5; break;
            default: pendingCode = GameConfig.getHealthBonus(); break;
        }
        switch (type) {
            case 0: labelOffset = 2; break;
            case 1: labelOffset = 3; break;
            case 2: labelOffset = 1; break;
            case 3: labelOffset = 2; break;
            case 4: labelOffset = 1; break;
            case 5: labelOffset = 1; break;
        }
    }

    /** 
     * 切换模式并重置动画帧
     * @param mode 精灵的新模式
     */
    private void setMode(int mode) {
        phase = 0;
        this.mode = mode;
    }

    /** 
     * @return 当前模式
     */
    public final int getMode() { return mode; }

    /** 
     * 启动一次气泡动画
     * @param x 气泡显示位置 X
     */
    public final void showBubble(int x) {
        bubbleX = x;
        bubbleVisible = true;
        bubbleFrame = 0;
    }

    /** 每个游戏循环调用一次，推进动画 */
    public final void tick() {
        int i;
        // While game.showHint is set, modes and the bubble freeze, but the slot counters in the
        // loops below keep advancing.
        if (!game.showHint) {
            switch (type) {
                case 0:
                    break;
                case 1:
                    switch (mode) {
                        case 1:
                            // Type 1 stays in mode 1 for two calls (countA 1, then 2 > 1) and in
                            // mode 2 for three calls before returning to mode 0; act starts this
                            // sequence from mode 0.
                            countA++;
                            if ( countA > 1 ) {
                                countA =0;
                                setMode(2);
                            }
                            break;
                        case 2:
                            countA++;
                            if ( countA > 2 ) {
                                countA = 0;
                                setMode(0);
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (mode) {
                        case 3:
                            setMode(1);
                            break;
                    }
                    break;
                case 3:
                    switch (mode) {
                        case 3: // 播放一轮帧后回到模式 0
                            // Phase advances every third call, so frames 0..3 (images 30 to 33 in
                            // draw) each last three calls; twelve calls after entering mode 3, the
                            // sprite returns to mode 0.
                            tick++;
                            if ( tick-2 > 0 ) {
                                tick = 0;
                                phase ++;
                                if ( phase-3 > 0) {
                                    phase = 0;
                                    setMode (0);
                                }
                            } break;
                    } break;
                case 4: // 循环播放三帧
                case 5:
                    // Types 4 and 5 cycle phase 0, 1, 2 in every mode, moving on every third call.
                    tick++;
                    if ( tick-2 > 0) {
                        tick = 0;
                        phase++;
                        phase %= 3;
                    } break;
            }
        }

        // 气泡动画播放三帧后结束
        if ( !game.showHint && bubbleVisible ) {
            // showBubble sets frame 0; the third call after it reaches frame 3 and hides the
            // bubble, so frames 0, 1 and 2 are each visible for one call.
            bubbleFrame++;
            if ( bubbleFrame-3 >= 0) {
                bubbleFrame = 0;
                bubbleVisible = false;
            }
        }

        // A started counter climbs one per call and stops at 8, since only values 1..7 advance;
        // labels draw for 1..6 and badges only for 0, so from count 7 on that slot shows nothing.
        for ( i=0; i < topFlags.length; i++) {
            if (topFlags[i]>0 && topFlags[i] <= 7)
                topFlags[i]++;
        }

        for ( i=0; i < leftFlags.length; i++) {
            if (leftFlags[i]>0 && leftFlags[i] <= 7 )
                leftFlags[i]++;
            if (rightFlags[i]>0 && rightFlags[i] <= 7)
                rightFlags[i]++;
        }
    }

    /**
     * 绘制精灵与气泡
     * @param x 绘制位置 X
     * @param y 绘制位置 Y（底部）
     */
    public final void draw(int x, int y) {
        // 核心精灵
        switch (type) {
            case 0:
                GameCanvas.graphics.drawImage( MainCanvas.playerSprite.getImage(34), x, y, 36);
                break;
            case 1:
                switch (mode) {
                    case 0:
                        GameCanvas.graphics.drawImage( MainCanvas.playerSprite.getImage(35), x, y, 36);
                        break;
                    case 1:
                        GameCanvas.graphics.drawImage( MainCanvas.playerSprite.getImage(39), x, y, 36);
                        break;
                    case 2:
                        GameCanvas.graphics.drawImage( MainCanvas.playerSprite.getImage(36), x, y, 36);
                        break;
                } break;
            case 2:
                switch (mode) {
                    case 0:
                        GameCanvas.graphics.drawImage( MainCanvas.playerSprite.getImage(37), x, y, 36);
                        break;
                    case 1:
                        GameCanvas.graphics.drawImage( MainCanvas.playerSprite.getImage(40), x, y, 36);
                        break;
                } break;
            case 3:
                GameCanvas.graphics.drawImage( MainCanvas.playerSprite.getImage(30 + phase), x, y, 36);
                break;
            case 4:
                drawFace(x, y, true);
                break;
            case 5:
                drawFace(x, y, false);
                break;
        }

        // 气泡
        if ( bubbleVisible ) {
            // The bubble is drawn twice: one copy moves 5 px right per frame, the mirrored one 5
            // px left, and both rise 4 px per frame. Every frame subtracts the height of image
            // 110, and type 1 always subtracts its mode 1 height, so the offset ignores the
            // current frame and mode.
            GameCanvas.graphics.drawImage( PlayerActor.tileSheet.getImage(110 + bubbleFrame),
                    bubbleX + 5 + bubbleFrame*5,
                    y - getSpriteHeight(type==1?1:0) - bubbleFrame*4 - PlayerActor.tileSheet.getImage(110).getHeight(), 20 );
            GameCanvas.drawSpriteAligned(PlayerActor.tileSheet.getImage(110 + bubbleFrame),
                    bubbleX - 5 - bubbleFrame * 5,
                    y - getSpriteHeight(type==1?1:0) - bubbleFrame*4 - PlayerActor.tileSheet.getImage(110).getHeight(), 24);
        }
    }

    /**
     * 设置左/右槽位的 3 位数值
     * @param n 槽位序号
     * @param v 数值，0 表示清除该槽并启动其动画
     * @param isLeft 左侧或右侧
     */
    public final void setSlotValue(int n, int v, boolean isLeft) {
        // A nonzero v is ORed into bits 3n..3n+2 without clearing them, so writing 4 over a stored
        // 3 leaves 7, and a v above 7 reaches slot n+1; writing 0 is the only way to empty a slot.
        int mask = 0;
        if (isLeft) {
            if ( v == 0) {
                mask = 0x07 << n*3;
                leftBits &= ~mask;
                leftFlags[n] = 1;
            }
            else { leftBits |= (v << n*3); }
        }
        else {
            if ( v == 0) {
                mask = 0x07 << n*3;
                rightBits &= ~mask;
                rightFlags[n] = 1;
            }
            else {  rightBits |= (v << n*3); }
        }
    }

    /** 启动上槽位或左/右槽位的动画 */
    public final void markTop(int n) { topFlags[n] =1; }
    public final void markSide(int n, boolean isLeft) {
        if (isLeft) leftFlags[n] =1;
        else        rightFlags[n] =1;
    }

    /** 设置上槽位的 3 位数值，0 表示清除该槽并启动其动画 */
    public final void setTopDigit(int shift, int val) {
        int mask;
        if (val == 0) {
            mask =  0x07 << shift*3;
            topBits &= ~mask;
            topFlags[shift]=1;
        }
        else { topBits |= (val << shift*3);}
    }

    /** 
     * 取左/右槽位的数值
     * @param n 槽位序号
     * @param isLeft 左侧或右侧
     * @return  该槽的 3 位数值
     */
    public final int getSlotDigit(int n, boolean isLeft) {
        return isLeft ? ((leftBits >> n*3) & 0x07) : ((rightBits >> n*3) & 0x07);
    }

    /**
     * 取上槽位的数值
     * @param n 槽位序号
     * @return  该槽的 3 位数值
     */
    public final int getTopDigit(int n) {
        return ((topBits >> n*3) & 0x07);
    }

    /** 
     * 绘制左或右槽位
     * @param starty 起点 Y
     * @param isLeft 选择左或右
     */
    public final void drawSideSlots( int starty, boolean isLeft ) {
        // 没有数值时跳过
        if ( isLeft ? leftBits==0: rightBits==0 ) return;

        // 徽章尺寸
        final int h = BadgeRenderer.getBadgeHeight(2);

        // The right column starts 70 px right of baseX; the left column is one badge wide and ends
        // at baseX. Slots stack downward by one badge height.
        int startx = baseX + 70;
        if ( isLeft ) startx = baseX - BadgeRenderer.getBadgeWidth(2);

        for( int i=0; i < 5; i++ ) {
            // 只绘制未触发动画的槽位
            if ( isLeft ? (leftFlags[i] == 0) : (rightFlags[i] == 0) )
                BadgeRenderer.drawBadge(startx, starty + h * i, getSlotDigit(i, isLeft ));
        }
    }

    /**
     * 绘制上槽位
     * @param starty 基准 Y
     */
    public final void drawTopSlots( int starty ) {
        // 没有数值时跳过
        if ( topBits==0 ) return;

        // 徽章尺寸
        final int w = BadgeRenderer.getBadgeWidth(2);

        // Six badges of width w starting 3w left of baseX + 35 form a row centred on baseX + 35,
        // raised by the mode 0 sprite height.
        int startx = baseX + 35 - w*3;
        for( int i=0; i < 6; i++ ) {
            // 只绘制未触发动画的槽位
            if ( topFlags[i] == 0) BadgeRenderer.drawBadge(startx+ w*i, starty - getSpriteHeight(0), getTopDigit(i));
        }
    }

    /** 绘制左或右槽位正在动画中的数字标签 */
    public final void drawSideValues( int starty, boolean isLeft ) {
        // 没有数值时跳过
        if ( isLeft ? leftBits==0: rightBits==0 ) return;

        // 徽章尺寸
        final int h = BadgeRenderer.getBadgeHeight(2);
        final int w = BadgeRenderer.getBadgeWidth( 2 );

        // Half a badge width is added to drawSideSlots' x to centre each label on its column. The
        // early return above hides every label on a side once all its slots are 0; drawTopValues
        // has no such check.
        int startx = baseX + 70 + w/2;
        if ( isLeft ) startx = baseX - BadgeRenderer.getBadgeWidth(2) + w/2;

          // getSlotDigit reads the current bits, so a slot emptied by setSlotValue with 0 passes 0
          // to BadgeRenderer.getBonus, while one started by markSide passes its stored value.
          for ( int pos = 0; pos < (isLeft?leftFlags.length:rightFlags.length); pos++) {
            // 动画计数在 1..6 时绘制标签
            if ( isLeft ? (leftFlags[pos] > 0 && leftFlags[pos] < 7): (rightFlags[pos] > 0 && rightFlags[pos] < 7) )
                drawDigit(BadgeRenderer.getBonus(getSlotDigit(pos, isLeft)), startx, starty + h * pos - PlayerActor.yBase +5, isLeft?leftFlags[pos]:rightFlags[pos]);
        }
    }

    /**
     * 绘制上槽位正在动画中的数字标签
     * @param starty 基准 Y
     */
    public final void drawTopValues( int starty ) {
        // Uses drawTopSlots' x plus half a badge and draws even when topBits is 0.
        int w = BadgeRenderer.getBadgeWidth(2);
        int startx = baseX + 35 - w*3 + w/2;
        for( int i=0; i < topFlags.length; i++) {
            // 动画计数在 1..6 时绘制标签
            if ( topFlags[i] > 0 && topFlags[i] < 7 )
                drawDigit(BadgeRenderer.getBonus(getTopDigit(i)), startx + w*i, starty - getSpriteHeight(0) - PlayerActor.yBase+5, topFlags[i]);
        }
    }

    /**
     * 绘制数字标签：随动画计数上移，并按计数选择底图帧 12/13/14
     */
    private static void drawDigit(int val, int centerx, int topY, byte count) {
        byte step;
        int w;
        int left;

        // step is count - 1, so counters 1..4 pick frame 12, 5 and 6 frame 13, and higher ones
        // frame 14; the drawing below reads MainCanvas.fpSprite.image rather than the returned
        // value.
        switch (step = (byte)(count-1)){
            case 0: case 1: case 2: case 3:
                MainCanvas.fpSprite.getImage(12);
                break;
            case 4: case 5:
                MainCanvas.fpSprite.getImage(13);
                break;
            default:
                MainCanvas.fpSprite.getImage(14);
                break;
        }

            // The strip is split into 11 equal cells; the cell at x = 10w is drawn first, and the
            // digits of val start one cell to its right.
            w = MainCanvas.fpSprite.image.getWidth()/11;
        int h = MainCanvas.fpSprite.image.getHeight();
            // The label is countDigits(val, true) + 1 cells wide and centred on centerx: with 3
            // cells and w = 8, left is centerx - 12.
            left = centerx - (GameScreen.countDigits(val,true)+1) * w / 2;
            // The label rises 6 px per step, from topY - h at count 1 to topY - h - 30 at count 6.
            int labelY = (topY  - h - step*6);
        MainCanvas.drawClippedImage( MainCanvas.fpSprite.image, left, labelY, w*10, 0, w, h);
        GameScreen.drawNumber( MainCanvas.fpSprite.image, val, left + w, labelY, w, 0, 0);
    }

    /** 按精灵类型返回精灵高度 */
    public final int getSpriteHeight(int mode) {
         // The mode argument, not the field, picks among type 1's bodies; the bubble passes 1 for
         // type 1 and 0 for other types. Type 2 uses image 40 less 2 px in either mode, and types
         // 4 and 5 use image 28 even on phase 2.
         switch (type) {
         case 0: return MainCanvas.playerSprite.getImage(34).getHeight();
          case 1: switch (mode) {
              case 0: return MainCanvas.playerSprite.getImage(35).getHeight();
              case 1: return MainCanvas.playerSprite.getImage(39).getHeight();
              case 2: return MainCanvas.playerSprite.getImage(36).getHeight();
          } break;
          case 2: return MainCanvas.playerSprite.getImage(40).getHeight()-2;
          case 3: return MainCanvas.playerSprite.getImage(30).getHeight();
          case 4:
          case 5: return MainCanvas.playerSprite.getImage(28).getHeight();
         }

         // 仅在上面未返回时执行
        switch (type) {
         case 0: return MainCanvas.playerSprite.getImage(-24).getHeight();
         case 1: switch(mode) {
              case 0: return MainCanvas.playerSprite.getImage(-27).getHeight()*2 + MainCanvas.playerSprite.getImage(-29).getHeight();
              case 1: return MainCanvas.playerSprite.getImage(-27).getHeight()*2 + MainCanvas.playerSprite.getImage(-29).getHeight()/2;
              case 2: return MainCanvas.playerSprite.getImage(-27).getHeight()*2 + MainCanvas.playerSprite.getImage(-30).getHeight();
              default: return 0;
          }
         case 2: return MainCanvas.playerSprite.getImage(-31).getHeight();
         case 3: return MainCanvas.playerSprite.getImage(-10).getHeight();
         case 4:
         case 5: return MainCanvas.playerSprite.getImage(-1).getHeight();
        }

        return 0;
    }

    /** 
     * 绘制类型 4/5 的精灵
     * @param x 绘制位置 X
     * @param y 绘制位置 Y
     * @param isLeft 为 true 时直接绘制，否则用 GameCanvas.drawSpriteAligned 绘制
     */
    private void drawFace(int x, int y, boolean isLeft) {
        if (isLeft) {
            // true (type 4) draws through GameCanvas.graphics and false (type 5) through
            // drawSpriteAligned; phase 2 shows image 38, while phases 0 and 1 show images 28 and
            // 29.
            GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(phase == 2? 38 : 28 + phase), x, y, 36 );
            return;
        }
        GameCanvas.drawSpriteAligned(MainCanvas.playerSprite.getImage(phase == 2? 38 : 28 + phase), x, y, 36);
    }

    /**
     * 处理触发：应用待生效的数值、切换模式并播放音效
     */
    public final void act() {
        // Type 1 never sets done, so it can be triggered again whenever it is back in mode 0,
        // though its health change is spent on the first call.
        if (done) return;

        // 是否已播放数值音效
        boolean chgAni = false;

        // Every branch sets pendingCode to 0, so the change is applied or dropped on the first
        // call and never again unless setType refills it.
        if (pendingCode!=0) {
            // A pending player.active (set on leaving state 5) uses up the change unapplied. Only
            // types other than 2 clear the flag here; type 2 clears it below in its mode switch.
            if (GameScreen.player.active) {
                if (!(type==2)) GameScreen.player.active=false;
                pendingCode=0;
            }
            else {
                boolean apply = true;
                switch (type) {
                    case 2:
                        // The penalty is not applied in activeSkill 1, or when getSpikeDamage
                        // returns 0.
                        if ( GameScreen.activeSkill==1 || GameConfig.getSpikeDamage()== 0) apply = false;
                        else pendingCode = GameConfig.getSpikeDamage();
                }

                if (apply) {
                    GameScreen.player.changeHealth(pendingCode);

                    if (game.findNextFlag() == 2 && pendingCode> 0) game.startTransition(0, 3, false);

                    // chgAni is set only when a positive change leaves health below 12, checked
                    // after changeHealth; for example 9 plus 2 gives 11, so sound 2 plays and
                    // replaces the type's own sound below.
                    if (pendingCode > 0 && GameScreen.player.health < 12) {
                        MainCanvas.playSfx(2, false);
                        chgAni = true;
                    }
                }

                pendingCode=0;
            }
        }

        // 按类型切换模式并播放音效
        switch (type) {
            case 0:  done = true; if (!chgAni) MainCanvas.playSfx(5, false); break;
            case 1:
                switch (mode) {
                    case 0: setMode(1); if (!chgAni) MainCanvas.playSfx(4, false); break;
                } break;
            case 2:
                done = true;

                switch (mode) {
                    case 0:
                        // For type 2, player.active was left set above and is consumed here. With
                        // it, or with player.jumpType 2, the sprite moves to mode 1 with sound 1;
                        // otherwise it stays in mode 0 with sound 0.
                        if (GameScreen.player.active) {
                            GameScreen.player.active = false;
                            setMode(1);
                            if (!chgAni) MainCanvas.playSfx(1, false);
                        }
                        else if (GameScreen.player.jumpType==2) {
                            setMode(1);
                            if (!chgAni) MainCanvas.playSfx(1, false);
                        }
                        else {
                            if (!chgAni) MainCanvas.playSfx(0, false);
                        }
                        break;
                }

                break;
            case 3:
                // Type 3 needs four calls: on the first three, waitTicks only counts; the fourth
                // sets done and, from mode 0, starts the mode 3 frame run.
                waitTicks++;
                if (!(waitTicks-3>0)) break;

                done = true;

                if (mode == 0) { setMode(3); if (!chgAni) MainCanvas.playSfx(6, false); }
                break;
            case 4:
            case 5:
                done = true;
                if (!chgAni) MainCanvas.playSfx(3, false);
                break;
        }
    }
}
