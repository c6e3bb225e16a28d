package app.config;

/**
 * 技能配置与状态：技能等级、装备的技能、学习费用与持续时间。
 * 技能序号 = 组*5 + 行：0..4 为主动技能（可装备），5..9 为被动技能。
 */
public final class GameConfig {
    /** 每个技能的等级 0..5（技能 5 只有 1 级），由 GameScreen 存档 */
    public static int[] skillLevels = new int[10];

    /** 装备的主动技能 0..4，-1 表示未装备 */
    public static int selectedSkill = -1;

    /** 技能名称；名称 1..9 为自选 */
    public static String[] skillNames = {
        "冲撞术", "护体术", "守护术", "缓时术", "疾风术",
        "天眼术", "回春术", "铁骨术", "聚气术", "幸运术"
    };

    /**
     * 从等级 L 升到 L+1 所需的勇气勋章 [技能][L]；数值为自选。[0][0] 不超过学会冲撞术的奖励 30：
     * 第 1 关重进技能界面时冲撞术回到 0 级，剩下的勋章须够再学一次
     */
    public static int[][] skillThresholds = {
        {  30,  300,  800, 1500, 3000 },
        { 300,  500, 1000, 2000, 4000 },
        { 400,  800, 1500, 3000, 5000 },
        { 500, 1000, 2000, 4000, 6000 },
        { 600, 1200, 2500, 4500, 7000 },
        { 2000, 2000, 2000, 2000, 2000 },
        { 500,  800, 1500, 2500, 4000 },
        { 500,  800, 1500, 2500, 4000 },
        { 500,  800, 1500, 2500, 4000 },
        { 500,  800, 1500, 2500, 4000 }
    };

    /** 主动技能持续时间 [技能][星级-1]，单位 10 帧；数值为自选 */
    public static int[][] skillDurations = {
        { 3, 4, 5, 6, 8 },
        { 5, 6, 7, 8, 10 },
        { 5, 6, 7, 8, 10 },
        { 4, 5, 6, 7, 8 },
        { 5, 6, 7, 8, 10 }
    };

    /** 主动技能剩余帧数 */
    public static int skillTimer;

    /** 落在平台上的回复量：基础 1，回春术（技能 6）每两级加 1（自选） */
    public static int getHealthBonus() {
        // Integer division: levels 0 and 1 give 1, levels 2 and 3 give 2, level 5 gives 3.
        return 1 + skillLevels[6] / 2;
    }

    /** 尖刺伤害：基础 -5，铁骨术（技能 7）每级减 1，满级免伤（自选） */
    public static int getSpikeDamage() {
        // Negative means damage: level 0 gives -5, level 3 gives -2, and level 5 gives 0.
        return -5 + skillLevels[7];
    }

    /** 小地图：学会天眼术（技能 5）后显示（自选） */
    public static boolean hasRadar() {
        // Any level above zero turns the map on.
        return skillLevels[5] > 0;
    }

    /** 发动技能所需能量，也是能量上限：基础 30，聚气术（技能 8）每级减 2（自选） */
    public static int getCost() {
        // Level 0 gives 30, level 3 gives 24, and level 5 gives 20.
        return 30 - 2 * skillLevels[8];
    }
}
