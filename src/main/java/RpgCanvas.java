/*
 * runs a complete tile-map role-playing game on a fixed 240x320 screen: a startup splash, a title
 * menu, map exploration driven by per-map event scripts, turn-based battles, item, equipment,
 * skill and shop menus, and saves kept in record stores. The constructor starts one game thread.
 * Its loop takes the last key left by keyPressed or keyRepeated, dispatches it by screenState to a
 * handler, and paces every animation through frameDelay, which repaints synchronously. paint
 * switches on the same screenState. Nearly all game state is static and shared by the handlers,
 * the painters and the event interpreter, with playerStats holding both roles and the current
 * enemy.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class RpgCanvas extends Canvas implements Runnable {
    /**
     * wrapped at 235 pixels with textFont into storyLines, which the payment screen (screenState
     * 111) scrolls; the constructor and each completed payment rebuild the wrap.
     */
    public String introText = "迈克尔再次入狱是公司圈套？一直与迈克尔斗智斗勇的马洪也一起锒铛入狱。没有事先一系列的精心准备，更没有文身密码图，迈克尔如何能逃出生天呢？本游戏收取3元互动地带游戏资讯费，需发送3条短信，每条1元，不含通信费，付费后终身免费。\n";
    public String warDescription = "欧洲中世纪的战争风格，让广大战争类游戏爱好者爱不释手。特别是其中各种场景以及兵种，仿佛让人重回金戈铁马，烽烟四起的中世纪。游戏中的各种兵种：十字军，教皇近卫军，快速的骑兵等等，都构成了一副完美的中世纪“战争画面”，让人留连忘返。";
    public String gameDescription = "在游戏中，你可以扮演罗马、高卢、日尔曼等强悍英勇的种族的首领，不断发展自己的领地，强化自己的军事力量，并努力扩展自己的领地，最终和你的盟友一道走向胜利。";
    public String smsNumber;
    /**
     * persisted as one byte in the starttimeml store; while it is 0 the title's first entry opens
     * the payment screen instead of a new game, and it is incremented once the last payment
     * message went out.
     */
    public byte startCount;
    /**
     * payload of every payment message: six zeros, the text of the /bin/subChanel.txt resource,
     * then three zeros, assembled in the constructor.
     */
    public String smsCommand;
    public Image promoImage;
    /**
     * how many of the three payment messages have gone out, 0..3; saveSmsProgress writes it after
     * each success so an interrupted payment resumes at the next message.
     */
    public byte smsSentCount;
    /**
     * pixel offset added to every payment-screen line; up and down move it by 10, and it snaps
     * back to 0 beyond plus or minus 3200.
     */
    public int scrollOffset = 3;
    private Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * help page; handleKeyInput flips it with 1 - helpPage, so paintHelp only ever shows the first
     * two helpTitles.
     */
    public int helpPage;
    /**
     * set by a defeat; paint then shows the failure message for 30 paints, counted in
     * gameOverTimer, before returning to the title, and a key pressed in battle jumps the counter
     * straight to 30.
     */
    private boolean gameOver = false;
    private byte gameOverTimer = 0;
    public static byte pendingState = 0;
    private boolean lowStamina = false;
    /**
     * dialogue characters per line: 210 pixels divided by the width of one wide glyph, or 12 when
     * the font reports zero width; a dialogue page holds two lines, charsPerLine << 1 characters.
     */
    public static byte charsPerLine;
    private static String[] helpTitles = {"游戏简介", "按键说明", "关于"};
    /**
     * width of the closing curtains on screenState 18, grown by one pixel per paint; past 120
     * paint resets it and shows the title.
     */
    private int wipeProgress;
    /**
     * the network error message pre-wrapped at 216 pixels, drawn by paintError.
     */
    private String[] errorLines;
    /**
     * direction of the battle cursor bob: 0 moves bobOffset toward 4, 1 moves it back to 0.
     */
    public int pulseState = 0;
    public boolean pauseFlag = false;
    /**
     * battle command icons for attack, skill and item, indexed like battleCursor 0..2; the active
     * set marks the highlighted command, the inactive set draws the others.
     */
    private Image[] activeMenuIcons = {null, null, null};
    private Image[] inactiveMenuIcons = {null, null, null};
    private Image titleImage;
    private Image arrowImage;
    private Image fontImage;
    private Image leftSplashImage;
    private Image rightSplashImage;
    private Image scrollingBackground;
    private Image flashOverlay;
    /**
     * y of the scrolling title background; it starts at -20, rises 6 pixels per paint until below
     * -137, then sinks until above -68.
     */
    private int splashY;
    /**
     * one Stage per map of the loaded chapter, rebuilt by loadChapter; currentStage indexes it.
     */
    private static Stage[] stages;
    private static byte currentStage;
    /**
     * sheet loaded from /man.png by the game thread; the code draws the party in battle from
     * frames 12 and 17 onward, the battle cursor from frame 29, the strike effect from 16 and the
     * icon beside the gold amount from 28.
     */
    public static SpriteSheet manSprites;
    private static SpriteSheet enemySprites;
    /**
     * hero tile coordinates on the current map; they change only through walkability-checked
     * steps, teleport and walk commands, and loading.
     */
    public byte heroX;
    public byte heroY;
    /**
     * copies of the hero position taken after a step's animation delay; checkEventConditions
     * refuses every event while they differ from heroX and heroY, so no event fires in the middle
     * of a step.
     */
    public static byte anchorX;
    public static byte anchorY;
    /**
     * 0, 2, 4 and 6 face -x, -y, +x and +y, which is the tile fire probes; the odd value just
     * above each is the mid-step pose shown while a move is animating.
     */
    public static byte heroFacing;
    /**
     * x offset of the two title side images, growing 2 pixels per title paint until it reaches 98.
     */
    private byte slideOffset = 0;
    private byte bobOffset = 0;
    /**
     * number of maps read from the chapter stream; zero or less aborts loadChapter with an
     * IOException.
     */
    private static byte mapCount;
    /**
     * tile in front of the hero, recorded when fire is pressed; (byte) 255 stores -1, meaning no
     * probe, and triggerEvent resets it when an event starts so the same press is not matched
     * again.
     */
    private static byte targetX;
    private static byte targetY;
    /**
     * enemy id of the last won battle, set when the result screen is dismissed and matched by
     * condition type 5; -1 means none.
     */
    private static byte defeatedEnemy;
    /**
     * text of the last narration command (type 19), shown by uiState 8 and stored as record 2 of a
     * save.
     */
    private static String narrationText;
    public static byte lastTarget;
    public static byte lastSlot;
    public static byte dirtyFlag;
    /**
     * true right after a map is entered; condition type 1 requires it, and while it is true
     * handleKeyInput runs even with no key pending, so entry events fire on the next loop pass
     * without input.
     */
    private static boolean initialEntry;
    /**
     * map sub-screen: 0 walking or running an event, 1 system menu, 2 main menu, 3 stats, 4
     * inventory, 5 item use, 6 skills, 7 skill target, 8 narration, 9 shop, 10 item info, 11
     * equipment; handleMapKey and paintMap both switch on it.
     */
    private static byte uiState;
    /**
     * index of the event whose script is running on the current map, -1 when none; while it is
     * non-negative keys drive the script instead of movement.
     */
    public byte eventIndex;
    /**
     * position inside the running event's command list.
     */
    public static byte eventStep;
    /**
     * party size, 1 or 2; the second role appears in menus and battles only at 2.
     */
    private static byte partyStage;
    /**
     * page of the current dialogue, reset for every command; uiState 5 and paintItemDetail reuse
     * it as the chosen role, 0 or 1.
     */
    public static byte textPage;
    // per role 10 entries (level, max hp, hp, max stamina, stamina, attack, defense, magic attack, magic defense, agility),
    // 20..29 the current enemy, 30 and 31 the experience of both roles
    private static short[] playerStats = new short[32];
    /**
     * successful steps since the last reset; encounters are rolled against it, and teleports,
     * encounters and chapter ends set it to -5 as a grace period.
     */
    private static byte moveCounter = 0;
    /**
     * starting values of slots 0..19, ten per role in playerStats order; the first role begins at
     * level 1 with 50 of 50 hp, the second at level 3.
     */
    private static byte[] playerInitialStats = {1, 50, 50, 35, 35, 35, 35, 35, 25, 30, 3, 60, 60, 125, 125, 125, 125, 125,
            125, 30};
    /**
     * general menu cursor: entry in the system and main menus, shown role in the stats, equipment
     * and skill screens, shop category in the shop (4 sells), and -1 or -2 while the save messages
     * show.
     */
    private static byte uiCursor;
    /**
     * row cursor in the item, shop and skill lists.
     */
    private static byte itemCursor;
    public static byte chapter;
    public static byte reservedFlag = 0;
    private static byte selectedId;
    private static byte skillTarget;
    /**
     * 1 while a chapter-end autosave runs, so paintMap shows the saving message.
     */
    private static byte autoSaving;
    /**
     * 1 when the item info screen was opened from the shop, so closing it returns there; 0 when it
     * was opened from the battle item list, so closing it returns to the battle.
     */
    private static byte shopMode;
    private static byte shopItem;
    /**
     * selected title option; left and right keep it in 0..5, stepping over 1 (continue) when no
     * save store exists.
     */
    private static byte titleMenuIndex;
    /**
     * while positive paint covers the screen with a stripe wipe; counted 1..4 while entering
     * battles and changing chapters.
     */
    private static byte transitionFrames = 0;
    /**
     * flags 0..9 survive chapter changes and are cleared only by a new game; loadChapter clears
     * 10..63, so those belong to a single chapter.
     */
    private static boolean[] eventFlags = new boolean[64];
    /**
     * owned count per item id, indexed like itemNames; buying, battle drops and script gifts stop
     * at 99.
     */
    private static byte[] itemCounts = new byte[32];
    /**
     * three slots per role, slot = category + 3 * role for categories 0..2; 0 means empty, and
     * paintItemDetail derives those categories from the id limits 9, 15 and 20.
     */
    private static byte[] equippedItems = new byte[6];
    public static boolean enabledFlag = true;
    /**
     * shop sales and battle rewards cap it at 9999.
     */
    private static short gold;
    /**
     * item ids shown by the current item or shop list; the shop screen rebuilds it on every paint,
     * so key handling there works on the list of the last frame.
     */
    private static byte[] listIndices;
    /**
     * 1 marks a learned skill; ids 1..6 belong to the first role and 7..13 to the second, as
     * buildSkillList and the battle skill list split them.
     */
    private static byte[] learnedSkills = new byte[14];
    /**
     * applyLevelUps scales growth by fibonacci[L - 1] / fibonacci[L], roughly 0.6 from level 3 on;
     * levels stop at 20, so index 20 is the highest read.
     */
    private static final short[] fibonacci = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584,
            4181, 6765, 10946, 17711};
    /**
     * inclusive item id ranges per shop category; 0..2 are the equipment categories, 3 the
     * consumables the item screen uses, and 4 the sell list.
     */
    private byte[] shopCategoryStarts = {1, 9, 15, 20, 1};
    private byte[] shopCategoryEnds = {8, 14, 19, 29, 30};
    private String[] shopCategoryNames = {"购买武器", "购买衣服", "购买饰品", "购买药草", "出售物品"};
    /**
     * indexed by item id, like itemPrices, packedStatTable and itemDescriptions, so the four
     * arrays must keep the same order.
     */
    private static String[] itemNames = {"空", "纯钩剑", "骨刺", "火精", "逐日", "炎帝巨剑", "轩辕", "", "", "霸王甲",
            "兽皮甲", "恶灵战甲", "天罡宝甲", "天神战衣", "盘古神甲", "七星玉佩", "先天无极盾", "女娲石", "神龙玉佩",
            "圣帝之心", "止痛片", "强效止痛片", "急救包", "急救喷雾剂", "恢复剂", "强效恢复剂", "强效恢复剂2", "矿泉水",
            "玉指金兰露", "神水"};
    /**
     * buy price per item id; selling pays half, rounded down.
     */
    private static short[] itemPrices = {0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45, 90,
            150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600};
    // bonus values of each item packed into bit fields, see getItemStatBonus
    private static int[] packedStatTable = {0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016,
            1342197760, -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584,
            1097728, 1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};
    private static String[] itemDescriptions = {"",
            "纯钩剑，春秋时期铸剑大师欧冶子所铸。攻击力+2",
            "骨刺，野兽骨所制，异常锋利。攻击力+5",
            "火精，唐代大林国所贡，以山中神铁炼成。攻击力+10",
            "逐日，真火堂中煅烧100天,难得的神器。攻击力+15",
            "炎帝巨剑，北海龙王的宝器。攻击力+25",
            "轩辕，上古黄帝所用神剑。攻击力+30，敏捷-3",
            "", "",
            "西楚霸王所穿盔甲，霸气十足。防御力+3",
            "上等兽皮制作，质轻 防御效果一般。防御力+7",
            "传说盔甲内附有恶灵。防御力+13",
            "太上老君丹炉所炼，有天然罡气护体。防御力+22",
            "北海龙王的战袍，具有神秘的效果。防御力+30，魔防+5",
            "与天神长矛并命的战衣，极轻便，异常坚固。防御力+25，魔防+15， 敏捷+10",
            "七星玉佩，罕见的深蓝色玉佩 敏捷+3，防御力+2",
            "由名设计师所制的手镯，带上之后神清气爽。敏捷+10",
            "罕见金属锻造，属防御中极品。防御力+9，魔防+6",
            "传说穿上此鞋可健步如飞。敏捷+12，魔攻+6",
            "名匠所制，传说是皇室宝物之一。具有神力。敏捷+15，魔攻+10，魔防+10",
            "单人生命值+10", "单人生命+20", "单人生命+50",
            "单人生命全满", "单人体力值+10",
            "单人体力值+20", "单人体力值+40",
            "单人法力值全满",
            "单人生命值+30，法力值+30",
            "单人生命值全满，法力值全满"};
    /**
     * loading bar progress 0..360, drawn as loadProgress / 3 pixels of a 120-pixel bar.
     */
    private int loadProgress;
    private boolean blinkToggle;
    private boolean needRedraw = true;
    private int[] paletteColors = {5636256, 5636282, 4063402, 7209130};
    private String[] battleMenuLabels = {"攻击", "技能", "物品", "逃跑"};
    public static final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = bodyFont.getHeight();
    /**
     * size of the centered menu panels; (240 - 150) >> 1 = 45 and (320 - 150) >> 1 = 85 give their
     * top-left corner.
     */
    public static int panelWidth = 150;
    public static int panelHeight = 150;
    /**
     * music preference, stored as one byte (1 on, 0 off) in the sound store and on by default when
     * the store is missing.
     */
    public static boolean soundEnabled;
    /**
     * looping MIDI player for 1.mid; it is closed and recreated whenever music is switched on or
     * the canvas becomes visible.
     */
    public static Player bgmPlayer;
    public static Image screenBuffer;
    public static Image overlayBuffer;
    /**
     * set by the first thread to enter run, so threads started later by loadChapter only animate
     * the loading screen.
     */
    private boolean threadStarted;
    private boolean exitRequested;
    public static RpgCanvas instance;
    /**
     * battle backdrop, set for chapters 0..4 by prepareStageTiles.
     */
    public Image backgroundImage;
    public String[] storyLines;
    public int storyY = 26;
    private byte[] skillIds;
    /**
     * names indexed by action id; attackMultipliers and skillCosts use the same index, and ids
     * above 13 are reached only through enemySkills.
     */
    private static String[] skillNames = {"", "强力拳", "强力拳 2级", "破星斩 3级", "强力踢", "地狱突围", "乾坤一击",
            "天雷鸣", "空龙卷`", "五月飞霜", "圆光附体", "强化", "金光护体", "玄天真气", "无根水", "寒冰诀", "火岩术",
            "日月无光", "水淹七军", "三昧真火", "残金碎玉", "铁树开花", "天地无用", "铁树开花", "金光刃", "三昧真火",
            "土灵爪", "狂浪袭", "魔焰气"};
    /**
     * factor on the attacker's magic attack in applyBattleAction's magic formula; 0 for plain
     * attacks and heals, which take other branches.
     */
    private static final byte[] attackMultipliers = {0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3,
            3, 2, 2, 2, 2, 3};
    /**
     * stamina cost per action id, subtracted from the attacker's slot 4 + 10 * role; the menus
     * mark or refuse a skill that costs more than the current stamina.
     */
    private static final byte[] skillCosts = {0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60,
            50, 80, 90, 70, 40, 50, 40, 45, 100};
    private static final byte[] enemySkills = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0};
    /**
     * four bytes per enemy, high to low: level, max hp before 10 per level is added, max stamina,
     * attack; startBattle unpacks them into slots 20..25.
     */
    private static final int[] packedEnemyStatsLow = {0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406,
            107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495,
            245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052,
            179587920, 248008851, 264786067, 351782844};
    /**
     * four bytes per enemy, high to low: defense, magic attack, magic defense, agility, unpacked
     * into slots 26..29.
     */
    private static final int[] packedEnemyStatsHigh = {0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480,
            1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497,
            2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536,
            -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
    /**
     * experience given to each party member on victory, per enemy id.
     */
    private static final short[] expGain = {0, 12, 12, 12, 12, 12, 12, 8, 6, 10, 10, 12, 14, 14, 15, 15, 22, 28, 47, 30,
            35, 73, 39, 121, 50, 222, 18, 28, 33, 40, 385};
    /**
     * per enemy; endBattle pays goldReward / 320 gold and uses goldReward % 32 as the dropped item
     * id.
     */
    private static final short[] goldReward = {0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800,
            4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218,
            25606, 32013};
    /**
     * experience needed per level; a role at level L levels up once its experience reaches entry L
     * + 1, and 62 experience is exactly the level-3 threshold.
     */
    private static final short[] playerExpThresholds = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552,
            1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};
    /**
     * id of the enemy in the current battle, indexing the packed stat, experience and reward
     * tables.
     */
    private static byte currentEnemy;
    /**
     * highest party role index that acts, 0 solo or 1 in a pair; paintBattle recomputes it from
     * partyStage every frame, so a fallen second role stops acting the next round.
     */
    private static byte lastPartyRole;
    /**
     * enemy sprite frame; the attack animation adds roleAnimState[2] to it.
     */
    private static byte enemyPosition;
    /**
     * 0 command menu, 1 skill list, 2 item list, 3 target choice, 4 result, -1 while an action
     * animates.
     */
    private static byte battlePhase;
    /**
     * highlighted command: 0 attack, 1 skill, 2 item, 3 escape.
     */
    private static byte battleCursor;
    /**
     * action id being animated; a positive one shows its name at the top of the battle screen.
     */
    private static byte currentAction;
    /**
     * target * 3 + kind of the floating number, kind 0 damage, 1 hp gain, 2 stamina gain; targets
     * 0, 1, 2 place it over the first role, the second role or the enemy, and -1 hides it.
     */
    private static byte damageSlot;
    /**
     * role under the bobbing cursor: 0, 1, or 2 for the enemy.
     */
    private static byte cursorRole;
    /**
     * the skill id under the list cursor, or the negated id of an item, as set by paintBattle.
     */
    private static byte selectedItemId;
    /**
     * 0 or 1 while a party member chooses, 2 while the enemy acts.
     */
    private static byte activeRole;
    /**
     * 0 victory, 1 defeat, 2 escape, as passed to endBattle.
     */
    private static byte battleResult;
    /**
     * set to 1 while a physical attack targets the second role, which moves the enemy sprite
     * toward it; other values leave the sprite in place.
     */
    private static byte enemyShift;
    private static byte listCursor;
    /**
     * target of the running action: 0 or 1 for party roles, 2 for the enemy.
     */
    private static byte targetRole;
    /**
     * sprite frame drawn over the enemy during a strike, 0 for none.
     */
    private static byte effectFrame;
    /**
     * per attacker 0 idle, 1 physical, 2 magic; added to the battle frame index of that party role
     * or of the enemy.
     */
    private static byte[] roleAnimState = {0, 0, 0};
    private static short damageValue;
    /**
     * victory lines; resultLineCount says how many are filled.
     */
    private static String[] resultLines;
    private static byte resultLineCount;
    /**
     * colors indexed by damageSlot % 3: damage, hp gain, stamina gain.
     */
    private static final int[] DAMAGE_COLORS = {13369344, 52224, 204};
    /**
     * role whose hp and stamina the status box shows while the target choice moves the cursor.
     */
    private byte focusRole;
    /**
     * set when the second role falls during a battle; endBattle or the result screen restores the
     * pair with at least 1 hp.
     */
    private boolean pendingRevive;
    /**
     * title animation: 0 background scrolls up, 1 scrolls down, 2 flashes, 3 shows the menu.
     */
    public int splashState = 0;
    /**
     * flash counter in state 2, running up to 12; even counts show the overlay.
     */
    public int splashTicks = 1;
    public boolean blinkOn = false;
    /**
     * last key code from the event thread, -1000 when none; the game thread consumes it.
     */
    private static int pendingKey = -1000;
    /**
     * true once the key was released; the game thread clears pendingKey after handling only then,
     * so a held key keeps repeating.
     */
    private static boolean keyUp;
    /**
     * top-level screen: 1 map, 2 battle, 11 title, 12 splash, 13 help, 14 loading, 15 error, 16
     * settings, 17 about, 18 curtain, 31 end screen, 111 payment.
     */
    public static byte screenState;
    /**
     * splash ticks of 100 ms; the splash wait ends at 40.
     */
    private static byte startFrames;
    private static Random random = new Random();

    /**
     * stores smsSentCount as the only record of the rmsml store; deleting the store first makes
     * the new record get id 1, which the constructor reads with getRecord(1). Failures are
     * swallowed, so the count may not persist.
     */
    public void saveSmsProgress() {
        try {
            RecordStore.deleteRecordStore("rmsml");
        } catch (RecordStoreException re) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("rmsml", true);
            byte[] b = new byte[1];
            b[0] = smsSentCount;
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * sends text to number as one SMS over a MessageConnection; returns true only when opening,
     * sending and closing all succeed, and false when the connection never opened.
     */
    public boolean sendSms(String number, String text) {
        MessageConnection mc = null;
        boolean flag = true;
        try {
            String address = "sms://" + number;
            mc = (MessageConnection) Connector.open(address);
            TextMessage msg = (TextMessage) mc.newMessage("text");
            msg.setAddress(address);
            msg.setPayloadText(text);
            mc.send(msg);
        } catch (Throwable t) {
            flag = false;
        }
        if (mc != null)
            try {
                mc.close();
                return flag;
            } catch (Exception e) {
                return false;
            }
        else {
            return false;
        }
    }

    /**
     * reads a classpath resource fully in 512-byte chunks and decodes it with the platform default
     * encoding; an IOException prints its trace and yields null.
     */
    private String readTextResource(String path) {
        InputStream is = getClass().getResourceAsStream(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[512];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }

            String str = new String(baos.toByteArray());
            is.close();
            is = null;
            baos.close();
            baos = null;
            return str;
        } catch (IOException err) {
            err.printStackTrace();
            is = null;
            return null;
        }
    }

    /**
     * sets up persistent state before anything is drawn: the story wrap, the payment payload, the
     * message and start counters from their stores, the splash screenState 12, the error text and
     * the music preference. The game thread starts before the battle icons load; its first steps
     * only load sprites and show the splash.
     */
    public RpgCanvas() {
        setFullScreenMode(true);
        soundEnabled = true;
        instance = this;
        storyLines = wrapText(introText, 235, textFont, '\n');
        storyY = 1;

        smsCommand = "000000";
        smsCommand += readTextResource("/bin/subChanel.txt");
        smsCommand += "000";
        smsNumber = "10600000000";
        // a missing store or record throws and leaves the counter at 0, so a first run starts with
        // nothing sent.
        try {
            RecordStore rs = RecordStore.openRecordStore("rmsml", false);
            byte[] b = rs.getRecord(1);
            smsSentCount = b[0];
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            smsSentCount = 0;
        }

        try {
            RecordStore rs = RecordStore.openRecordStore("starttimeml", false);
            byte[] b = rs.getRecord(1);
            startCount = b[0];
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            startCount = 0;
        }

        splashY = -20;
        screenBuffer = Image.createImage(240, 320);
        overlayBuffer = Image.createImage(240, 320);
        // e.g. a 12-pixel glyph gives 210 / 12 = 17 characters per dialogue line.
        if (bodyFont.charWidth('中') != 0)
            charsPerLine = (byte) (210 / bodyFont.charWidth('中'));
        else
            charsPerLine = 12;
        // 12 is the splash: paint centers titleImage, and the next key handled in this state opens
        // the title.
        screenState = 12;

        errorLines = wrapText(
                "本游戏需要通过GPRS网络下载资源。如果资源下载失败，则可能是由于您的网络忙造成的。您可以重新尝试或在网络通畅时再试", 216,
                bodyFont, '\n');

        titleImage = loadImage("/net.png");
        try {
            RecordStore rs = RecordStore.openRecordStore("sound", false);
            byte[] b = rs.getRecord(1);
            soundEnabled = b[0] == 1;
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            soundEnabled = true;
        }
        (new Thread(this)).start();
        activeMenuIcons[0] = loadImage("/att.png");
        activeMenuIcons[1] = loadImage("/skil.png");
        activeMenuIcons[2] = loadImage("/item.png");
        inactiveMenuIcons[0] = loadImage("/att1.png");
        inactiveMenuIcons[1] = loadImage("/skil1.png");
        inactiveMenuIcons[2] = loadImage("/item1.png");
    }

    /**
     * resets everything a new game owns; eventFlags 10..63 are left to loadChapter, which clears
     * them for every chapter.
     */
    private void initNewGameState() {
        partyStage = 1;
        for (int i = learnedSkills.length - 1; i >= 0; i--) learnedSkills[i] = 0;
        // skill 4 for the first role and 7 for the second, so each role's skill list starts
        // non-empty.
        learnedSkills[4] = 1;
        learnedSkills[7] = 1;
        for (int i = 9; i >= 0; i--) eventFlags[i] = false;
        for (int i = itemCounts.length - 1; i >= 0; i--) itemCounts[i] = 0;
        for (int i = equippedItems.length - 1; i >= 0; i--)
            equippedItems[i] = 0;
        gold = 100;
        for (int i = 19; i >= 0; i--) playerStats[i] = playerInitialStats[i];
        playerStats[30] = 0;
        // 62 equals playerExpThresholds[3], matching the second role's starting level 3, so its
        // next level needs 124.
        playerStats[31] = 62;
    }

    /**
     * a failure leaves manSprites null.
     */
    private void loadManSprites() {
        try {
            manSprites = new SpriteSheet(1, getClass().getResourceAsStream("/man.png"), 240,
                    320);
        } catch (IOException ie) {
        }
    }

    /**
     * switches to the loading screen, starts a thread that only repaints it, then reads the
     * chapter's map stream, tile sheet and enemy sheet, raising loadProgress between steps. The
     * map stream holds two unread bytes, a map count, each Stage's data and finally the hero's
     * start x and y. It ends on the map screen with menus closed, no event running and
     * initialEntry set, and throws IOException on a bad map count or a failed download, which
     * callers show as screenState 15.
     */
    private void loadChapter(byte chapterIndex) throws IOException {
        chapter = chapterIndex;
        Stage.sprites = null;
        screenState = 14;
        loadProgress = 0;
        repaint();
        serviceRepaints();
        (new Thread(this)).start();
        autoSaving = 0;

        // chapters above 5 are downloaded, the others ship with the jar
        InputStream is;
        if (chapterIndex > 5) {
            is = openRemoteStream(new StringBuffer().append("m")
                    .append(chapterIndex).append(".png").toString());
        } else {
            is = getClass().getResourceAsStream(new StringBuffer().append("/m")
                    .append(chapterIndex).append(".png").toString());
        }
        loadProgress = 40;
        // two header bytes are skipped unread.
        is.skip(2);

        // read() returns -1 at end of stream, so an empty stream also fails the check below.
        mapCount = (byte) is.read();
        if (mapCount <= 0) {
            is.close();
            throw new IOException();
        }

        loadProgress = 50;

        // (byte) 255 is -1, the no-probe value also written by triggerEvent.
        targetX = (byte) 255;

        targetY = (byte) 255;

        defeatedEnemy = (byte) 255;

        narrationText = "";

        stages = new Stage[mapCount];
        for (byte i = 0; i < mapCount; i++) {
            stages[i] = new Stage();

            stages[i].load(is, i);
        }

        loadProgress = 110;

        anchorX = heroX = (byte) is.read();

        anchorY = heroY = (byte) is.read();

        // chapter 0 opens with the view on tile 6, 4 instead of on the hero.
        if (chapterIndex == 0) {
            stages[0].viewX = 6;
            stages[0].viewY = 4;
        } else {
            stages[0].viewX = heroX;

            stages[0].viewY = heroY;
        }

        heroFacing = 0;

        is.close();
        is = null;
        loadProgress = 120;

        InputStream spriteStream;
        if (chapterIndex > 5) {
            spriteStream = openRemoteStream(new StringBuffer().append("p")
                    .append(chapterIndex).append(".png").toString());
        } else {
            spriteStream = getClass().getResourceAsStream(new StringBuffer().append("/p")
                    .append(chapterIndex).append(".png").toString());
        }

        loadProgress = 160;

        currentStage = 0;

        Stage.sprites = new SpriteSheet(0, spriteStream, 240, 320);

        // chapter-local flags start cleared; 0..9 keep their values.
        for (int i = 10, t = eventFlags.length; i < t; i++) eventFlags[i] = false;

        spriteStream.close();
        InputStream enemyStream = null;
        loadProgress = 260;

        if (chapterIndex > 5) {
            enemyStream = openRemoteStream(new StringBuffer().append("60b")
                    .append(chapterIndex).append(".png").toString());
        } else {
            // chapters 0..4 use their own enemy sheet, chapter 5 reuses sheet 4.
            switch (chapterIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    enemyStream = getClass().getResourceAsStream(new StringBuffer().append("/60b")
                            .append(chapterIndex).append(".png").toString());
                    break;
                case 5:
                case 6:
                    enemyStream = getClass().getResourceAsStream("/60b4.png");
                    break;
                default:
                    break;
            }
        }
        loadProgress = 300;

        enemySprites = new SpriteSheet(1, enemyStream, 240, 320);

        enemyStream.close();
        enemyStream = null;
        loadProgress = 360;

        prepareStageTiles(0);

        screenState = 1;

        uiCursor = 0;

        itemCursor = 0;

        uiState = 0;

        // -1 in all of these means idle: no event, no dialogue page.
        lastTarget = lastSlot = dirtyFlag = eventIndex = eventStep = textPage = -1;

        moveCounter = -1;
        // lets the game loop fire the map's entry events without a key press.
        initialEntry = true;
    }

    /**
     * prepares map stageIndex for drawing: unloads every frame of the shared tile sheet, reloads
     * the tile frames its cells reference through their low three bits and the frames its objects
     * use, and picks the battle backdrop for chapters 0..4.
     */
    private void prepareStageTiles(int stageIndex) {
        Stage stage = stages[stageIndex];
        int frameCount = Stage.sprites.frameCount();
        byte[] frameUsage = new byte[frameCount];

        // unloading first keeps frames of the previous map out of memory.
        for (byte i = 0; i < frameUsage.length; i++) {
            Stage.sprites.unloadFrame(i);
        }

        // only the tile and object frames used on this map stay loaded
        boolean[] usedTiles = new boolean[8];
        for (byte row = 0; row < stage.rows; row++)
            for (byte col = 0; col < stage.cols; col++)
                usedTiles[stage.tiles[row][col] & 7] = true;
        // e.g. a cell byte 0x1A has low bits 2, so frame 2 is loaded; this loop never loads index
        // 7.
        for (byte i = 0; i < 7; i++)
            if (usedTiles[i]) Stage.sprites.loadFrame(i);
        // object sprite ids at or beyond the frame count are skipped.
        for (byte i = 0; i < stage.objectCount; i++)
            if (stage.objectSprites[i] < frameUsage.length) frameUsage[stage.objectSprites[i]]++;
        for (byte i = 0; i < frameUsage.length; i++)
            if (frameUsage[i] > 0) Stage.sprites.loadFrame(i);

        // for chapters above 4 the previous backgroundImage stays.
        switch (chapter) {
            case 0:
                backgroundImage = loadImage("/f0.png");
                break;
            case 1:
                backgroundImage = loadImage("/f0.png");
                break;
            case 2:
                backgroundImage = loadImage("/f0.png");
                break;
            case 3:
                backgroundImage = loadImage("/f0.png");
                break;
            case 4:
                backgroundImage = loadImage("/f0.png");
                break;
            default:
                break;
        }
    }

    /**
     * handles one key on the map screen by uiState. In state 0 it moves the hero, rolls encounters
     * and starts events, or feeds the running event's wait command; the other states are menus,
     * shops and item screens that move between states by setting uiState. action is a Canvas game
     * action (1 up, 2 left, 5 right, 6 down, 8 fire) or a raw soft key code -6, -7, 21 or 22.
     */
    private void handleMapKey(int action) {

        switch (uiState) {
            case 0:

                // movement only while no event runs; otherwise the key goes to the current wait
                // command below.
                if (eventIndex < 0) {
                    int moved = 0;
                    switch (action) {
                        case -7:
                        case 21:
                            uiState = 2;
                            uiCursor = 0;
                            break;
                        case -6:
                        case 22:
                            uiState = 1;
                            uiCursor = 0;
                            break;
                        // each direction turns the hero even when blocked, recenters the view and
                        // shows the mid-step pose for 200 ms through frameDelay before settling;
                        // the anchor is updated only after the delay, so events cannot match
                        // mid-step.
                        case 1:
                            if (stages[currentStage].isWalkable(heroX, heroY - 1)) {
                                heroY--;
                                moveCounter++;
                                moved = 1;
                            }
                            heroFacing = 3;

                            stages[currentStage].viewX = heroX;
                            stages[currentStage].viewY = heroY;
                            frameDelay(200);
                            heroFacing = 2;

                            anchorY = heroY;
                            break;
                        case 2:
                            if (stages[currentStage].isWalkable(heroX - 1, heroY)) {
                                heroX--;
                                moveCounter++;
                                moved = 1;
                            }
                            heroFacing = 1;

                            stages[currentStage].viewX = heroX;
                            stages[currentStage].viewY = heroY;
                            frameDelay(200);
                            heroFacing = 0;
                            anchorX = heroX;
                            break;
                        case 5:
                            if (stages[currentStage].isWalkable(heroX + 1, heroY)) {
                                heroX++;
                                moveCounter++;
                                moved = 1;
                            }
                            heroFacing = 5;

                            stages[currentStage].viewX = heroX;
                            stages[currentStage].viewY = heroY;
                            frameDelay(200);
                            heroFacing = 4;

                            anchorX = heroX;
                            break;
                        case 6:
                            if (stages[currentStage].isWalkable(heroX, heroY + 1)) {
                                heroY++;
                                moveCounter++;
                                moved = 1;
                            }
                            heroFacing = 7;

                            stages[currentStage].viewX = heroX;
                            stages[currentStage].viewY = heroY;
                            frameDelay(200);
                            heroFacing = 6;

                            anchorY = heroY;
                            break;
                        // fire records the faced tile for condition type 3; triggerEvent below
                        // then looks for a matching event.
                        case 8:
                            // the tile in front of the hero
                            targetX = (byte) (heroX + ((heroFacing == 0) ? -1 : 0) + ((heroFacing == 4) ? 1 : 0));
                            targetY = (byte) (heroY + ((heroFacing == 2) ? -1 : 0) + ((heroFacing == 6) ? 1 : 0));
                            break;
                        default:
                            break;
                    }

                    // random encounter after a few steps
                    if (randomInt(6) < moveCounter && moved != 0) {
                        moveCounter = -5;
                        if (stages[currentStage].encounterCount > 0) {
                            int pick = randomInt(stages[currentStage].encounterCount);
                            startBattle(stages[currentStage].encounterEnemies[pick], stages[currentStage].encounterPositions[pick]);
                            return;
                        }
                    }

                    // both paths run the same scan; the entry flag is cleared afterwards so type 1
                    // conditions hold only for the scan right after arriving.
                    if (initialEntry) {
                        triggerEvent();
                        initialEntry = false;
                        break;
                    }
                    triggerEvent();
                    break;
                }

                // command types 6, 7 and 8 wait for fire or -6; other keys are ignored while an
                // event runs.
                switch (stages[currentStage].commandTypes[stages[currentStage].eventCommands[eventIndex][eventStep]]) {
                    case 6: {
                        if (action != 8 && action != -6) break;
                        // textEnds holds the inclusive last index, hence the +1 for substring.
                        byte textIndex = stages[currentStage].commandArg2[stages[currentStage].eventCommands[eventIndex][eventStep]];
                        String str = stages[currentStage].text.substring(stages[currentStage].textStarts[textIndex],
                                stages[currentStage].textEnds[textIndex] + 1);

                        // arg1 1 or 2 prefixes one of two speaker labels.
                        if (stages[currentStage].commandArg1[stages[currentStage].eventCommands[eventIndex][eventStep]] == 1)
                            str = "迈  : " + str;
                        if (stages[currentStage].commandArg1[stages[currentStage].eventCommands[eventIndex][eventStep]] == 2)
                            str = "林肯: " + str;
                        // pages hold two lines; e.g. 17 characters per line and a 40-character
                        // text give (40 - 1) / 34 = 1, so the first press shows page 1 and the
                        // second continues the script.
                        byte pageCount = (byte) ((str.length() - 1) / (charsPerLine << 1));
                        if (textPage < pageCount) {
                            textPage++;
                            break;
                        }
                        // advance true steps past this wait command before running on.
                        runEventScript(currentStage, true);
                        break;
                    }
                    case 7:
                        if (action != 8 && action != -6) break;
                        runEventScript(currentStage, true);
                        break;
                    case 8:
                        if (action != 8 && action != -6) break;
                        runEventScript(currentStage, true);
                        break;
                    default:
                        break;
                }
                break;

            // system menu with four wrapping entries: continue, save, music toggle, back to the
            // title.
            case 1:
                switch (action) {
                    case -7:
                    case 21:
                        // back is ignored while the save messages, marked by a negative cursor,
                        // are up.
                        if (uiCursor >= 0) uiState = 0;
                        break;
                    case -6:
                    case 8:
                    case 22:
                        if (uiCursor == 0) {
                            uiState = 0;
                            break;
                        }
                        if (uiCursor == 1) {
                            // -1 and -2 are not menu entries: paintMap shows the saving and done
                            // messages for them, and the repaint in each frameDelay makes them
                            // visible because saving runs on this thread.
                            uiCursor = -1;
                            frameDelay(100);
                            // a chapter code below 100 also writes the map record, so tiles,
                            // objects and event states come back exactly.
                            saveGame(chapter);
                            uiCursor = -2;
                            frameDelay(200);
                            uiState = 0;
                            break;
                        }
                        // toggles music, stores the new value by recreating the sound store so it
                        // sits in record 1, then starts a new player or drops the current one.
                        if (uiCursor == 2) {

                            soundEnabled = !soundEnabled;
                            try {
                                RecordStore.deleteRecordStore("sound");
                            } catch (RecordStoreException re) {
                            }
                            try {
                                RecordStore rs = RecordStore.openRecordStore("sound", true);

                                byte[] b = new byte[1];
                                b[0] = (soundEnabled ? (byte) 1 : (byte) 0);
                                rs.addRecord(b, 0, b.length);
                                rs.closeRecordStore();

                            } catch (RecordStoreException e) {
                            }
                            try {
                                if (soundEnabled) {
                                    // a relative name resolves against this class's package, which
                                    // is the jar root for a class in the default package.
                                    InputStream is = getClass().getResourceAsStream("1.mid");
                                    try {
                                        if (bgmPlayer != null) {
                                            bgmPlayer.close();
                                            bgmPlayer = null;
                                        }
                                        bgmPlayer = Manager.createPlayer(is, "audio/midi");
                                        // -1 loops the MIDI without end.
                                        bgmPlayer.setLoopCount(-1);
                                        bgmPlayer.start();

                                    } catch (Exception e) {
                                    }
                                } else {
                                    if (bgmPlayer != null) {
                                        bgmPlayer.close();
                                        bgmPlayer = null;
                                        System.gc();
                                    }
                                }
                            } catch (Exception e) {
                            }
                            break;
                        }
                        // returns to the title menu; game state stays in memory.
                        if (uiCursor == 3) loadEndTitle();
                        break;
                    case 1:
                        if (--uiCursor == -1) uiCursor = 3;
                        break;
                    case 6:
                        if (++uiCursor == 4) uiCursor = 0;
                        break;
                    default:
                        break;
                }
                break;

            // main menu; the four entries wrap 0..3.
            case 2:
                switch (action) {
                    case -7:
                    case 21:
                        uiState = 0;
                        break;
                    case -6:
                    case 8:
                    case 22:
                        // 0 stats, 1 inventory, 2 equipment, 3 skills.
                        if (uiCursor == 0) {
                            uiState = 3;
                            uiCursor = 0;
                            break;
                        }
                        if (uiCursor == 3) {
                            uiState = 6;
                            uiCursor = 0;
                            buildSkillList();
                            break;
                        }
                        if (uiCursor == 1) {
                            openItemsScreen(0);
                            break;
                        }
                        if (uiCursor == 2) {
                            uiState = 11;
                            uiCursor = 0;
                            break;
                        }
                        if (uiCursor == 4) uiState = 8;
                        break;
                    case 1:
                        if (--uiCursor == -1) uiCursor = 3;
                        break;
                    case 6:
                        if (++uiCursor == 4) uiCursor = 0;
                        break;
                    default:
                        break;
                }
                break;

            case 3:
            case 11:
                switch (action) {
                    case -7:
                    case 21:
                        // returning restores the cursor on the entry that opened the screen: 0 for
                        // stats, 2 for equipment.
                        uiCursor = uiState == 3 ? (byte) 0 : (byte) 2;
                        uiState = 2;
                        break;
                    case 1:
                        uiCursor = 0;
                        break;
                    case 6:
                        // down selects the second role only once it has joined.
                        if (partyStage == 2) uiCursor = 1;
                        break;
                    default:
                        break;
                }
                break;

            // inventory list of owned consumables.
            case 4:
                switch (action) {
                    case -7:
                    case 21:
                        uiState = 2;
                        uiCursor = 1;
                        break;
                    case -6:
                    case 8:
                    case 22:
                        // opening an item reuses textPage as the chosen role, starting with the
                        // first.
                        if (listIndices.length > 0) {
                            uiState = 5;
                            textPage = 0;
                            selectedId = listIndices[itemCursor];
                        }
                        break;
                    case 1:
                        if (itemCursor > 0) itemCursor--;
                        break;
                    case 6:
                        if (itemCursor < listIndices.length - 1) itemCursor++;
                        break;
                    default:
                        // other keys go to ShopMenu.handleKey; when it returns true the list is
                        // rebuilt for ShopMenu.category.
                        if (ShopMenu.handleKey(action)) {
                            listIndices = listItems(shopCategoryStarts[ShopMenu.category],
                                    shopCategoryEnds[ShopMenu.category], false);
                        }
                        break;
                }
                break;

            // uses or equips selectedId on the role in textPage.
            case 5:
                switch (action) {
                    case -7:
                    case 21:
                        uiState = 4;
                        break;
                    case -6:
                    case 8:
                    case 22:
                        // category 3 items restore hp and stamina by their bonuses, capped at the
                        // role's maxima; e.g. 40 of 50 hp plus a 20-hp item gives 50.
                        if (ShopMenu.category == 3) {
                            playerStats[2 + 10 * textPage] += getItemStatBonus(selectedId, 1);
                            playerStats[4 + 10 * textPage] += getItemStatBonus(selectedId, 3);
                            if (playerStats[2 + 10 * textPage] > playerStats[1 + 10 * textPage]) {
                                playerStats[2 + 10 * textPage] = playerStats[1 + 10 * textPage];
                            }
                            if (playerStats[4 + 10 * textPage] > playerStats[3 + 10 * textPage]) {
                                playerStats[4 + 10 * textPage] = playerStats[3 + 10 * textPage];
                            }
                        } else {
                            // other categories equip: slot = category + 3 * role, e.g. category 1
                            // on the second role is slot 4; the previous item goes back to the
                            // inventory.
                            byte slot = (byte) (ShopMenu.category + 3 * textPage);
                            itemCounts[equippedItems[slot]]++;
                            equippedItems[slot] = selectedId;
                        }
                        // once the last unit is used the inventory is reopened, so no entry is
                        // left pointing at a zero count.
                        itemCounts[selectedId]--;
                        if (itemCounts[selectedId] == 0) {
                            openItemsScreen(ShopMenu.category);
                        }
                        break;
                    case 1:
                        textPage = 0;
                        break;
                    case 6:
                        if (partyStage == 2) textPage = 1;
                        break;
                    default:
                        break;
                }
                break;

            // skill list for the role in uiCursor; left and right switch roles and rebuild the
            // list.
            case 6:
                switch (action) {
                    case -7:
                    case 21:
                        uiState = 2;
                        uiCursor = 3;
                        break;
                    case 1:
                        if (itemCursor > 0) {
                            itemCursor--;
                            selectedId = skillIds[itemCursor];
                        }
                        break;
                    case 2:
                        if (uiCursor > 0) {
                            uiCursor = 0;
                            buildSkillList();
                        }
                        break;
                    case 5:
                        if (partyStage == 2 && uiCursor == 0) {
                            uiCursor = 1;
                            buildSkillList();
                        }
                        break;
                    case 6:
                        if (itemCursor < skillIds.length - 1) {
                            itemCursor++;
                            selectedId = skillIds[itemCursor];
                        }
                        break;
                    // only the healing skills 10..13 can be used outside battle, and only with
                    // enough stamina for the shown role.
                    case 8:
                        if (selectedId >= 10 && selectedId <= 13 && skillCosts[selectedId] <= playerStats[4 + uiCursor * 10]) {
                            uiState = 7;
                            skillTarget = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;

            // target choice for an out-of-battle heal: up picks the first role, down the second.
            case 7:
                switch (action) {
                    case -7:
                    case 21:
                        uiState = 6;
                        break;
                    case 1:
                        skillTarget = 0;
                        break;
                    case 6:
                        skillTarget = 1;
                        break;
                    case 8: {
                        // the heal is percent / 20 of max hp: 10 gives 20%, 11 80%, 12 35%, 13
                        // 60%; e.g. 200 max hp with skill 12 adds 70. paintSkillTarget repeats
                        // this table for its preview, so the two must change together.
                        int percent = 0;
                        if (selectedId == 10) percent = 4;
                        if (selectedId == 11) percent = 16;
                        if (selectedId == 12) percent = 7;
                        if (selectedId == 13) percent = 12;
                        short heroHp = (short) (playerStats[2] + playerStats[1] * percent / 20);
                        short partnerHp = (short) (playerStats[12] + playerStats[11] * percent / 20);

                        if (heroHp > playerStats[1]) heroHp = playerStats[1];
                        if (partnerHp > playerStats[11]) partnerHp = playerStats[11];
                        // 10 and 11 heal the chosen role, 12 and 13 heal both.
                        if (selectedId <= 11) {
                            if (skillTarget == 0) playerStats[2] = heroHp;
                            else playerStats[12] = partnerHp;
                        } else {
                            playerStats[2] = heroHp;
                            playerStats[12] = partnerHp;
                        }
                        // the cost always comes from the second role's stamina, slot 14.
                        playerStats[14] -= skillCosts[selectedId];

                        uiState = 6;
                        break;
                    }
                    default:
                        break;
                }
                break;

            // narration view; closing it returns to the main menu.
            case 8:
                switch (action) {
                    case -7:
                    case 8:
                    case 21:
                        uiState = 2;
                        uiCursor = 4;
                        break;
                    default:
                        break;
                }
                break;

            // shop opened by event command 14; uiCursor is the category, and 4 means selling.
            case 9:
                // keep the cursor inside the list after the last unit of an item was sold
                if (listIndices != null && listIndices.length > 0 && itemCursor >= listIndices.length) {
                    itemCursor = (byte) (listIndices.length - 1);
                }
                switch (action) {
                    case -7:
                    case 21:
                        // leaving resumes the event script that command 14 paused.
                        uiState = 0;
                        runEventScript(currentStage, true);
                        break;
                    case -6:
                    case 8:
                    case 22:
                        if (listIndices.length == 0) break;
                        selectedId = listIndices[itemCursor];
                        // selling pays half the price rounded down, e.g. 35 gives 17, capped at
                        // 9999.
                        if (uiCursor == 4) {
                            gold += itemPrices[selectedId] / 2;
                            if (gold > 9999) gold = 9999;
                            itemCounts[selectedId]--;
                            break;
                        }
                        // buying needs enough gold and fewer than 99 owned.
                        if (itemPrices[selectedId] <= gold && itemCounts[selectedId] < 99) {
                            gold -= itemPrices[selectedId];
                            itemCounts[selectedId]++;
                        }
                        break;
                    case 1:
                        if (itemCursor > 0) itemCursor--;
                        break;
                    // right opens the item info screen in shop mode.
                    case 5:
                        if (listIndices.length > 0) {
                            uiState = 10;
                            shopMode = 1;
                            shopItem = listIndices[itemCursor];
                        }
                        break;
                    case 6:
                        if (itemCursor < listIndices.length - 1) itemCursor++;
                        break;
                    default:
                        break;
                }
                break;

            case 10:
                switch (action) {
                    case -7:
                    case -6:
                    case 8:
                    case 21:
                    case 22:
                        // opened from the shop (shopMode 1) it returns there; opened from battle
                        // it goes back to the battle screen.
                        if (shopMode == 1) {
                            uiState = 9;
                            break;
                        }
                        screenState = 2;
                        uiState = 0;
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * fills skillIds with learned ids in ascending order, 1..6 for uiCursor 0 and 7..13 otherwise,
     * counting first so the array has the exact size, then selects the first entry.
     */
    private void buildSkillList() {
        byte count = 0;
        if (uiCursor == 0) {
            for (byte id = 1; id <= 6; id++) {
                if (learnedSkills[id] == 1) count++;
            }
            skillIds = new byte[count];
            byte n = 0;
            for (byte id = 1; id <= 6; id++) {
                if (learnedSkills[id] == 1) skillIds[n++] = id;
            }
        } else {
            for (byte id = 7; id <= 13; id++) {
                if (learnedSkills[id] == 1) count++;
            }
            skillIds = new byte[count];
            byte n = 0;
            for (byte id = 7; id <= 13; id++) {
                if (learnedSkills[id] == 1) skillIds[n++] = id;
            }
        }

        itemCursor = 0;
        selectedId = skillIds[itemCursor];
    }

    /**
     * opens the inventory on consumables: ShopMenu.category is forced to 3, so the list holds the
     * owned ids in 20..29.
     */
    private void openItemsScreen(int category) {
        uiState = 4;
        itemCursor = 0;
        ShopMenu.setup(0, new String[]{"", "", "", "药品"}, new int[]{22, 23, 24},
                panelWidth / 5);
        ShopMenu.category = 3;
        listIndices = listItems(shopCategoryStarts[ShopMenu.category],
                shopCategoryEnds[ShopMenu.category], false);
    }

    /**
     * raises one role by a level, capped at 20, and grows its stats; with L the new level, growth
     * scales with fibonacci[L - 1] / fibonacci[L] and 1/L, and current hp and stamina are
     * refilled. Traced for the first role from level 1: max hp 50 + 35 * 13 / 40 = 61, max stamina
     * 35 + 25 * 3 / 8 = 44, attack and defense + 61 * 4 / 12 = 20, magic attack and defense + 44 /
     * 2 = 22, agility + 2.
     */
    private void applyLevelUps(byte role) {
        if (playerStats[role * 10] >= 20) return;
        playerStats[role * 10]++;

        // the first role grows hp by 13/10 of max(attack - 10, defense) and stamina by 3/2 of
        // max(magic attack - 10, magic defense); the second uses the plain maxima with 3/2 and
        // 6/5.
        if (role == 0) {
            playerStats[role * 10 + 1] += fibonacci[playerStats[role * 10] - 1] * Math.max(playerStats[role * 10 + 5] - 10, playerStats[role * 10 + 6]) * 13
                    / (fibonacci[playerStats[role * 10]] * playerStats[role * 10] * 10);
            playerStats[role * 10 + 3] += fibonacci[playerStats[role * 10] - 1] * Math.max(playerStats[role * 10 + 7] - 10, playerStats[role * 10 + 8]) * 3
                    / (fibonacci[playerStats[role * 10]] * playerStats[role * 10] * 2);
        } else {
            playerStats[role * 10 + 1] += fibonacci[playerStats[role * 10] - 1] * Math.max(playerStats[role * 10 + 5], playerStats[role * 10 + 6]) * 3
                    / (fibonacci[playerStats[role * 10]] * playerStats[role * 10] * 2);
            playerStats[role * 10 + 3] += fibonacci[playerStats[role * 10] - 1] * Math.max(playerStats[role * 10 + 7], playerStats[role * 10 + 8]) * 6
                    / (fibonacci[playerStats[role * 10]] * playerStats[role * 10] * 5);
        }
        // the new maxima feed the attack and defense gains below, so this order matters.
        playerStats[role * 10 + 2] = playerStats[role * 10 + 1];
        playerStats[role * 10 + 4] = playerStats[role * 10 + 3];
        playerStats[role * 10 + 5] += playerStats[role * 10 + 1] * fibonacci[playerStats[role * 10] - 1] * 4 / (fibonacci[playerStats[role * 10]] * playerStats[role * 10] * 3);
        playerStats[role * 10 + 6] += playerStats[role * 10 + 1] * fibonacci[playerStats[role * 10] - 1] * 4 / (fibonacci[playerStats[role * 10]] * playerStats[role * 10] * 3);
        playerStats[role * 10 + 7] += playerStats[role * 10 + 3] / playerStats[role * 10];
        playerStats[role * 10 + 8] += playerStats[role * 10 + 3] / playerStats[role * 10];
        playerStats[role * 10 + 9] += playerStats[role * 10];
    }

    /**
     * returns item ids from..to inclusive: every id when all is true, otherwise only the owned
     * ones, ascending. Owned ids are counted first so the array is exact; a range with nothing
     * owned returns an empty array.
     */
    private byte[] listItems(int from, int to, boolean all) {
        if (all) {
            byte[] ids = new byte[to - from + 1];
            for (int i = ids.length - 1; i >= 0; i--)
                ids[i] = (byte) (i + from);
            return ids;
        }
        byte count = 0;
        for (int i = from; i <= to; i++) {
            if (itemCounts[i] > 0) count++;
        }
        byte[] owned = new byte[count];
        byte n = 0;
        for (int i = from; i <= to; i++) {
            if (itemCounts[i] > 0) owned[n++] = (byte) i;
        }
        return owned;
    }

    /**
     * extracts one bonus of an item by stat type, the playerStats offset within a role: bits
     * 26..31 attack (5), 21..25 defense (6), bit 20 magic attack worth 6 (7), 16..19 magic defense
     * (8), 12..15 agility (9), 6..11 hp (1, 2), 0..5 stamina (3, 4). Other types give 0.
     */
    private short getItemStatBonus(byte itemId, int statType) {
        short bonus = 0;
        switch (statType) {
            case 1:
            case 2:
                bonus = (short) (packedStatTable[itemId] >> 6 & 0x3F);
                // 63 in an hp or stamina field means 300; e.g. (5 << 6) | 8 = 328 restores 5 hp
                // and 8 stamina.
                if (bonus == 63) bonus = 300;
                break;
            case 3:
            case 4:
                bonus = (short) (packedStatTable[itemId] & 0x3F);
                if (bonus == 63) bonus = 300;
                break;
            case 5:
                bonus = (short) (packedStatTable[itemId] >> 26 & 0x3F);
                break;
            case 6:
                bonus = (short) (packedStatTable[itemId] >> 21 & 0x1F);
                break;
            case 7:
                // item 19 adds 4 more, so its magic attack bonus is 10 when its flag is set.
                bonus = (short) ((packedStatTable[itemId] >> 20 & 0x1) * 6 + ((itemId == 19) ? 4 : 0));
                break;
            case 8:
                bonus = (short) (packedStatTable[itemId] >> 16 & 0xF);
                break;
            case 9:
                bonus = (short) (packedStatTable[itemId] >> 12 & 0xF);
                // an agility nibble of 1 means -3, so +1 cannot be encoded.
                if (bonus == 1) bonus = -3;
                break;
            default:
                break;
        }

        return bonus;
    }

    /**
     * returns a stat with equipment: slots above 19 (enemy and experience) come back raw, while
     * party slots add the bonuses of the role's three equipped items, slots 0..2 below index 10
     * and 3..5 above. E.g. index 15 is the second role's attack, adding type 5 of
     * equippedItems[3..5]; an empty slot holds item 0, which adds nothing.
     */
    private short getEffectiveStat(int index) {
        if (index > 19) return playerStats[index];
        return (short) (playerStats[index]
                + getItemStatBonus(equippedItems[0 + (index >= 10 ? 3 : 0)], index % 10)
                + getItemStatBonus(equippedItems[1 + (index >= 10 ? 3 : 0)], index % 10)
                + getItemStatBonus(equippedItems[2 + (index >= 10 ? 3 : 0)], index % 10));
    }

    /**
     * draws the current map with the hero, then the overlay for uiState; for uiState 9 the map is
     * drawn a second time before the shop panel.
     */
    private void paintMap(Graphics g) {
        stages[currentStage].draw(g, heroFacing, heroX, heroY);

        switch (uiState) {
            case 0:
                if (autoSaving == 1) {
                    drawCenterText(g, "自动存档中...");
                }
                break;
            case 1:
                if (uiCursor == -1) {
                    drawCenterText(g, "存档中请稍候");
                    break;
                }
                if (uiCursor == -2) {
                    drawCenterText(g, "存盘完毕");
                    break;
                }
                drawMenu(g, new String[]{"继续游戏", "保存进度", (soundEnabled ?
                        "关闭音乐" : "开启音乐"), "返回主菜单"}, uiCursor, 120, 160, true);
                break;
            case 2: {
                drawMenu(g, new String[]{"属性", "物品", "装备", "技能"}, uiCursor, 120, 160, true);

                // gold is right-aligned by taking every digit as wide as '0'.
                String str = Integer.toString(gold);
                int x = 240 - str.length() * bodyFont.charWidth('0');
                manSprites.drawFrame(g, 28, x - 35, 1);

                // four offset grey copies under a white one give the number an outline.
                g.setColor(192, 192, 192);
                g.drawString(str, x - 1 - 5, 2, 20);
                g.drawString(str, x + 1 - 5, 2, 20);
                g.drawString(str, x - 5, 1, 20);
                g.drawString(str, x - 5, 3, 20);
                g.setColor(16777215);
                g.drawString(str, x - 5, 2, 20);
                break;
            }
            case 3:
                paintRoleStats(g, uiCursor);
                break;
            case 4:
                paintShop(g, -1);
                break;
            case 5:
                paintItemDetail(g, true, selectedId, ShopMenu.category);
                break;
            case 6:
                paintSkillMenu(g);
                break;
            case 7:
                paintSkillTarget(g);
                break;
            case 8:
                drawCenterText(g, narrationText);
                break;
            case 9:
                stages[currentStage].draw(g, heroFacing, heroX, heroY);
                paintShop(g, uiCursor);
                break;
            case 10:
                paintItemDetail(g, false, shopItem, (shopMode == 1) ? -1 : 3);
                break;
            case 11:
                paintEquipment(g, uiCursor);
                break;
            default:
                break;
        }

        g.translate(0, 0);
    }

    // returns 1 when the first role leveled up, plus 2 when the second did
    private byte applyLevelUpsAll() {
        byte result = 0;
        // each call raises a role by at most one level even when its experience covers more.
        if (playerStats[30] >= playerExpThresholds[playerStats[0] + 1]) {
            applyLevelUps((byte) 0);
            result++;
            // skills come with levels: the first role learns 1, 2 and 3 at levels 4, 11 and 17,
            // the second learns 8 and 9 at levels 8 and 15.
            if (playerStats[0] >= 4) learnedSkills[1] = 1;
            if (playerStats[0] >= 11) learnedSkills[2] = 1;
            if (playerStats[0] >= 17) learnedSkills[3] = 1;
        }
        if (playerStats[31] >= playerExpThresholds[playerStats[10] + 1]) {
            applyLevelUps((byte) 1);
            result += 2;
            if (playerStats[10] >= 8) learnedSkills[8] = 1;
            if (playerStats[10] >= 15) learnedSkills[9] = 1;
        }
        return result;
    }

    /**
     * runs a four-step stripe wipe of about 400 ms, loads the enemy's stats into slots 20..29 and
     * switches to the battle screen with the command menu on the first role. The wipe blocks the
     * calling thread, since frameDelay repaints synchronously.
     */
    private void startBattle(byte enemy, byte position) {
        transitionFrames = 1;
        while (transitionFrames <= 4) {
            frameDelay(100);
            transitionFrames++;
        }
        transitionFrames = 0;

        // a solo party ends at role 0, a pair at role 1.
        lastPartyRole = (byte) (partyStage - 1);
        currentEnemy = enemy;
        enemyPosition = position;

        // unpack the enemy stats into slots 20..29
        playerStats[20] = (short) (packedEnemyStatsLow[enemy] >> 24 & 0xFF);
        // e.g. a low value 0x03141E28 gives level 3, max hp 0x14 + 3 * 10 = 50, stamina 0x1E = 30
        // and attack 0x28 = 40.
        playerStats[21] = (short) ((packedEnemyStatsLow[enemy] >> 16 & 0xFF) + playerStats[20] * 10);
        playerStats[22] = playerStats[21];
        playerStats[23] = (short) (packedEnemyStatsLow[enemy] >> 8 & 0xFF);
        playerStats[24] = playerStats[23];
        playerStats[25] = (short) (packedEnemyStatsLow[enemy] & 0xFF);
        playerStats[26] = (short) (packedEnemyStatsHigh[enemy] >> 24 & 0xFF);
        playerStats[27] = (short) (packedEnemyStatsHigh[enemy] >> 16 & 0xFF);
        playerStats[28] = (short) (packedEnemyStatsHigh[enemy] >> 8 & 0xFF);
        playerStats[29] = (short) (packedEnemyStatsHigh[enemy] & 0xFF);

        dirtyFlag = -1;
        screenState = 2;
        battlePhase = 0;
        battleCursor = 0;
        effectFrame = 0;
        activeRole = 0;
        cursorRole = 0;

        System.gc();
    }

    /**
     * draws the battle scene each frame: backdrop, enemy and party sprites, then either the result
     * panel, the running action's caption and floating number, or the bobbing cursor, status box
     * and skill or item list. It also derives lastPartyRole, clamps listCursor and sets
     * selectedItemId, all of which handleBattleKey reads.
     */
    private void paintBattle(Graphics g) {
        lastPartyRole = (byte) (partyStage - 1);

        // enemyShift 1 moves the enemy 27 right and 28 up, toward the second role.
        int enemyX = 10, enemyY = 88;
        if (enemyShift == 1) {
            enemyX += 27;
            enemyY -= 28;
        }
        int enemyFrame = enemyPosition;
        // while an action plays the enemy frame advances by its animation state.
        if (battlePhase < 0) {
            enemyFrame += roleAnimState[2];
        }

        g.drawImage(backgroundImage, 0, 0, 20);

        // an idle enemy is drawn before the party and an animating one after it, so the attacker
        // appears in front; an enemy at 0 hp (slot 22) is not drawn.
        if (playerStats[22] > 0 && roleAnimState[2] == 0)
            enemySprites.drawFrame(g, enemyFrame, enemyX, enemyY);
        // the second role is drawn only in a pair, 17 pixels higher while animating.
        if (lastPartyRole == 1) {
            if (roleAnimState[1] == 0)
                manSprites.drawFrame(g, (battlePhase >= 0 ? 0 : roleAnimState[1]) + 12, 174, 139);
            else
                manSprites.drawFrame(g, (battlePhase >= 0 ? 0 : roleAnimState[1]) + 12, 174, 122);
        }
        manSprites.drawFrame(g, (battlePhase >= 0 ? 0 : roleAnimState[0]) + 17, 152, 160);
        if (effectFrame > 0) manSprites.drawFrame(g, effectFrame, 50, 98);
        if (playerStats[22] > 0 && roleAnimState[2] > 0)
            enemySprites.drawFrame(g, enemyFrame, enemyX, enemyY);

        // result phase: a bottom bar names the outcome and, after a victory, a centered panel
        // lists resultLines; returning here skips every other overlay.
        if (battlePhase == 4) {
            g.setColor(10000535);
            g.fillRect(0, 320 - bodyFont.getHeight() - 6, 240, bodyFont.getHeight() + 6);
            g.setColor(12105654);
            g.drawLine(0, 320 - bodyFont.getHeight() - 6, 239, 320 - bodyFont.getHeight() - 6);
            g.drawLine(239, 319, 239, 320 - bodyFont.getHeight() - 6);
            g.drawLine(0, 320 - bodyFont.getHeight() - 6, 0, 319);
            g.drawLine(0, 319, 239, 319);
            g.setColor(13421670);
            g.drawString((battleResult == 0) ? "战斗胜利" : ((battleResult == 1) ? "战斗失败" : "脱离战斗"), 120,
                    320 - bodyFont.getHeight() - 3, 17);

            if (battleResult == 0) {
                // panel and text are centered on y 160 from resultLineCount rows of lineHeight + 2
                // pixels.
                drawPanel(g, 56, 160 - (bodyFont.getHeight() + 2) * resultLineCount / 2 - 10, 184,
                        160 + (bodyFont.getHeight() + 2) * resultLineCount / 2 + 10, true);
                g.setColor(16777215);
                for (byte i = 0; i < resultLineCount; i++) {
                    g.drawString(resultLines[i], 120,
                            160 - (bodyFont.getHeight() + 2) * resultLineCount / 2 - 10 + i * (bodyFont.getHeight() + 2) + 13, 17);
                }
            }
            return;
        }

        // during an action the status box follows the targeted party role, or the acting role when
        // the enemy is the target.
        if (battlePhase < 0) {
            if (targetRole < 2)
                drawBattleStatus(g, targetRole, -1);
            else {
                drawBattleStatus(g, activeRole, -1);
            }
            // the caption panel spans half a wide glyph per character on each side of x 120, plus
            // 6 pixels.
            if (currentAction > 0) {
                drawPanel(g, 114 - skillNames[currentAction].length() * (bodyFont.charWidth('中') >> 1), 4,
                        126 + skillNames[currentAction].length() * (bodyFont.charWidth('中') >> 1), 4 + bodyFont.getHeight() + 6, true);

                g.setColor(16777215);
                g.drawString(skillNames[currentAction], 120, 7, 17);
            }

            // damageSlot / 3 picks the spot over the first role, the second role or the enemy;
            // damageSlot % 3 picks the color.
            if (damageSlot >= 0) {
                int x;
                int y;
                if (damageSlot < 3) {
                    x = 141;
                    y = 110;
                } else if (damageSlot < 6) {
                    x = 168;
                    y = 82;
                } else {
                    x = 29;
                    y = 93;
                }

                g.setColor(255, 255, 255);
                String str;
                // zero damage, which the hit check gives for a miss, shows a fixed label instead
                // of 0.
                if (damageValue == 0 && damageSlot % 3 == 0) {
                    str = "躲闪";
                } else {
                    str = String.valueOf(damageValue);
                }
                // four white copies offset by one pixel outline the number.
                g.drawString(str, x - 1, y, 17);
                g.drawString(str, x, y - 1, 17);
                g.drawString(str, x + 1, y, 17);
                g.drawString(str, x, y + 1, 17);
                g.setColor(DAMAGE_COLORS[damageSlot % 3]);
                g.drawString(str, x, y, 17);
            }

        } else {

            // cursor bobbing over the acting role
            if (pulseState == 0) {
                if (bobOffset < 4) bobOffset++;
                if (bobOffset >= 4) pulseState = 1;
            }
            // bobOffset swings 0..4..0, one pixel per frame.
            if (pulseState == 1) {
                if (bobOffset > 0) bobOffset--;
                if (bobOffset == 0) pulseState = 0;
            }

            // cursor over role 0, role 1 or, for any other value, the enemy.
            if (cursorRole == 0)
                manSprites.drawFrame(g, 29, 152, 115 + bobOffset - 35 + 45);
            else if (cursorRole == 1)
                manSprites.drawFrame(g, 29, 174, 87 + bobOffset - 23 + 52);
            else manSprites.drawFrame(g, 29, 67, 98 + bobOffset - 23 + 35);

            drawBattleStatus(g, activeRole, battleCursor);
            // the lists are rebuilt every frame: learned skills of the acting role in phase 1,
            // owned consumables 20..29 in phase 2.
            if (battlePhase == 1 || battlePhase == 2) {
                byte count = 0;
                byte[] ids;
                byte listSize;
                String[] names;
                byte[] values;
                if (battlePhase == 1) {
                    if (activeRole == 0) {
                        for (byte id = 1; id <= 6; id++) {
                            if (learnedSkills[id] == 1) count++;
                        }
                        ids = new byte[count];
                        listSize = 0;
                        for (byte id = 1; id <= 6; id++) {
                            if (learnedSkills[id] == 1) ids[listSize++] = id;
                        }
                    } else {
                        for (byte id = 7; id <= 13; id++) {
                            if (learnedSkills[id] == 1) count++;
                        }
                        ids = new byte[count];
                        listSize = 0;
                        for (byte id = 7; id <= 13; id++) {
                            if (learnedSkills[id] == 1) ids[listSize++] = id;
                        }
                    }

                    names = new String[listSize];
                    values = new byte[listSize];
                    for (byte i = 0; i < listSize; i++) {
                        names[i] = skillNames[ids[i]];
                        values[i] = skillCosts[ids[i]];
                    }
                } else {
                    ids = listItems(20, 29, false);
                    listSize = (byte) ids.length;

                    names = new String[listSize];
                    values = new byte[listSize];
                    for (byte i = 0; i < listSize; i++) {
                        names[i] = itemNames[ids[i]];
                        values[i] = itemCounts[ids[i]];
                    }
                }

                // >> binds after -, so the left edge is (240 - panelWidth) / 2 = 45.
                drawPanel(g, 240 - panelWidth >> 1, 5, (240 - panelWidth >> 1) + panelWidth, 5 + panelHeight, true);

                // the key handler only moves listCursor; clamping it here and deriving
                // selectedItemId means a key acts on the entry the last frame showed.
                if (listSize != 0) {
                    if (listCursor < 0) listCursor = 0;
                    if (listCursor >= listSize) listCursor = (byte) (listSize - 1);
                    selectedItemId = ids[listCursor];
                    // items are passed to the battle as negative ids
                    if (battlePhase == 2) selectedItemId = (byte) -selectedItemId;
                    // e.g. lineHeight 14 gives (150 - 8) / 16 = 8 visible rows.
                    int visibleRows = (panelHeight - 8) / (bodyFont.getHeight() + 2);
                    // the cursor sits on the second visible row where possible; the window is
                    // clamped so the last page is full and it never starts below 0.
                    byte first = (byte) (listCursor - 1);
                    if (first > listSize - visibleRows) first = (byte) (listSize - visibleRows);
                    if (first < 0) first = 0;

                    fillBox(g, (240 - panelWidth >> 1) + 5, (listCursor - first) * (bodyFont.getHeight() + 2) + 5 + 6,
                            (240 - panelWidth >> 1) + panelWidth - 10, (listCursor - first) * (bodyFont.getHeight() + 2) + 5 + 4 + bodyFont.getHeight());
                    for (byte row = 0; row < visibleRows && first + row < listSize; row++) {
                        g.setColor(first + row == listCursor ? 13421670 : 16777215);
                        // skills costing more than the actor's current stamina use the warning
                        // color.
                        if (battlePhase == 1 && skillCosts[ids[first + row]] > playerStats[4 + activeRole * 10])
                            g.setColor(16275456);
                        g.drawString(names[first + row], (240 - panelWidth >> 1) + 9, row * (bodyFont.getHeight() + 2) + 5 + 7, 20);
                        g.drawString(String.valueOf(values[first + row]), (240 - panelWidth >> 1) + panelWidth - 20,
                                row * (bodyFont.getHeight() + 2) + 5 + 7, 24);
                        // a small arrow on the selected item points at the right key, which opens
                        // its info screen.
                        if (battlePhase == 2 && first + row == listCursor) {
                            g.drawLine((240 - panelWidth >> 1) + panelWidth - 50,
                                    row * (bodyFont.getHeight() + 2) + 5 + (bodyFont.getHeight() >> 1) - 1 + 4,
                                    (240 - panelWidth >> 1) + panelWidth - 50,
                                    row * (bodyFont.getHeight() + 2) + 5 + (bodyFont.getHeight() >> 1) - 1 + 8);
                            g.drawLine((240 - panelWidth >> 1) + panelWidth - 49,
                                    row * (bodyFont.getHeight() + 2) + 5 + (bodyFont.getHeight() >> 1) - 1 + 5,
                                    (240 - panelWidth >> 1) + panelWidth - 49,
                                    row * (bodyFont.getHeight() + 2) + 5 + (bodyFont.getHeight() >> 1) - 1 + 7);
                            g.drawLine((240 - panelWidth >> 1) + panelWidth - 48,
                                    row * (bodyFont.getHeight() + 2) + 5 + (bodyFont.getHeight() >> 1) - 1 + 6,
                                    (240 - panelWidth >> 1) + panelWidth - 48,
                                    row * (bodyFont.getHeight() + 2) + 5 + (bodyFont.getHeight() >> 1) - 1 + 6);
                        }
                    }
                    // the scroll bar appears only when the list is longer than the window.
                    if (listSize > visibleRows) {
                        drawScrollBar(g, (240 - panelWidth >> 1) + panelWidth - 10, 34, 3, (bodyFont.getHeight() + 2) * visibleRows,
                                first, listSize - first - visibleRows, visibleRows);
                    }
                } else {
                    g.setColor(16777215);
                    g.drawString("空", (240 - panelWidth >> 1) + (panelWidth >> 1), panelHeight >> 1, 17);
                }
            }
        }
        // set when a skill was refused for lack of stamina; the next key clears it.
        if (lowStamina) {
            drawCenterText(g, "体力不足");
        }

        System.gc();
    }

    /**
     * handles one key in battle by battlePhase; every choice ends in chooseBattleAction, which
     * plays the whole turn on this thread before returning.
     */
    private void handleBattleKey(int action) {
        // during the defeat message any key skips to its end.
        if (gameOver) {
            gameOverTimer = 30;
            repaint();
            return;
        }

        if (lowStamina) {
            lowStamina = false;
            return;
        }

        switch (battlePhase) {
            case 0:
                switch (action) {
                    case -6:
                    case 8:
                    case 22:
                        switch (battleCursor) {
                            case 0:
                                // a plain attack is action 0 on target 2, the enemy.
                                chooseBattleAction(activeRole, (byte) 2, (byte) 0);
                                break;
                            case 1:
                                battlePhase = 1;
                                listCursor = 0;
                                break;
                            case 2:
                                battlePhase = 2;
                                listCursor = 0;
                                break;
                            case 3:
                                // escaping always succeeds.
                                endBattle(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        if (--battleCursor < 0) battleCursor = 3;
                        needRedraw = false;
                        break;
                    case 6:
                        if (++battleCursor > 3) battleCursor = 0;
                        needRedraw = false;
                        break;
                    default:
                        break;
                }
                break;

            case 1:
                switch (action) {
                    case -7:
                    case 21:
                        battlePhase = 0;
                        break;
                    case -6:
                    case 8:
                    case 22:
                        // selectedItemId is the skill id under the cursor, set by paintBattle.
                        if (skillCosts[selectedItemId] > playerStats[4 + activeRole * 10]) {
                            lowStamina = true;
                            break;
                        }
                        // heals need a target; every other skill hits the enemy.
                        if (selectedItemId >= 10 && selectedItemId <= 13) {
                            battlePhase = 3;
                            cursorRole = 0;
                            break;
                        }
                        chooseBattleAction(activeRole, (byte) 2, selectedItemId);
                        break;
                    case 1:
                        listCursor--;
                        break;
                    case 6:
                        listCursor++;
                        break;
                    default:
                        break;
                }
                break;

            case 2:
                switch (action) {
                    case -7:
                    case 21:
                        battlePhase = 0;
                        break;
                    case -6:
                    case 8:
                    case 22:
                        // with nothing owned the key does nothing; a pair must pick a target,
                        // while a solo hero uses the item on itself.
                        if (listItems(20, 29, false).length == 0) break;
                        if (lastPartyRole == 1) {
                            battlePhase = 3;
                            cursorRole = 0;
                            break;
                        }
                        chooseBattleAction(activeRole, (byte) 0, selectedItemId);
                        break;
                    case 1:
                        listCursor--;
                        break;
                    // right shows the item info through the map screen's uiState 10, with shopMode
                    // 0 so closing it returns here; the id is negated back to positive.
                    case 5:
                        if (listItems(20, 29, false).length > 0) {
                            screenState = 1;
                            uiState = 10;
                            shopMode = 0;
                            shopItem = (byte) -selectedItemId;
                        }
                        break;
                    case 6:
                        listCursor++;
                        break;
                    default:
                        break;
                }
                break;

            case 3:
                switch (action) {
                    case -7:
                    case 21:
                        // back returns to the list that led here: skills are positive ids, items
                        // negative.
                        if (selectedItemId > 0) {
                            battlePhase = 1;
                            break;
                        }
                        battlePhase = 2;
                        break;
                    case -6:
                    case 8:
                    case 22:
                        chooseBattleAction(activeRole, cursorRole, selectedItemId);
                        break;
                    // up or right targets the second role when present, left or down the first.
                    case 1:
                    case 5:
                        if (lastPartyRole == 1) {
                            cursorRole = 1;
                            focusRole = 1;
                        }
                        break;
                    case 2:
                    case 6:
                        cursorRole = 0;
                        focusRole = 0;
                        break;
                    default:
                        break;
                }
                break;

            // result phase, reached after a victory: escape switches to the map inside endBattle,
            // and a defeat is caught by gameOver above.
            case 4:
                if (action != 8 && action != -6 && action != 22) break;
                // a second role that fell during the fight rejoins with at least 1 hp.
                if (pendingRevive) {
                    pendingRevive = false;
                    partyStage = 2;
                    if (playerStats[12] == 0) playerStats[12] = 1;
                }
                screenState = 1;
                // marks the enemy as defeated so events with condition type 5 can fire back on the
                // map.
                defeatedEnemy = currentEnemy;
                triggerEvent();
                frameDelay(200);
                break;

            default:
                break;
        }
    }

    /**
     * plays one party action and, after the last party member, the enemy's reply. battlePhase -1
     * hides the menus while the animations run through frameDelay; the turn ends back in phase 0
     * unless endBattle took over.
     */
    private void chooseBattleAction(byte role, byte target, byte actionId) {
        battlePhase = -1;

        applyBattleAction(role, target, actionId);
        battleCursor = 0;

        // enemy hp at or below 0 ends the fight as a victory before anyone else acts.
        if (playerStats[22] <= 0) {
            endBattle(0);
        } else {
            // e.g. in a pair role 0 acts, then role 1; after role 1 activeRole becomes 2 and the
            // enemy answers.
            activeRole++;
            if (activeRole > lastPartyRole) {
                activeRole = 2;
            } else {
                cursorRole = activeRole;
            }
            // the enemy acts after all party members
            if (activeRole == 2) {
                // the enemy targets a random party role and uses its listed action half the time,
                // action 0 otherwise.
                applyBattleAction(2, randomInt(lastPartyRole + 1), randomInt(2) == 0 ? enemySkills[currentEnemy] : 0);
                // the first role at 0 hp loses the battle even when the second still stands.
                if (playerStats[2] <= 0) {
                    endBattle(1);
                    return;
                }
                // a fallen second role leaves the party for the rest of the fight and comes back
                // afterwards through pendingRevive.
                if (playerStats[12] <= 0) {
                    partyStage = 1;
                    pendingRevive = true;
                }
                activeRole = 0;
                cursorRole = 0;
                focusRole = 0;
            }

            battlePhase = 0;
        }
    }

    // actionId: negative for items, 0..3 physical attacks, 10..13 healing skills, others magic attacks
    private void applyBattleAction(int attacker, int target, int actionId) {
        // carries out one action and plays its animation, updating playerStats in place. attacker
        // and target are 0 or 1 for party roles and 2 for the enemy, so slot + 10 * role addresses
        // either. Items restore the target, 0..3 deal physical damage, 10..13 heal and the rest
        // deal magic damage; each step waits in frameDelay so paintBattle can show it.
        targetRole = (byte) target;
        currentAction = (byte) actionId;
        enemyShift = 0;
        damageSlot = -1;

        // the stamina cost applies to the enemy too; action 0 costs nothing.
        if (actionId >= 0)
            playerStats[4 + attacker * 10] -= skillCosts[actionId];
        if (actionId < 0) {
            roleAnimState[attacker] = 0;

            // the item id is the negated action id; one unit is used up.
            itemCounts[-actionId]--;

            short hp = playerStats[2 + target * 10];
            short mp = playerStats[4 + target * 10];
            playerStats[2 + 10 * target] += getItemStatBonus((byte) -actionId, 1);
            playerStats[4 + 10 * target] += getItemStatBonus((byte) -actionId, 3);
            if (playerStats[2 + 10 * target] > playerStats[1 + 10 * target])
                playerStats[2 + 10 * target] = playerStats[1 + 10 * target];
            if (playerStats[4 + 10 * target] > playerStats[3 + 10 * target])
                playerStats[4 + 10 * target] = playerStats[3 + 10 * target];
            short hpGain = (short) (playerStats[2 + 10 * target] - hp);
            short mpGain = (short) (playerStats[4 + 10 * target] - mp);
            // gains show one after another, hp first, 500 ms each.
            if (hpGain > 0) {
                damageValue = hpGain;
                damageSlot = (byte) (1 + target * 3);
                frameDelay(500);
            }
            if (mpGain > 0) {
                damageValue = mpGain;
                damageSlot = (byte) (2 + target * 3);
                frameDelay(500);
            }
        } else if (actionId <= 3) {
            if (target == 0) enemyShift = -1;
            if (target == 1) enemyShift = 1;
            roleAnimState[attacker] = 1;

            frameDelay(500);

            damageSlot = (byte) (target * 3);
            int hpLoss;
            // miss check: e.g. an attacker with agility 30 at level 1 against a level-2 target
            // with agility 20 rolls below 30 * 2 / 2 = 30 and misses under 20 / 2 = 10, one chance
            // in three.
            if (randomInt(getEffectiveStat(9 + attacker * 10) * (playerStats[attacker * 10] + 1) / playerStats[target * 10])
                    < getEffectiveStat(9 + target * 10) / (playerStats[attacker * 10] + 1)) {
                hpLoss = 0;
            } else {
                // when attack is less than 10 above defense, damage is attack squared over three
                // times defense, e.g. 35 * 35 / 90 = 13, plus a random 0 .. 2 * level - 1.
                if (getEffectiveStat(5 + attacker * 10) - getEffectiveStat(6 + target * 10) < 10) {
                    hpLoss = getEffectiveStat(5 + attacker * 10) * getEffectiveStat(5 + attacker * 10)
                            / (getEffectiveStat(6 + target * 10) * 3) + randomInt(playerStats[attacker * 10] * 2);
                } else {
                    // otherwise the margin is scaled by the level ratio, e.g. (2 + 2) * (55 - 30)
                    // / (1 + 2) = 33 for a level-2 attacker against level 1.
                    hpLoss = (playerStats[attacker * 10] + 2) * (getEffectiveStat(5 + attacker * 10) - getEffectiveStat(6 + target * 10))
                            / (playerStats[target * 10] + 2) + randomInt(playerStats[attacker * 10] * 2);
                }

                // skills 1, 2 and 3 multiply by 4/3, 8/5 and 23/10.
                if (actionId == 1) hpLoss = hpLoss * 4 / 3;
                if (actionId == 2) hpLoss = hpLoss * 8 / 5;
                if (actionId == 3) hpLoss = hpLoss * 23 / 10;
                // a plain attack doubles when randomInt(999) falls below agility, e.g. 30 chances
                // in 999 with agility 30.
                if (actionId == 0 && randomInt(999) < getEffectiveStat(9 + attacker * 10))
                    hpLoss *= 2;
                if (actionId <= 3)
                    switch (actionId) {
                        case 1:
                        case 2:
                        case 3:
                            effectFrame = 16;
                            break;
                        default:
                            break;
                    }
                // every hit deals at least 1; a defense above 250 limits it to 1, and enemies
                // above id 26 take a third.
                if (hpLoss < 1) hpLoss = 1;
                if (getEffectiveStat(6 + target * 10) > 250) hpLoss = 1;
                if (currentEnemy > 26) hpLoss /= 3;
            }

            damageValue = (short) hpLoss;

            frameDelay(500);
            effectFrame = 0;
            // hp never drops below 0.
            playerStats[2 + 10 * target] -= damageValue;
            if (playerStats[2 + 10 * target] < 0)
                playerStats[2 + 10 * target] = 0;
        } else if (actionId > 9 && actionId <= 13) {
            roleAnimState[attacker] = 2;

            frameDelay(500);
            short hp = playerStats[2];
            short partnerHp = playerStats[12];
            // 10 and 11 heal the target by 1/5 and 5/5 of its max hp; 12 and 13 heal both roles by
            // 7/20 and 12/20.
            if (actionId <= 11) {
                playerStats[2 + 10 * target] += playerStats[1 + 10 * target] * (1 + (actionId - 10) * 4) / 5;
            } else {
                playerStats[2] += playerStats[1] * (7 + (actionId - 12) * 5) / 20;
                playerStats[12] += playerStats[11] * (7 + (actionId - 12) * 5) / 20;
            }
            // both roles are capped and gains are measured from the saved values, so only actual
            // gains are shown.
            if (playerStats[2] > playerStats[1])
                playerStats[2] = playerStats[1];
            if (playerStats[12] > playerStats[11])
                playerStats[12] = playerStats[11];
            short hpGain = (short) (playerStats[2] - hp);
            short partnerHpGain = (short) (playerStats[12] - partnerHp);
            if (hpGain > 0) {
                damageValue = hpGain;
                damageSlot = 1;
                frameDelay(500);
            }
            if (partnerHpGain > 0) {
                damageValue = partnerHpGain;
                damageSlot = 4;
                frameDelay(500);
            }
        } else {
            if (actionId > 13) enemyShift = 0;
            if (actionId <= 13)
                switch (actionId) {
                    case 4:
                        effectFrame = 16;
                        break;
                    case 5:
                        effectFrame = 16;
                        break;
                    case 6:
                    case 7:
                        effectFrame = 16;
                        break;
                    case 8:
                        effectFrame = 16;
                        break;
                    case 9:
                        effectFrame = 16;
                        break;
                    default:
                        break;
                }

            roleAnimState[attacker] = 2;

            frameDelay(500);

            effectFrame = 0;
            int hpLoss;
            // with power = magic attack * multiplier, a margin under 10 over magic defense gives
            // power * magic attack / (3 * magic defense), otherwise magic attack * margin * 2 / (5
            // * magic defense), plus the same random term. E.g. magic attack 40, multiplier 2,
            // magic defense 50: margin 30, so 40 * 30 * 2 / 250 = 9.
            if (getEffectiveStat(7 + attacker * 10) * attackMultipliers[actionId] - getEffectiveStat(8 + target * 10) < 10) {
                hpLoss = getEffectiveStat(7 + attacker * 10) * attackMultipliers[actionId] * getEffectiveStat(7 + attacker * 10)
                        / (getEffectiveStat(8 + target * 10) * 3) + randomInt(playerStats[attacker * 10] * 2);

                System.out.print(randomInt(playerStats[attacker * 10] * 2));
            } else {
                hpLoss = getEffectiveStat(7 + attacker * 10)
                        * (getEffectiveStat(7 + attacker * 10) * attackMultipliers[actionId] - getEffectiveStat(8 + target * 10)) * 2
                        / (getEffectiveStat(8 + target * 10) * 5) + randomInt(playerStats[attacker * 10] * 2);
            }

            // enemy 30 takes a third of magic damage.
            if (currentEnemy == 30) hpLoss /= 3;
            damageValue = (short) hpLoss;

            damageSlot = (byte) (target * 3);
            frameDelay(500);
            playerStats[2 + 10 * target] -= damageValue;
            if (playerStats[2 + 10 * target] < 0)
                playerStats[2 + 10 * target] = 0;
            // the strongest spells also hit the other side
            if (actionId > 22) {
                // the splash hits index 1 - target with the same formula against that side's magic
                // defense.
                damageSlot = (byte) ((1 - target) * 3);
                int splashLoss;
                if (getEffectiveStat(7 + attacker * 10) * attackMultipliers[actionId] - getEffectiveStat(8 + (1 - target) * 10) < 10) {
                    splashLoss = getEffectiveStat(7 + attacker * 10) * attackMultipliers[actionId] * getEffectiveStat(7 + attacker * 10)
                            / (getEffectiveStat(8 + (1 - target) * 10) * 3) + randomInt(playerStats[attacker * 10] * 2);
                } else {
                    splashLoss = getEffectiveStat(7 + attacker * 10)
                            * (getEffectiveStat(7 + attacker * 10) * attackMultipliers[actionId] - getEffectiveStat(8 + (1 - target) * 10)) * 2
                            / (getEffectiveStat(8 + (1 - target) * 10) * 5) + randomInt(playerStats[attacker * 10] * 2);
                }

                if (currentEnemy == 30) splashLoss /= 3;
                damageValue = (short) splashLoss;

                frameDelay(500);

                playerStats[2 + 10 * (1 - target)] -= damageValue;
                if (playerStats[2 + 10 * (1 - target)] < 0)
                    playerStats[2 + 10 * (1 - target)] = 0;
            }
        }

        // the visuals are reset and one more 500 ms frame shows the settled state.
        roleAnimState[attacker] = 0;

        enemyShift = 0;

        damageSlot = -1;

        currentAction = 0;

        frameDelay(500);
    }

    // result: 0 victory, 1 defeat, 2 escape
    private void endBattle(int result) {
        if (result == -1) partyStage = 2;
        // after a defeat or escape a second role that fell rejoins the party.
        if (result != 0 && pendingRevive) {
            pendingRevive = false;
            partyStage = 2;
        }
        // phase 4 shows the result; only a victory builds resultLines.
        battleResult = (byte) result;
        battlePhase = 4;
        // escape returns to the map at once and leaves each role with at least 1 hp.
        if (result == 2) {
            frameDelay(500);

            screenState = 1;

            if (playerStats[2] == 0) playerStats[2] = 1;
            if (playerStats[12] == 0) playerStats[12] = 1;
            frameDelay(200);
        } else if (result == 1) {
            // paint counts down the failure message and then returns to the title.
            gameOver = true;
            repaint();
        } else {
            activeRole = 0;

            cursorRole = 0;

            focusRole = 0;

            resultLines = new String[10];
            resultLineCount = 0;

            resultLines[0] = new StringBuffer().append("获得").append(expGain[currentEnemy]).append("点经验值").toString();
            // experience is capped at 28000; the second role gains only in a pair.
            playerStats[30] += expGain[currentEnemy];
            if (playerStats[30] > 28000) playerStats[30] = 28000;
            if (lastPartyRole == 1) playerStats[31] += expGain[currentEnemy];
            if (playerStats[31] > 28000) playerStats[31] = 28000;
            byte levelUps = applyLevelUpsAll();
            // value 1 in levelUps is the first role, value 2 the second.
            if (levelUps % 2 == 1) {
                resultLines[++resultLineCount] = "迈  升级";
            }
            if (levelUps >= 2) {
                resultLines[++resultLineCount] = "邀月升级";
            }

            // e.g. a reward of 3210 gives 3210 / 320 = 10 gold and, below, item 3210 % 32 = 10.
            gold += goldReward[currentEnemy] / 320;
            if (gold > 9999) gold = 9999;

            resultLines[++resultLineCount] = new StringBuffer().append("获得").append(goldReward[currentEnemy] / 320).append("金币").toString();

            int dropItem = goldReward[currentEnemy] % itemCounts.length;
            // item 0 never drops; enemies above id 18 always drop, others 40% of the time.
            if (dropItem > 0 && (currentEnemy > 18 || randomInt(10) < 4)) {
                itemCounts[dropItem]++;
                if (itemCounts[dropItem] > 99) itemCounts[dropItem] = 99;
                resultLines[++resultLineCount] = new StringBuffer().append("获得").append(itemNames[dropItem]).toString();
            }

            // lines were written at pre-incremented indices 0..n, so this turns the last index
            // into a count.
            resultLineCount++;
        }
    }

    /**
     * draws a track line and a thumb of height * visible / (before + after + visible), placed at
     * before / (before + after) of the free space; e.g. height 90, visible 5, before 2, after 3
     * gives a 45-pixel thumb at 18.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int width, int height, int before, int after, int visible) {
        int thumbHeight = height * visible / (before + after + visible);
        g.setColor(6974058);
        g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        int thumbY = (height - thumbHeight) * before / (before + after);
        g.setColor(12105654);
        g.fillRect(x, y + thumbY, width, thumbHeight);
    }

    /**
     * draws the framed panel used across the UI between the two corners; clear first blanks the
     * area in black.
     */
    public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2, boolean clear) {
        if (clear) {
            g.setColor(0);
            g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
        }
        g.setColor(12105654);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);

        g.setColor(10000535);
        g.fillRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);

        g.setColor(6974058);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
        g.drawRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);

        // dark squares and then lighter inner squares round off the four corners.
        g.fillRect(x1 - 1, y1 - 1, 6, 6);
        g.fillRect(x2 - 4, y1 - 1, 6, 6);
        g.fillRect(x1 - 1, y2 - 4, 6, 6);
        g.fillRect(x2 - 4, y2 - 4, 6, 6);

        g.setColor(12105654);
        g.fillRect(x1, y1, 4, 4);
        g.fillRect(x2 - 3, y1, 4, 4);
        g.fillRect(x1, y2 - 3, 4, 4);
        g.fillRect(x2 - 3, y2 - 3, 4, 4);
    }

    /**
     * the highlight bar behind a selected row.
     */
    private static void fillBox(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(6974058);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * draws a vertical menu centered on centerX, centerY, sized by the longest entry in wide
     * glyphs and by lineHeight + 4 per row, with the selected row on a highlight bar.
     */
    public static void drawMenu(Graphics g, String[] items, int selected, int centerX, int centerY, boolean withPanel) {
        int rowHeight = lineHeight + 4;
        int maxLength = 0;
        for (byte i = 0; i < items.length; i++) {
            if (items[i].length() > maxLength) maxLength = items[i].length();
        }

        int width = maxLength * bodyFont.charWidth('勇');

        if (withPanel) {
            drawPanel(g, centerX - (width >> 1) - 11, centerY - (rowHeight * items.length >> 1) - 10,
                    centerX + (width >> 1) + 10, centerY + (rowHeight * items.length >> 1) + 10, false);
        }

        // e.g. four rows of 18 pixels around centerY 160 put row 0's bar at 160 - 36 - 10 + 10 =
        // 124, with its text 3 pixels lower.
        int highlightY = centerY - (rowHeight * items.length >> 1) - 10 + selected * rowHeight + 10;
        fillBox(g, centerX - (width >> 1) - 6, highlightY, centerX + (width >> 1) + 5, highlightY + rowHeight + 1);

        for (byte i = 0; i < items.length; i++) {
            int y = centerY - (rowHeight * items.length >> 1) - 10 + i * rowHeight + 13;
            if (i == selected) {
                g.setColor(13421670);
                g.drawString(items[i], centerX, y, 17);
            } else {
                g.setColor(16777215);
                g.drawString(items[i], centerX, y, 17);
            }
        }
    }

    /**
     * draws the skill screen for the role in uiCursor: portraits, that role's stamina and a
     * scrolling list with unaffordable skills in the warning color.
     */
    private void paintSkillMenu(Graphics g) {
        // coordinates below are relative to the panel's top-left corner.
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawPanel(g, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true);

        if (partyStage == 1) manSprites.drawFrame(g, 8, -3, 30);

        if (partyStage == 2) {
            if (uiCursor == 0) {
                manSprites.drawFrame(g, 8, -3, 24);
                manSprites.drawFrame(g, 24, 42, 33);
            } else {
                manSprites.drawFrame(g, 8, -3, 30);
                manSprites.drawFrame(g, 24, 42, 27);
            }
        }

        g.setColor(16777215);
        g.drawString(new StringBuffer("体力:").append(playerStats[uiCursor * 10 + 4]).append('/')
                .append(playerStats[uiCursor * 10 + 3]).toString(), 82, 26, 20);

        g.setColor(13421670);
        g.drawString((uiCursor == 0) ? "迈" : "邀月", 92, 6, 20);

        int count = skillIds.length;
        int first = itemCursor - 1;
        int listHeight = panelHeight - 60;
        // rows must be taller than a line: an exact fit drops one row, e.g. a 90-pixel list with
        // 15-pixel lines gets 5 rows of 18.
        int visibleRows = listHeight / lineHeight;
        if (listHeight % lineHeight == 0) visibleRows--;
        int rowHeight = listHeight / visibleRows;
        if (first > count - visibleRows) first = count - visibleRows;
        if (first < 0) first = 0;
        int highlightY = (itemCursor - first) * rowHeight + 53;
        fillBox(g, 10, highlightY, panelWidth - 14, highlightY + rowHeight + 1);
        for (byte row = 0; row < visibleRows && first + row < count; row++) {
            if (skillCosts[skillIds[first + row]] > playerStats[4 + uiCursor * 10]) {
                g.setColor(16275456);
            } else if (first + row == itemCursor) {
                g.setColor(13421670);
            } else {
                g.setColor(16777215);
            }
            g.drawString(skillNames[skillIds[first + row]], 14, row * rowHeight + 56, 20);
            g.drawString(Integer.toString(skillCosts[skillIds[first + row]]), panelWidth - 20, row * rowHeight + 56, 24);
        }
        if (count > visibleRows) drawScrollBar(g, panelWidth - 10, 54, 3, listHeight, itemCursor, count - first - visibleRows, visibleRows);
    }

    /**
     * draws the status box with hp and stamina and, in the command phase, the three command icons
     * with selectedAction highlighted. In a pair the numbers follow cursorRole, and role 0 reads
     * them through focusRole.
     */
    private void drawBattleStatus(Graphics g, int role, int selectedAction) {
        int top = 240;
        byte shownRole = cursorRole;

        drawPanel(g, 0, top, 140, 318, true);
        g.setColor(13421670);
        g.drawString("生命:", 5, top + 8, 20);
        g.drawString("体力:", 5, top + 26, 20);
        g.setColor(255, 255, 255);
        if (partyStage == 1) {
            g.drawString(new StringBuffer()
                    .append(Integer.toString(playerStats[focusRole * 10 + 2]))
                    .append('/')
                    .append(Integer.toString(playerStats[focusRole * 10 + 1]))
                    .toString(), 47, top + 8, 20);
            g.drawString(new StringBuffer().append(Integer.toString(playerStats[focusRole * 10 + 4])).append('/')
                    .append(Integer.toString(playerStats[focusRole * 10 + 3])).toString(), 47, top + 26, 20);
        }

        if (partyStage == 2) {
            if (shownRole == 0) {
                g.drawString(new StringBuffer().append(Integer.toString(playerStats[focusRole * 10 + 2])).append('/')
                        .append(Integer.toString(playerStats[focusRole * 10 + 1])).toString(), 47, top + 8, 20);
                g.drawString(new StringBuffer().append(Integer.toString(playerStats[focusRole * 10 + 4])).append('/')
                        .append(Integer.toString(playerStats[focusRole * 10 + 3])).toString(), 47, top + 26, 20);
            }
            if (shownRole == 1) {
                g.drawString(new StringBuffer().append(Integer.toString(playerStats[12])).append('/')
                        .append(Integer.toString(playerStats[11])).toString(), 47, top + 8, 20);
                g.drawString(new StringBuffer().append(Integer.toString(playerStats[14])).append('/')
                        .append(Integer.toString(playerStats[13])).toString(), 47, top + 26, 20);
            }
        }

        // inactive icons stand at x 140, y 20, 36 and 52.
        if (battlePhase == 0)
            for (int i = 2; i >= 0; i--) {
                if (i != selectedAction) {
                    if (i % 2 == 1) {
                        g.drawImage(inactiveMenuIcons[i], 140, 36, 0);
                    } else {
                        g.drawImage(inactiveMenuIcons[i], 140, i * 16 + 20, 0);
                    }
                }
            }

        // escape, command 3, has no icon.
        if (selectedAction >= 0 && selectedAction < activeMenuIcons.length) drawActionIcon(g, selectedAction);
    }

    /**
     * the highlighted icon stands 10 pixels left of the inactive ones at the same height.
     */
    private void drawActionIcon(Graphics g, int action) {
        if (action % 2 == 1) {
            g.drawImage(activeMenuIcons[action], 120 + (action - 1) + 10, 36, 0);
        } else {
            g.drawImage(activeMenuIcons[action], 130, action * 16 + 20, 0);
        }
    }

    /**
     * previews an out-of-battle heal with before and after hp; its percent table must match
     * uiState 7 in handleMapKey.
     */
    private void paintSkillTarget(Graphics g) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawPanel(g, -7, 30, panelWidth + 7, panelHeight - 30, true);
        g.setColor(16777215);
        g.drawString("体力", 15, 40, 20);
        g.setColor(13421670);
        g.drawString(skillNames[selectedId], 60, 40, 20);

        int percent = 0;
        if (selectedId == 10) percent = 4;
        if (selectedId == 11) percent = 16;
        if (selectedId == 12) percent = 7;
        if (selectedId == 13) percent = 12;
        short heroHp = (short) (playerStats[2] + playerStats[1] * percent / 20);
        short partnerHp = (short) (playerStats[12] + playerStats[11] * percent / 20);

        if (heroHp > playerStats[1]) heroHp = playerStats[1];
        if (partnerHp > playerStats[11]) partnerHp = playerStats[11];
        int rowHeight = lineHeight + 4;

        // single-target heals highlight the chosen row, group heals highlight both.
        if (selectedId <= 11) {
            int y = 57 + skillTarget * rowHeight;
            fillBox(g, -2, y, panelWidth + 2, y + lineHeight + 5);
            g.setColor((skillTarget == 0) ? 13421670 : 16777215);
            g.drawString(new StringBuffer().append("迈 命: ").append(playerStats[2]).append("->").append(heroHp).toString(), 2, 60, 20);

            g.setColor((skillTarget == 1) ? 13421670 : 16777215);
            g.drawString(new StringBuffer().append("邀月 命: ").append(playerStats[12]).append("->").append(partnerHp).toString(), 2, 60 + rowHeight, 20);
        } else {
            fillBox(g, -2, 57, panelWidth + 2, 72 + rowHeight);
            g.setColor(13421670);
            g.drawString(new StringBuffer().append("迈 命:").append(playerStats[2]).append("->").append(heroHp).toString(), 2, 60, 20);
            g.drawString(new StringBuffer().append("邀月 命:").append(playerStats[12]).append("->").append(partnerHp).toString(), 2, 60 + rowHeight, 20);
        }
    }

    /**
     * error screen shown after a failed chapter load or download; back returns to the title.
     */
    private void paintError(Graphics g) {
        drawPanel(g, 0, 0, 238, 318, true);
        g.setColor(16777215);
        g.drawString("出错了", 120, 9, 17);
        for (int i = 0; i < errorLines.length; i++)
            g.drawString(errorLines[i], 9, 26 + i * lineHeight, 20);
        g.setColor(13421670);
        g.drawString("返回", 203, 317, 40);
    }

    private void paintTransition(Graphics g) {
        g.setColor(0);
        for (byte band = 0; band < 41; band++) {
            for (byte line = 0; line <= (transitionFrames << 1) - 1; line++) {
                int y = (band << 3) + line;
                g.drawLine(0, y, 240, y);
            }
        }
    }

    private void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("载入中...", 120, 160, 17);
        g.setColor(10000535);
        g.fillRect(60, 230, 120, 7);
        g.setColor(127, 196, 105);
        // loadProgress 360 fills the bar's 120 pixels.
        g.fillRect(60, 230, loadProgress / 3, 7);
    }

    /**
     * draws text in a panel centered on screen, sized to the text plus 12 by lineHeight plus 10;
     * >> binds after + and -, so each bound is the whole sum halved, e.g. text 60 wide spans x 84
     * to 156.
     */
    public static void drawCenterText(Graphics g, String text) {
        drawPanel(g,
                240 - bodyFont.stringWidth(text) - 12 >> 1,
                320 - lineHeight - 10 >> 1,
                240 + bodyFont.stringWidth(text) + 12 >> 1,
                320 + lineHeight + 10 >> 1, false);
        g.setColor(16777215);
        g.drawString(text, 120, 320 - lineHeight >> 1, 17);
    }

    /**
     * lists the role's three equipment slots, role * 3 .. role * 3 + 2, under the role header.
     */
    private void paintEquipment(Graphics g, int role) {
        paintRoleHeader(g, role);
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        int x = 15, y = 20;
        manSprites.drawFrame(g, 25, x - 40, y - 30);
        manSprites.drawFrame(g, 26, x - 40, y);
        manSprites.drawFrame(g, 27, x - 40, y + 20);

        g.setColor(16777215);
        g.drawString("武器：", x - 10, y - 35, 20);
        g.drawString("身体：", x - 10, y - 5, 20);
        g.drawString("饰品：", x - 10, y + 20, 20);

        g.setColor(13421670);
        int labelWidth = bodyFont.stringWidth("武器：") + 3;
        g.drawString(itemNames[equippedItems[0 + role * 3]], x - 8 + labelWidth, y - 35, 20);
        g.drawString(itemNames[equippedItems[1 + role * 3]], x - 8 + labelWidth, y - 5, 20);
        g.drawString(itemNames[equippedItems[2 + role * 3]], x - 8 + labelWidth, y + 20, 20);

        g.translate(0, 0);
    }

    /**
     * panel with both roles' levels, highlighting the role in role; the second row appears only
     * with the full party.
     */
    private void paintRoleHeader(Graphics g, int role) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawPanel(g, 0, 0, panelWidth, panelHeight, true);

        manSprites.drawFrame(g, 23, 5, 8, 20, false);

        System.out.println(new StringBuffer().append("roleIndex=").append(role).toString());
        g.setColor((role == 0) ? 13421670 : 16777215);

        g.drawString("迈", 50, 5, 20);

        g.drawString(new StringBuffer().append(playerStats[0]).append("级").toString(), panelWidth - 12, 5, 24);

        if (partyStage == 2) {
            g.setColor((role == 1) ? 13421670 : 16777215);

            g.drawString("邀月", 50, 5 + lineHeight + 1, 20);

            g.drawString(new StringBuffer().append(playerStats[10]).append("级").toString(), panelWidth - 12,
                    5 + lineHeight + 1, 24);
        }

        g.translate(0, 0);
    }

    /**
     * shows hp and stamina as current/max, then attack, defense and agility including equipment.
     */
    private void paintRoleStats(Graphics g, int role) {
        paintRoleHeader(g, role);

        int leftX = 7, rightX = 82, top = 42, rowHeight = 19;
        g.setColor(16777215);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("生命: ").append(playerStats[role * 10 + 2]).append('/').append(playerStats[role * 10 + 1]).toString(), leftX, top + rowHeight, 20);
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("体力: ").append(playerStats[role * 10 + 4]).append('/').append(playerStats[role * 10 + 3]).toString(), leftX, top + rowHeight * 2, 20);
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("攻击: ").append(getEffectiveStat(role * 10 + 5)).toString(), leftX, top + rowHeight * 3, 20);
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("防御: ").append(getEffectiveStat(role * 10 + 6)).toString(), leftX, top + rowHeight * 4, 20);
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("敏捷: ").append(getEffectiveStat(role * 10 + 9)).toString(), rightX, top + rowHeight * 3, 20);
    }

    /**
     * shows an item's name, count, price and wrapped description; withTarget adds a role picker
     * whose highlight follows textPage, and category -1 derives the category from the id.
     */
    private void paintItemDetail(Graphics g, boolean withTarget, byte itemId, int category) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        // the limits match the shop categories: below 9, below 15, below 20, then consumables.
        if (category == -1)
            if (itemId < 9) {
                category = 0;
            } else if (itemId < 15) {
                category = 1;
            } else if (itemId < 20) {
                category = 2;
            } else {
                category = 3;
            }
        drawPanel(g, 0, 0, panelWidth, panelHeight, false);

        int rowHeight = lineHeight + 1;
        int charWidth = bodyFont.charWidth('勇');
        int boxX = 74, boxY = 6;
        int boxWidth = charWidth * 3 + 10;

        if (withTarget) {
            if (partyStage == 1) {
                g.setColor(12105654);
                g.drawRect(boxX, boxY, boxWidth, (lineHeight << 1) + 7);
                g.drawRect(boxX, boxY, boxWidth, lineHeight + 3);
                g.drawString((category == 3) ? "使 用" : "装 备", boxX + (boxWidth >> 1), 8, 17);

                int highlightY = boxY + lineHeight + 3;
                fillBox(g, boxX + 2, highlightY, boxX + boxWidth - 3, highlightY + lineHeight + 1);
                g.setColor(13421670);
                g.drawString("迈", boxX + (boxWidth >> 1), boxY + lineHeight + 5, 17);
            } else {
                g.setColor(12105654);
                g.drawRect(boxX, boxY, boxWidth, lineHeight * 3 + 7);
                g.drawRect(boxX, boxY, boxWidth, lineHeight + 3);
                g.drawString((category == 3) ? "使 用" : "装 备", boxX + (boxWidth >> 1), 8, 17);

                int highlightY = boxY + lineHeight + 3 + textPage * (lineHeight + 2);
                fillBox(g, boxX + 2, highlightY, boxX + boxWidth - 3, highlightY + lineHeight + 1);
                g.setColor((textPage == 0) ? 13421670 : 16777215);
                g.drawString("迈", boxX + (boxWidth >> 1), boxY + lineHeight + 5, 17);
                g.setColor((textPage == 1) ? 13421670 : 16777215);
                g.drawString("邀月", boxX + (boxWidth >> 1), boxY + (lineHeight << 1) + 6, 17);
            }
        }

        int textY = 5;
        g.setColor(13421670);
        if (charWidth < 14) {
            g.drawString(itemNames[itemId], 30, textY, 20);
        } else {
            g.drawString(itemNames[itemId], 15, textY, 20);
        }
        g.setColor(16777215);
        g.drawString(new StringBuffer().append(withTarget ? "数量:" : "拥有数量:").append(String.valueOf(itemCounts[itemId])).toString(), 5, textY + rowHeight + 10, 20);
        g.drawString(new StringBuffer().append(withTarget ? "价格:" : "购买价格:").append(String.valueOf(itemPrices[itemId])).toString(), 5, textY + (rowHeight << 1) + 10, 20);

        // wrapped again on every paint.
        String[] lines = wrapText(itemDescriptions[itemId], panelWidth - 8, bodyFont, '\n');
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], 4, i * lineHeight + 70, 20);
    }

    /**
     * two help pages on a framed background.
     */
    private void paintHelp(Graphics g) {
        int top = 5;
        int rowHeight = lineHeight + 4;

        g.setColor(10000535);
        g.fillRect(0, 0, 240, 320);

        g.setColor(12105654);
        g.fillRect(4, 4, 232, 312);

        g.setColor(16777215);
        g.drawString(helpTitles[helpPage], 120, top, 17);
        if (helpPage == 0) {
            g.drawString("迈是一头陷于", 120, top + rowHeight, 17);
            g.drawString("绝境欲拼死一搏的", 120, top + rowHeight * 2, 17);
            g.drawString("怒狮,他的兄弟肯", 120, top + rowHeight * 3, 17);
            g.drawString("几个月就将被以谋", 120, top + rowHeight * 4, 17);
            g.drawString("杀罪处以死刑,但", 120, top + rowHeight * 5, 17);
            g.drawString("迈坚信他是.", 120, top + rowHeight * 6, 17);
            g.drawString("被冤枉的.", 120, top + rowHeight * 7, 17);
        } else if (helpPage == 1) {
            g.drawString("在不同视角控制移动方向", 120, top + rowHeight, 17);
            g.drawString("1,4键作用相同", 120, top + rowHeight * 2, 17);
            g.drawString("2,3键作用相同", 120, top + rowHeight * 3, 17);
            g.drawString("6,9键作用相同", 120, top + rowHeight * 4, 17);
            g.drawString("7,8键作用相同", 120, top + rowHeight * 5, 17);
            g.drawString("确认键：触发剧情", 120, top + rowHeight * 6, 17);
            g.drawString("左软键：调出菜单", 120, top + rowHeight * 7, 17);
            g.drawString("右软键：调出剧情", 120, top + rowHeight * 8, 17);
        }
        g.drawString("翻页", 3, 320 - rowHeight, 0);
        g.drawString("返回", 203, 320 - rowHeight, 0);
    }

    // category < 0 shows the inventory, 0..3 the shop categories, 4 selling
    private void paintShop(Graphics g, int category) {
        // the shop rebuilds listIndices every paint: buy categories list every id in range, the
        // sell list only owned ones.
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        if (category < 0) {
            ShopMenu.draw(g, false);
        } else {
            listIndices = listItems(shopCategoryStarts[category],
                    shopCategoryEnds[category] - 1, (category < 4));
            drawPanel(g, 0, 0, panelWidth - 1, panelWidth - 1, false);
            g.setColor(12105654);
            g.drawLine(1, lineHeight + 8, panelWidth + 4, lineHeight + 8);
            g.setColor(16777215);
            g.drawString(shopCategoryNames[category], 3, 6, 20);
            String str = Integer.toString(gold);
            int goldWidth = bodyFont.stringWidth(str);
            manSprites.drawFrame(g, 28, panelWidth - goldWidth - 30, 5, 20, false);
            g.drawString(str, panelWidth - goldWidth - 5, 6, 20);
        }

        // same window rule as the battle list: cursor on the second row where possible, clamped to
        // the list.
        int first = itemCursor - 1;
        int listHeight = panelHeight - 38;
        int visibleRows = listHeight / lineHeight;
        if (listHeight % lineHeight == 0) visibleRows--;
        int rowHeight = listHeight / visibleRows;
        if (listIndices.length != 0) {
            if (first + visibleRows > listIndices.length) first = listIndices.length - visibleRows;
            if (first < 0) first = 0;
            for (int row = 0; row < visibleRows; row++) {
                int y = 32 + row * rowHeight;

                if (first + row >= listIndices.length)
                    break;
                if (first + row == itemCursor) {
                    fillBox(g, 7, 29 + row * rowHeight, panelWidth - 5, 29 + row * rowHeight + lineHeight + 5);
                }
                g.setColor((first + row == itemCursor) ? 13421670 : 16777215);
                if (first + row == itemCursor && category >= 0) {
                    g.drawLine(panelWidth - 19, y + 4, panelWidth - 19, y + 8);
                    g.drawLine(panelWidth - 18, y + 5, panelWidth - 18, y + 7);
                    g.drawLine(panelWidth - 17, y + 6, panelWidth - 17, y + 6);
                }
                // goods costing more than the gold held use the warning color; the sell list has
                // no such check.
                if (category >= 0 && category < 4 && itemPrices[listIndices[first + row]] > gold)
                    g.setColor(16275456);
                if (category < 0) {
                    g.drawString(itemNames[listIndices[first + row]], 8, y, 20);
                    g.drawString(Integer.toString(itemCounts[listIndices[first + row]]), panelWidth - 22, y, 20);
                } else {
                    g.drawString(new StringBuffer().append(itemNames[listIndices[first + row]])
                            .append(" (")
                            .append(itemCounts[listIndices[first + row]])
                            .append(")")
                            .toString(), 8, y, 20);

                    // the sell list shows half prices, matching what selling pays.
                    g.drawString(Integer.toString((category == 4) ? (itemPrices[listIndices[first + row]] >> 1) : itemPrices[listIndices[first + row]]), panelWidth - 22, y, 24);
                }
            }
        } else {
            g.setColor(16777215);
            g.drawString("空", panelWidth >> 1, 50, 17);
        }

        if (listIndices.length > visibleRows) {
            drawScrollBar(g, panelWidth - 7, 32, 3, listHeight, first,
                    listIndices.length - first - 5, 5);
        }
    }

    /**
     * advances and draws the title animation one step per paint, so its speed follows the game
     * loop's repaint rate.
     */
    private void paintTitle(Graphics g) {
        if (splashState == 2 && splashTicks < 12) splashTicks++;
        if (splashState == 2 && splashTicks % 2 == 0) {
            blinkOn = true;
        } else blinkOn = false;
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(titleImage, 0, 0, 0);
        // the scrolling background is needed only in states 0 and 1 and is released afterwards.
        if (splashState != 0 && splashState != 1) {
            scrollingBackground = null;
        } else {
            g.drawImage(scrollingBackground, 0, splashY, 0);
        }
        switch (splashState) {
            case 0:
                splashY -= 6;
                if (splashY < -137) splashState = 1;
                break;
            case 1:
                splashY += 6;
                if (splashY > -68) splashState = 2;
                break;
            case 2:
                if (blinkOn) g.drawImage(flashOverlay, 0, 0, 0);
                if (splashTicks >= 12) splashState = 3;
                break;
            case 3:
                // the menu image holds seven rows; clipping to one row and shifting the image up
                // 20 pixels per titleMenuIndex shows the selected option, which lines up when the
                // image is 140 pixels tall.
                g.drawImage(arrowImage, 120, 262, 17);
                g.setClip(120 - fontImage.getWidth() / 2, 260,
                        120, fontImage.getHeight() / 7);
                g.drawImage(fontImage, 120, 260 - titleMenuIndex * 20, 17);
                g.setClip(0, 0, getWidth(), getHeight());
                break;
            default:
                break;
        }
        if (splashState == 2 || splashState == 3) {
            g.drawImage(leftSplashImage, 0 + slideOffset - 51, 84, 17);
            g.drawImage(rightSplashImage, 240 - slideOffset + 53, 80, 17);
        }

        // the side images slide in during every state until offset 98, though they are drawn only
        // from state 2 on.
        if (slideOffset < 98) slideOffset += 2;
    }

    private void paintAbout(Graphics g) {
        int top = 20;
        g.setColor(10000535);
        g.fillRect(0, 0, 240, 320);
        g.setColor(12105654);
        g.fillRect(4, 4, 232, 312);
        g.setColor(16777215);
        g.drawString("客服电话:", 120, top + lineHeight, 17);
        g.drawString("000-00000000", 120, top + lineHeight * 2, 17);
        g.drawString("客服邮箱:", 120, top + lineHeight * 3, 17);
        g.drawString("support", 120, top + lineHeight * 4, 17);
        g.drawString("@mail.example", 120, top + lineHeight * 5, 17);
        g.drawString("返回", 203, 300, 0);
    }

    /**
     * curtains close from both edges, one pixel per paint.
     */
    public void paintWipe(Graphics g) {
        wipeProgress++;
        g.setColor(10000535);
        g.fillRect(0, 0, wipeProgress, 240);
        g.fillRect(240 - wipeProgress, 0, 240, 320);
    }

    /**
     * starts, in order, every event of the current map whose state is not negative and whose
     * conditions hold. Each match resets the probe and battle markers and runs its script; the
     * scan stops when a script pauses for input.
     */
    private void triggerEvent() {
        // nothing new starts while a script is running.
        if (eventIndex >= 0) return;
        byte stageIndex = currentStage;
        byte eventCount = stages[stageIndex].eventCount;
        for (byte i = 0; i < eventCount; i++) {
            if (stages[stageIndex].eventStates[i] >= 0 && checkEventConditions(stageIndex, i)) {
                eventIndex = i;
                eventStep = 0;
                targetX = (byte) 255;
                targetY = (byte) 255;
                defeatedEnemy = (byte) 255;
                if (!runEventScript(stageIndex, false))
                    return;
            }
        }
    }

    /**
     * every condition of the event must hold; an unknown condition type passes, and an event
     * without conditions matches whenever the anchor equals the hero position.
     */
    private boolean checkEventConditions(int stageIndex, byte eventId) {
        // no event matches while a step is animating.
        if (anchorX != heroX || anchorY != heroY) return false;
        for (byte i = 0; i < stages[stageIndex].eventConditions[eventId].length; i++) {
            byte condition = stages[stageIndex].eventConditions[eventId][i];
            switch (stages[stageIndex].conditionTypes[condition]) {
                case 1:
                    if (!initialEntry) return false;
                    break;
                // inclusive rectangle around the hero.
                case 2:
                    if (heroX > stages[stageIndex].conditionMaxX[condition] ||
                            heroX < stages[stageIndex].conditionMinX[condition] ||
                            heroY > stages[stageIndex].conditionMaxY[condition] ||
                            heroY < stages[stageIndex].conditionMinY[condition]) return false;
                    break;
                // the faced tile from the last fire press.
                case 3:
                    if (targetX != stages[stageIndex].conditionMinX[condition]) return false;
                    if (targetY != stages[stageIndex].conditionMinY[condition]) return false;
                    break;
                // flag minX must be set when minY is positive and clear otherwise.
                case 4:
                    if (eventFlags[stages[stageIndex].conditionMinX[condition]] != (stages[stageIndex].conditionMinY[condition] > 0))
                        return false;
                    break;
                // the enemy from the last won battle.
                case 5:
                    if (defeatedEnemy != stages[stageIndex].conditionMinX[condition]) return false;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    // returns false when the script stops to wait for the player
    private boolean runEventScript(int stageIndex, boolean advance) {
        // runs the commands of eventIndex from eventStep; advance skips the command just waited
        // on. Commands that only change state fall through to the next one, and when the list ends
        // the event is closed.
        if (advance) eventStep++;

        while (eventStep < stages[stageIndex].eventCommands[eventIndex].length) {
            byte command = stages[stageIndex].eventCommands[eventIndex][eventStep];
            textPage = 0;
            switch (stages[stageIndex].commandTypes[command]) {
                case 1:
                    // in chapter 2 the chapter-end command returns to the title instead of loading
                    // another chapter.
                    if (chapter == 2) {
                        loadEndTitle();
                        return false;
                    }
                    moveCounter = -5;
                    autoSaving = 1;
                    frameDelay(300);
                    // adding 101 makes the code 100 or more: the save skips the map record, and
                    // loadGame starts chapter code % 100, the next one, from its beginning, e.g.
                    // 102 after chapter 1.
                    saveGame((byte) (chapter + 101));
                    autoSaving = 0;

                    // a short wipe, then the loading screen while the next chapter loads.
                    for (transitionFrames = 1; transitionFrames <= 4; transitionFrames++) {
                        frameDelay(100);
                    }
                    transitionFrames = 0;

                    screenState = 14;

                    Stage.sprites = null;

                    for (transitionFrames = 4; transitionFrames >= 0; transitionFrames--) {
                        frameDelay(100);
                    }
                    try {
                        loadChapter((byte) (chapter + 1));
                    } catch (IOException e) {
                        screenState = 15;
                    }
                    repaint();

                    return false;
                case 2: {
                    byte flag = stages[stageIndex].commandArg1[command];
                    if (flag >= 0 && flag < eventFlags.length)
                        eventFlags[flag] = stages[stageIndex].commandArg2[command] != 0;
                    break;
                }
                // teleport: arg1 map, arg2 and arg3 position, arg4 facing; a map index out of
                // range is ignored.
                case 3: {
                    if (stages[stageIndex].commandArg1[command] < 0 || stages[stageIndex].commandArg1[command] >= mapCount)
                        break;
                    moveCounter = -5;
                    byte previousStage = currentStage;
                    currentStage = stages[previousStage].commandArg1[command];
                    heroX = stages[previousStage].commandArg2[command];
                    heroY = stages[previousStage].commandArg3[command];
                    anchorX = heroX;
                    anchorY = heroY;
                    heroFacing = stages[previousStage].commandArg4[command];
                    initialEntry = true;

                    prepareStageTiles(currentStage);
                    // a negative x keeps the previous view, with fixed starting views for maps 1
                    // and 2.
                    if (heroX >= 0) {
                        stages[currentStage].viewX = heroX;
                        stages[currentStage].viewY = heroY;
                    } else if (currentStage == 1) {
                        stages[1].viewX = 3;
                        stages[1].viewY = 4;
                    } else if (currentStage == 2) {
                        stages[2].viewY = 5;
                        stages[2].viewX = 5;
                    }
                    eventIndex = -1;
                    // entry events of the new map run at once; afterwards initialEntry is cleared,
                    // and this event returns without reaching the closing step below, so its state
                    // is left as it was.
                    if (previousStage != currentStage) triggerEvent();
                    frameDelay(200);
                    initialEntry = false;
                    return true;
                }
                // walks the hero to arg1, arg2, first along x then along y, one tile per 400 ms
                // with the mid-step pose.
                case 4: {
                    byte destX = stages[stageIndex].commandArg1[command];
                    byte destY = stages[stageIndex].commandArg2[command];

                    frameDelay(200);

                    while (heroX != destX) {
                        heroFacing = (heroX > destX) ? (byte) 1 : (byte) 5;
                        // d / |d| is +1 or -1 toward the destination.
                        heroX += (destX - heroX) / Math.abs(destX - heroX);

                        stages[stageIndex].viewX = heroX;
                        stages[stageIndex].viewY = heroY;

                        frameDelay(200);
                        heroFacing = (heroFacing == 1) ? (byte) 0 : (byte) 4;

                        anchorX = heroX;

                        frameDelay(200);
                    }
                    while (heroY != destY) {
                        heroFacing = (heroY > destY) ? (byte) 3 : (byte) 7;
                        heroY += (destY - heroY) / Math.abs(destY - heroY);

                        stages[stageIndex].viewX = heroX;
                        stages[stageIndex].viewY = heroY;

                        frameDelay(200);
                        heroFacing = (heroFacing == 3) ? (byte) 2 : (byte) 6;

                        anchorY = heroY;

                        frameDelay(200);
                    }
                    break;
                }
                // pans the view one tile per 200 ms, x first.
                case 5: {
                    byte destX = stages[stageIndex].commandArg1[command];
                    byte destY = stages[stageIndex].commandArg2[command];
                    // -1 focuses on an npc, or on the hero when no npc is given
                    if (destX == -1) {
                        if (destY != -1) {
                            destX = stages[stageIndex].npcX[destY];
                            destY = stages[stageIndex].npcY[destY];
                        } else {
                            destX = heroX;
                            destY = heroY;
                        }
                    }
                    while (stages[stageIndex].viewX > destX) {
                        stages[stageIndex].viewX--;
                        frameDelay(200);
                    }
                    while (stages[stageIndex].viewX < destX) {
                        stages[stageIndex].viewX++;
                        frameDelay(200);
                    }
                    while (stages[stageIndex].viewY > destY) {
                        stages[stageIndex].viewY--;
                        frameDelay(200);
                    }
                    while (stages[stageIndex].viewY < destY) {
                        stages[stageIndex].viewY++;
                        frameDelay(200);
                    }
                    break;
                }
                // 6, 7 and 8 pause the script until fire or -6 in handleMapKey.
                case 6:
                    textPage = 0;
                    frameDelay(200);
                    return false;
                case 7:
                    textPage = 0;
                    frameDelay(200);
                    return false;
                case 8:
                    textPage = 0;
                    frameDelay(200);
                    return false;
                case 9:
                    // sets tile [arg1][arg2] to arg3.
                    stages[stageIndex].tiles[stages[stageIndex].commandArg1[command]][stages[stageIndex].commandArg2[command]] = stages[stageIndex].commandArg3[command];
                    frameDelay(200);
                    break;
                case 10:
                    stages[stageIndex].objectSprites[stages[stageIndex].commandArg1[command]] = stages[stageIndex].commandArg2[command];
                    dirtyFlag = -1;
                    frameDelay(200);
                    break;
                case 11:
                    stages[stageIndex].objectFlags[stages[stageIndex].commandArg1[command]] = stages[stageIndex].commandArg2[command];
                    dirtyFlag = -1;
                    frameDelay(200);
                    break;
                case 12:
                    // values from 40 on give gold, lower ones an item
                    if (stages[stageIndex].commandArg1[command] >= 40) {
                        // e.g. 45 gives (45 - 40) * 10 = 50 gold.
                        gold += (stages[stageIndex].commandArg1[command] - 40) * 10;
                        break;
                    }
                    if (stages[stageIndex].commandArg1[command] >= 0
                            && stages[stageIndex].commandArg1[command] < itemCounts.length
                            && itemCounts[stages[stageIndex].commandArg1[command]] < 99)
                        itemCounts[stages[stageIndex].commandArg1[command]]++;
                    break;
                case 13:
                    // the battle screen is set up and the script continues with the next command
                    // in this same call.
                    startBattle(stages[stageIndex].commandArg1[command], stages[stageIndex].commandArg2[command]);
                    break;
                case 14:
                    // opens the shop for category arg1 and pauses; leaving the shop resumes the
                    // script.
                    uiState = 9;
                    uiCursor = stages[stageIndex].commandArg1[command];
                    itemCursor = 0;
                    return false;
                case 15:
                    return false;
                case 17:
                    // 99 levels the second role up to the first's level and sets its experience to
                    // that level's threshold; other values add arg2 to stat slot arg1.
                    if (stages[stageIndex].commandArg1[command] == 99) {
                        while (playerStats[10] < playerStats[0])
                            applyLevelUps((byte) 1);
                        playerStats[31] = playerExpThresholds[playerStats[10]];
                        break;
                    }
                    if (stages[stageIndex].commandArg1[command] >= 0
                            && stages[stageIndex].commandArg1[command] < playerStats.length)
                        playerStats[stages[stageIndex].commandArg1[command]] += stages[stageIndex].commandArg2[command];
                    break;
                case 18:
                    heroFacing = stages[stageIndex].commandArg1[command];
                    break;
                case 19:
                    narrationText = stages[stageIndex].text.substring(stages[stageIndex].textStarts[stages[stageIndex].commandArg1[command]],
                            stages[stageIndex].textEnds[stages[stageIndex].commandArg1[command]] + 1);
                    break;
                case 20:
                    if (stages[stageIndex].commandArg1[command] >= 0
                            && stages[stageIndex].commandArg1[command] < learnedSkills.length)
                        learnedSkills[stages[stageIndex].commandArg1[command]] = 1;
                    break;
                case 21:
                    partyStage = stages[stageIndex].commandArg1[command];
                    break;
                default:
                    break;
            }

            eventStep++;
        }

        // state 0 marks a one-time event, disabled once finished; other non-negative states let it
        // run again.
        if (stages[stageIndex].eventStates[eventIndex] == 0)
            stages[stageIndex].eventStates[eventIndex] = -1;
        eventIndex = -1;
        return true;
    }

    // record 1 holds the progress, record 2 the narration text, record 3 the map states (only below 100)
    private void saveGame(byte chapterCode) {
        // the store is recreated so the records get ids 1, 2 and 3, which loadGame reads; any
        // store or stream error ends the save silently.
        try {
            RecordStore.deleteRecordStore("YangJianRMS");
        } catch (RecordStoreException re) {
        }
        try {
            RecordStore rs = RecordStore
                    .openRecordStore("YangJianRMS", true);

            // 176 bytes: 0 chapter code, 1 map, 2..3 position, 4 party size, 5 narration length,
            // 6..7 gold, 8..47 stats 0..19, 48..51 experience, 52..82 item counts 1..31, 83..88
            // equipment, 89..102 skills, 103..166 flags, 167..174 current hp and stamina again,
            // 175 facing.
            byte[] data = new byte[176];
            data[0] = chapterCode;

            data[1] = currentStage;
            data[2] = heroX;
            data[3] = heroY;
            data[4] = partyStage;

            data[5] = (byte) (narrationText.getBytes()).length;
            // numbers are split base 100, e.g. 1234 gold is stored as 12 and 34.
            data[6] = (byte) (gold / 100);
            data[7] = (byte) (gold % 100);
            for (int i = 0; i < 20; i++) {
                data[8 + i * 2] = (byte) (playerStats[i] / 100);
                data[8 + i * 2 + 1] = (byte) (playerStats[i] % 100);
            }

            // experience reaches 28000: hundreds above 255 carry 100 into the second byte, lower values keep their bytes
            data[48] = (byte) (playerStats[30] / 100);
            // e.g. 27000: data[48] = (byte) 270 = 14 and data[49] = 0 + 1 * 100 = 100; loadGame
            // rebuilds 14 * 100 + 0 + 25600 = 27000.
            data[49] = (byte) (playerStats[30] % 100 + playerStats[30] / 25600 * 100);
            data[50] = (byte) (playerStats[31] / 100);
            data[51] = (byte) (playerStats[31] % 100 + playerStats[31] / 25600 * 100);
            for (int i = 1; i < 32; i++) {
                data[51 + i] = itemCounts[i];
            }

            for (int i = 0; i < 6; i++) {
                data[83 + i] = equippedItems[i];
            }

            for (int i = 0; i < 14; i++) {
                data[89 + i] = learnedSkills[i];
            }

            for (int i = 0; i < 64; i++) {
                data[103 + i] = eventFlags[i] ? (byte) 1 : (byte) 0;
            }

            data[167] = (byte) (playerStats[2] / 100);
            data[168] = (byte) (playerStats[2] % 100);
            data[169] = (byte) (playerStats[4] / 100);
            data[170] = (byte) (playerStats[4] % 100);
            data[171] = (byte) (playerStats[12] / 100);
            data[172] = (byte) (playerStats[12] % 100);
            data[173] = (byte) (playerStats[14] / 100);
            data[174] = (byte) (playerStats[14] % 100);

            data[175] = heroFacing;
            rs.addRecord(data, 0, data.length);

            // record 2 holds the narration text as modified UTF-8.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dio = new DataOutputStream(bo);
            dio.writeUTF(narrationText);
            byte[] textData = bo.toByteArray();
            rs.addRecord(textData, 0, textData.length);

            // record 3 holds every map's tiles row by row, then its objectSprites, objectFlags and
            // eventStates; loadGame reads them back with sizes from the freshly loaded chapter, so
            // the layout must match the chapter files.
            if (chapterCode < 100) {
                bo.reset();
                for (int i = 0; i < mapCount; i++) {
                    for (byte row = 0; row < stages[i].rows; row++)
                        for (byte col = 0; col < stages[i].cols; col++)
                            dio.writeByte(stages[i].tiles[row][col]);
                    dio.write(stages[i].objectSprites);
                    dio.write(stages[i].objectFlags);
                    dio.write(stages[i].eventStates);
                }
                byte[] mapData = bo.toByteArray();
                rs.addRecord(mapData, 0, mapData.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException re) {
        } catch (IOException io) {
        }
    }

    /**
     * restores a save when one exists: loadChapter rebuilds the chapter from its files first, then
     * the record overwrites position, flags, party, stats, inventory and maps. Afterwards the
     * music preference is reloaded and the player restarted or stopped.
     */
    private void loadGame() {
        if (hasRecordStore("YangJianRMS")) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("YangJianRMS", false);
                byte[] data = rs.getRecord(1);

                // codes of 100 and more come from chapter-end autosaves and hold the next chapter
                // plus 100.
                loadChapter((byte) (data[0] % 100));
                // a manual save restores position and all flags; an autosave keeps the chapter's
                // start position and only flags 0..9.
                if (data[0] < 100) {
                    currentStage = data[1];
                    heroX = data[2];
                    heroY = data[3];
                    for (int i = 0; i < 64; i++) {
                        eventFlags[i] = (data[103 + i] == 1);
                    }
                } else {
                    for (int i = 0; i < 10; i++) {
                        eventFlags[i] = (data[103 + i] == 1);
                    }
                }
                partyStage = data[4];
                gold = (short) (data[6] * 100 + data[7]);
                for (int i = 0; i < 20; i++) {
                    playerStats[i] = (short) (data[8 + i * 2] * 100 + data[8 + i * 2 + 1]);
                }

                // & 0xFF undoes the byte sign; saveGame shows the experience encoding.
                playerStats[30] = (short) ((data[48] & 0xFF) * 100 + (data[49] & 0xFF) % 100 + (data[49] & 0xFF) / 100 * 25600);
                playerStats[31] = (short) ((data[50] & 0xFF) * 100 + (data[51] & 0xFF) % 100 + (data[51] & 0xFF) / 100 * 25600);
                // current hp and stamina are rewritten from their own copies after the stats loop.
                playerStats[2] = (short) (data[167] * 100 + data[168]);
                playerStats[4] = (short) (data[169] * 100 + data[170]);
                playerStats[12] = (short) (data[171] * 100 + data[172]);
                playerStats[14] = (short) (data[173] * 100 + data[174]);
                heroFacing = data[175];

                for (int i = 1; i < 32; i++) {
                    itemCounts[i] = data[51 + i];
                }

                for (int i = 0; i < 6; i++) {
                    equippedItems[i] = data[83 + i];
                }

                for (int i = 0; i < 14; i++) {
                    learnedSkills[i] = data[89 + i];
                }

                byte[] textData = rs.getRecord(2);
                narrationText = new DataInputStream(new ByteArrayInputStream(textData)).readUTF();

                // map states exist only in manual saves.
                if (data[0] < 100) {
                    byte[] mapData = rs.getRecord(3);
                    ByteArrayInputStream bi = new ByteArrayInputStream(mapData);
                    DataInputStream dii = new DataInputStream(bi);

                    for (int i = 0; i < mapCount; i++) {
                        for (byte row = 0; row < stages[i].rows; row++) {
                            for (byte col = 0; col < stages[i].cols; col++) {
                                stages[i].tiles[row][col] = dii.readByte();
                            }
                        }
                        dii.read(stages[i].objectSprites);
                        dii.read(stages[i].objectFlags);
                        dii.read(stages[i].eventStates);
                    }
                }

                // the view and the loaded frames follow the restored position.
                anchorX = heroX;
                anchorY = heroY;
                stages[currentStage].viewX = heroX;
                stages[currentStage].viewY = heroY;
                prepareStageTiles(currentStage);
            } catch (IOException io) {
                // a failed chapter load shows the error screen, and a released key is dropped so
                // it does not act there.
                screenState = 15;

                repaint();

                if (keyUp)
                    pendingKey = -1000;
            } catch (RecordStoreException e) {
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                        rs = null;
                    }
                } catch (RecordStoreException e) {
                }
            }
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("sound", false);
            byte[] b = rs.getRecord(1);
            soundEnabled = b[0] == 1;
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            soundEnabled = true;
        }
        // any failure, such as no player existing yet, is ignored.
        try {
            if (soundEnabled) {
                bgmPlayer.setMediaTime(0L);
                bgmPlayer.start();
            } else {
                bgmPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * opens name under the asset base address over HTTP and returns its stream; closing the
     * connection object leaves an already opened stream usable. Any failure, including a
     * SecurityException when the connection is refused, becomes an IOException.
     */
    private static InputStream openRemoteStream(String name) throws IOException {
        HttpConnection hc = null;
        InputStream is = null;
        try {
            hc = (HttpConnection) Connector.open(new StringBuffer().append("http://assets.example/rpg/").append(name).toString());
            is = hc.openInputStream();
        } catch (IOException e) {
        } catch (SecurityException e) {
        }
        if (hc != null) {
            try {
                hc.close();
                hc = null;
            } catch (IOException e) {
            }
        }
        if (is == null) throw new IOException();

        return is;
    }

    /**
     * draws the screen for screenState; the stripe wipe is painted last so it covers any screen.
     */
    protected void paint(Graphics g) {
        g.setFont(bodyFont);

        switch (screenState) {
            case 1:
                paintMap(g);
                break;
            case 2:
                paintBattle(g);

                if (gameOver) {
                    // the failure message stays for 30 paints, each repaint() requesting the next,
                    // then the title returns.
                    if (gameOverTimer < 30) {
                        gameOverTimer++;
                        drawCenterText(g, "逃狱失败");
                    }
                    if (gameOverTimer == 30) {
                        gameOver = false;
                        gameOverTimer = 0;
                        loadEndTitle();
                    }
                    repaint();
                }
                break;
            case 11:
                paintTitle(g);
                break;
            case 12:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(titleImage, 120, 160, 3);
                break;
            case 13:
                paintHelp(g);
                break;
            case 14:
                paintLoading(g);
                break;
            case 15:
                paintError(g);
                break;
            case 16:
                paintSettings(g);
                break;
            case 17:
                paintAbout(g);
                break;
            case 18:
                // the curtain runs for 120 paints, then the title shows.
                if (wipeProgress <= 120) {
                    paintWipe(g);
                    break;
                }
                wipeProgress = 0;
                screenState = 11;
                break;
            case 31:
                paintEndScreen(g);
                break;
            // payment screen: promo image, the scrolling text clipped above the two bottom lines,
            // the sent count and the soft key labels.
            case 111:
                g.setColor(0);
                g.fillRect(0, 0, 241, 321);
                textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setColor(16777215);
                g.setFont(textFont);
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(promoImage, 0, 0, 0);

                g.setColor(16777215);
                g.setClip(0, 0, 240, 320 - 2 * lineHeight - 7);

                for (int i = 0; i < storyLines.length; i++) {
                    g.drawString(storyLines[i], 1, storyY + i * lineHeight + scrollOffset, 0);
                }

                g.setClip(0, 0, 240, 320);
                g.drawString(new StringBuffer().append("已发送").append(smsSentCount).append("/3条").toString(), 120, 320 - 2 * lineHeight - 4, 17);
                g.drawString("确定", 0, 320 - 1 * lineHeight - 1, 0);
                g.drawString("返回", 205, 320 - 1 * lineHeight - 1, 0);
                break;
            default:
                break;
        }
        if (transitionFrames > 0) {
            paintTransition(g);
        }
    }

    /**
     * music setting screen; confirm toggles it.
     */
    private void paintSettings(Graphics g) {
        g.setColor(10000535);
        g.fillRect(0, 0, 240, 320);
        g.setColor(12105654);
        g.fillRect(4, 4, 232, 312);
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("音乐:    ").append(soundEnabled ? "开" : "关").toString(), 120, 150, 17);
        g.drawString("设置", 2, 320 - lineHeight - 1, 0);
        g.drawString("返回", 203, 320 - lineHeight - 1, 0);
    }

    /**
     * repeats behave like presses, so held keys keep acting.
     */
    protected void keyRepeated(int key) {
        pendingKey = key;
        keyUp = false;
    }

    /**
     * runs on the event thread and only records the key; the game thread acts on pendingKey.
     */
    protected void keyPressed(int key) {
        pendingKey = key;
        keyUp = false;
        // '#' raises the first role's stats to at least 120
        if (key == KEY_POUND) {
            if (playerStats[1] < 120) playerStats[1] = 120;
            if (playerStats[2] < 120) playerStats[2] = playerStats[1];
            if (playerStats[3] < 120) playerStats[3] = 120;
            if (playerStats[4] < 120) playerStats[4] = playerStats[3];
            if (playerStats[5] < 120) playerStats[5] = 120;
            if (playerStats[6] < 120) playerStats[6] = 120;
            if (playerStats[7] < 120) playerStats[7] = 120;
            if (playerStats[8] < 120) playerStats[8] = 120;
        }
    }

    /**
     * the game thread clears pendingKey after its next handling only when this was seen.
     */
    protected void keyReleased(int key) {
        keyUp = true;
    }

    /**
     * maps a key to an action and dispatches it by screenState; returns false when there is
     * nothing to do, letting run idle. -1000 is still processed while initialEntry is set, so map
     * entry events can fire.
     */
    private boolean handleKeyInput(int key) {
        if (key == -1000 && !initialEntry) return false;
        int action = 0;
        // soft keys pass through, the keys 3, 1, 9 and 7 act as up, left, right and down
        if (key != -1000 && key != -6 && key != 22 && key != -7 && key != 21) {
            try {
                // getGameAction can throw for a code it does not know; action then stays 0.
                action = getGameAction(key);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (key == KEY_NUM3) {
                action = 1;
            } else if (key == KEY_NUM1) {
                action = 2;
            } else if (key == KEY_NUM9) {
                action = 5;
            } else if (key == KEY_NUM7) {
                action = 6;
            }
        } else {
            action = key;
        }

        // only walking directions on the map keep repeating while held; every other key counts as
        // released and acts once.
        if (screenState != 1 || uiState != 0 || (action != 2 && action != 5 && action != 1 && action != 6)) {
            keyUp = true;
        }
        switch (screenState) {
            case 1:
                handleMapKey(action);
                break;
            case 2:
                handleBattleKey(action);
                break;
            case 11:
                if (splashState == 3) {
                    switch (action) {
                        case -6:
                        case 8:
                        case 22:
                            switch (titleMenuIndex) {
                                case 0:
                                    // until the payment is complete the start entry leads to the
                                    // payment screen.
                                    if (startCount == 0) {
                                        try {
                                            promoImage = Image.createImage("/111.png");
                                        } catch (Exception e) {
                                        }
                                        screenState = 111;
                                        break;
                                    }
                                    // title images are released before the game loads.
                                    titleImage = null;
                                    leftSplashImage = null;
                                    rightSplashImage = null;
                                    scrollingBackground = null;
                                    flashOverlay = null;
                                    arrowImage = null;
                                    fontImage = null;
                                    System.gc();
                                    startNewGame();
                                    break;
                                case 1:
                                    titleImage = null;
                                    leftSplashImage = null;
                                    rightSplashImage = null;
                                    scrollingBackground = null;
                                    flashOverlay = null;
                                    arrowImage = null;
                                    fontImage = null;
                                    System.gc();
                                    loadGame();
                                    break;
                                case 2:
                                    screenState = 16;
                                    break;
                                case 3:
                                    screenState = 13;
                                    helpPage = 0;
                                    break;
                                case 4:
                                    screenState = 17;
                                    break;
                                case 5:
                                    // ends run's loop, which then destroys the MIDlet.
                                    exitRequested = true;
                                    break;
                                case 6:
                                    try {
                                        RPGMIDlet.instance.platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
                                    } catch (ConnectionNotFoundException e) {
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            titleMenuIndex--;
                            // continue (1) is skipped when no save store exists.
                            if (titleMenuIndex == 1 && !hasRecordStore("YangJianRMS")) titleMenuIndex--;
                            if (titleMenuIndex == -1) titleMenuIndex = 5;
                            break;
                        case 5:
                            titleMenuIndex++;
                            if (titleMenuIndex == 1 && !hasRecordStore("YangJianRMS")) titleMenuIndex++;
                            if (titleMenuIndex == 6) titleMenuIndex = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 12:
                // any key, including the key the splash injects at tick 30, opens the title.
                loadTitleImages();
                break;
            case 13:
                switch (action) {
                    case -7:
                    case 21:
                        screenState = 11;
                        wipeProgress = 0;
                        break;
                    case -6:
                    case 22:
                        // -6 or 22 flips between the two help pages.
                        helpPage = 1 - helpPage;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                if (action != -7 && action != 21) break;
                loadEndTitle();
                break;
            case 16:
                switch (action) {
                    case -7:
                    case 21:
                        screenState = 11;
                        wipeProgress = 0;
                        break;
                    case -6:
                    case 8:
                    case 22:
                        soundEnabled = !soundEnabled;
                        try {
                            RecordStore.deleteRecordStore("sound");
                        } catch (RecordStoreException re) {
                        }
                        try {
                            RecordStore rs = RecordStore.openRecordStore("sound", true);

                            byte[] b = new byte[1];
                            b[0] = (soundEnabled ? (byte) 1 : (byte) 0);
                            rs.addRecord(b, 0, b.length);
                            rs.closeRecordStore();

                        } catch (RecordStoreException e) {
                        }
                        try {
                            if (soundEnabled) {
                                InputStream is = getClass().getResourceAsStream("1.mid");
                                try {
                                    if (bgmPlayer != null) {
                                        bgmPlayer.close();
                                        bgmPlayer = null;
                                    }
                                    bgmPlayer = Manager.createPlayer(is, "audio/midi");
                                    bgmPlayer.setLoopCount(-1);
                                    bgmPlayer.start();

                                } catch (Exception e) {
                                }
                            } else {
                                if (bgmPlayer != null) {
                                    bgmPlayer.close();
                                    bgmPlayer = null;
                                    System.gc();
                                }
                            }
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                if (action != -7 && action != 21) break;
                wipeProgress = 0;
                screenState = 11;
                break;
            case 111:
                switch (action) {
                    // back returns to the title without sending.
                    case -7:
                        loadEndTitle();
                        wipeProgress = 0;
                        break;
                    case -6:
                    case 8:
                        // confirm sends the messages still due, starting from smsSentCount and
                        // saving it after each success; a failed send returns to the title, so a
                        // later attempt resumes there. When the third succeeds startCount is
                        // stored and a new game starts.
                        if (smsSentCount == 0) {
                            if (sendSms(smsNumber, smsCommand)) {
                                smsSentCount++;
                                saveSmsProgress();
                                if (sendSms(smsNumber, smsCommand)) {
                                    smsSentCount++;
                                    saveSmsProgress();
                                    if (sendSms(smsNumber, smsCommand)) {
                                        smsSentCount++;
                                        saveSmsProgress();
                                        storyLines = wrapText(introText, 235, textFont, '\n');
                                        storyY = 1;
                                        startCount++;

                                        try {
                                            RecordStore.deleteRecordStore("starttimeml");
                                        } catch (RecordStoreException ee) {
                                        }
                                        try {
                                            RecordStore rs = RecordStore.openRecordStore("starttimeml", true);
                                            byte[] record = new byte[1];
                                            record[0] = startCount;
                                            rs.addRecord(record, 0, record.length);
                                            rs.closeRecordStore();
                                        } catch (RecordStoreException e) {
                                        }
                                        titleImage = null;
                                        leftSplashImage = null;
                                        rightSplashImage = null;
                                        scrollingBackground = null;
                                        flashOverlay = null;
                                        arrowImage = null;
                                        fontImage = null;
                                        System.gc();
                                        startNewGame();
                                    } else {
                                        loadEndTitle();
                                        wipeProgress = 0;
                                    }
                                } else {
                                    loadEndTitle();
                                    wipeProgress = 0;
                                }
                            } else {
                                loadEndTitle();
                                wipeProgress = 0;
                            }
                        }

                        if (smsSentCount == 1) {
                            if (sendSms(smsNumber, smsCommand)) {
                                smsSentCount++;
                                saveSmsProgress();
                                if (sendSms(smsNumber, smsCommand)) {
                                    smsSentCount++;
                                    saveSmsProgress();
                                    storyLines = wrapText(introText, 235, textFont, '\n');
                                    storyY = 1;
                                    startCount++;

                                    try {
                                        RecordStore.deleteRecordStore("starttimeml");
                                    } catch (RecordStoreException ee) {
                                    }
                                    try {
                                        RecordStore rs = RecordStore.openRecordStore("starttimeml", true);
                                        byte[] record = new byte[1];
                                        record[0] = startCount;
                                        rs.addRecord(record, 0, record.length);
                                        rs.closeRecordStore();
                                    } catch (RecordStoreException e) {
                                    }
                                    titleImage = null;
                                    leftSplashImage = null;
                                    rightSplashImage = null;
                                    scrollingBackground = null;
                                    flashOverlay = null;
                                    arrowImage = null;
                                    fontImage = null;
                                    System.gc();
                                    startNewGame();
                                } else {
                                    loadEndTitle();
                                    wipeProgress = 0;
                                }
                            } else {
                                loadEndTitle();
                                wipeProgress = 0;
                            }
                        }

                        if (smsSentCount == 2) {
                            if (sendSms(smsNumber, smsCommand)) {
                                smsSentCount++;
                                saveSmsProgress();
                                storyLines = wrapText(introText, 235, textFont, '\n');
                                storyY = 1;
                                startCount++;

                                try {
                                    RecordStore.deleteRecordStore("starttimeml");
                                } catch (RecordStoreException ee) {
                                }
                                try {
                                    RecordStore rs = RecordStore.openRecordStore("starttimeml", true);
                                    byte[] record = new byte[1];
                                    record[0] = startCount;
                                    rs.addRecord(record, 0, record.length);
                                    rs.closeRecordStore();
                                } catch (RecordStoreException e) {
                                }
                                titleImage = null;
                                leftSplashImage = null;
                                rightSplashImage = null;
                                scrollingBackground = null;
                                flashOverlay = null;
                                arrowImage = null;
                                fontImage = null;
                                System.gc();
                                startNewGame();
                            } else {
                                loadEndTitle();
                                wipeProgress = 0;
                            }
                        }

                        // with all three already sent, confirm starts the game directly.
                        if (smsSentCount == 3) {
                            titleImage = null;
                            leftSplashImage = null;
                            rightSplashImage = null;
                            scrollingBackground = null;
                            flashOverlay = null;
                            arrowImage = null;
                            fontImage = null;
                            System.gc();
                            startNewGame();
                        }
                        break;
                    // up and down scroll the text by 10 pixels.
                    case 1:
                        scrollOffset += 10;
                        if (scrollOffset > 3200) scrollOffset = 0;
                        break;
                    case 6:
                        scrollOffset -= 10;
                        if (scrollOffset < -3200) scrollOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // each handled key repaints and waits, so keys act at most every 200 ms.
        frameDelay(200);

        if (keyUp) pendingKey = -1000;
        return true;
    }

    /**
     * loads the full title set and resets the menu; splashState is left as it is, 0 on first use,
     * so the scroll animation plays.
     */
    private void loadTitleImages() {
        titleImage = loadImage("/title.png");
        arrowImage = loadImage("/arrow.png");
        fontImage = loadImage("/font.png");
        leftSplashImage = loadImage("/1.png");
        rightSplashImage = loadImage("/2.png");
        scrollingBackground = loadImage("/3.png");
        flashOverlay = loadImage("/4.png");

        titleMenuIndex = 0;
        screenState = 11;
    }

    /**
     * returns to the title with the menu showing at once (splashState 3), loading only the images
     * that state draws.
     */
    private void loadEndTitle() {
        titleImage = loadImage("/title1.png");
        leftSplashImage = loadImage("/1.png");
        rightSplashImage = loadImage("/2.png");
        arrowImage = loadImage("/arrow.png");
        fontImage = loadImage("/font.png");
        splashState = 3;
        titleMenuIndex = 0;
        screenState = 11;
    }

    /**
     * a failed load of chapter 0 shows the error screen.
     */
    private void startNewGame() {
        initNewGameState();
        try {
            loadChapter((byte) 0);
        } catch (IOException e) {
            screenState = 15;

            repaint();
        }
    }

    /**
     * the first call runs the game: sprite loading, the splash wait, music, then the input loop
     * until exit. Threads started later by loadChapter only repaint the loading screen.
     */
    public void run() {
        try {
            // further threads only animate the loading screen
            if (threadStarted) {
                while (screenState == 14) {
                    repaint();
                    blinkToggle = !blinkToggle;
                    Thread.sleep(100L);
                }
                return;
            }
            threadStarted = true;
            loadManSprites();
            // the splash waits up to 40 ticks of 100 ms for a key; from tick 11 it shows the
            // second splash image, and at tick 30 it injects KEY_NUM5, which ends the wait.
            while (pendingKey == -1000 && startFrames < 40) {
                startFrames++;
                if (startFrames > 10) {
                    titleImage = loadImage("/sp.png");
                }
                repaint();
                Thread.sleep(100L);
                if (startFrames == 30) {
                    pendingKey = KEY_NUM5;
                }
            }
            if (soundEnabled) {
                InputStream is = getClass().getResourceAsStream("1.mid");
                try {
                    if (bgmPlayer != null) {
                        bgmPlayer.close();
                        bgmPlayer = null;
                    }
                    bgmPlayer = Manager.createPlayer(is, "audio/midi");
                    bgmPlayer.setLoopCount(-1);
                    bgmPlayer.start();

                } catch (Exception e) {
                }
            }
            // a handled key loops at once; otherwise battles repaint every 300 ms, the title,
            // about, help and settings screens every 150 ms, and other screens just wait 100 ms.
            while (!exitRequested) {
                if (handleKeyInput(pendingKey)) continue;
                if (screenState == 2) {
                    repaint();
                    Thread.sleep(300L);
                    needRedraw = false;
                    continue;
                }
                if (screenState == 11 || screenState == 17 || screenState == 13 ||
                        screenState == 16) {
                    repaint();
                    Thread.sleep(50L);
                }

                Thread.sleep(100L);
            }

            RPGMIDlet.instance.destroyApp(true);
        } catch (InterruptedException e) {
        }
    }

    /**
     * repaints and services the repaint on the calling thread, then sleeps the rest of millis, so
     * each call lasts at least millis; e.g. a 30 ms paint in a 200 ms call sleeps 170 ms. All
     * animation is paced this way.
     */
    private void frameDelay(int millis) {
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed < millis) try {
            Thread.sleep(millis - elapsed);
        } catch (InterruptedException e) {
        }
    }

    private static int randomInt(int bound) {
        // >>> 1 clears the sign bit, so the result lies in 0 .. bound - 1; bound must be positive,
        // as 0 throws ArithmeticException.
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * listRecordStores returns null when the MIDlet has no stores.
     */
    private static boolean hasRecordStore(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (byte i = 0; i < names.length; i++)
                if (names[i].equals(name)) return true;
            return false;
        }
        return false;
    }

    /**
     * null when the image cannot be read.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * splits text into lines no wider than maxWidth, also breaking at separator, which is dropped.
     * A separator at a line start gives an empty line, one trailing separator adds none, and a
     * glyph wider than maxWidth still gets its own line. E.g. with 10 characters fitting, 25 plain
     * characters give lines of 10, 10 and 5.
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char separator) {
        Vector vector = new Vector();
        int i = 0, length = text.length();
        while (i < length) {
            if (text.charAt(i) == separator) {
                vector.addElement("");
                i++;
                continue;
            }
            boolean split = false;
            for (int n = 1; i + n < length; n++) {
                if (text.charAt(i + n) == separator) {
                    vector.addElement(text.substring(i, i + n));
                    i = i + n + 1;
                    split = true;
                    break;
                }
                // the candidate is chars i .. i + n; once it is too wide the line ends before char
                // i + n.
                if (font.charsWidth(text.toCharArray(), i, n + 1) > maxWidth) {
                    vector.addElement(text.substring(i, i + n));
                    i = i + n;
                    split = true;
                    break;
                }
            }
            if (!split) {
                vector.addElement(text.substring(i));
                break;
            }
        }
        int size = vector.size();
        String[] lines = new String[size];
        for (int n = 0; n < size; n++)
            lines[n] = (String) vector.elementAt(n);
        return lines;
    }

    /**
     * music stops while hidden, and a held key counts as released.
     */
    protected void hideNotify() {
        if (bgmPlayer != null && soundEnabled) {
            bgmPlayer.close();
            bgmPlayer = null;
            System.gc();
        }
        keyUp = true;
    }

    protected void showNotify() {
        // on the splash screen music has not started yet and stays off.
        if (screenState != 12) {
            if (bgmPlayer != null && soundEnabled) {
                try {
                    bgmPlayer.setMediaTime(0L);
                    bgmPlayer.start();
                } catch (Exception e) {
                }
            }

            if (soundEnabled) {
                InputStream is = getClass().getResourceAsStream("1.mid");
                try {
                    if (bgmPlayer != null) {
                        bgmPlayer.close();
                        bgmPlayer = null;
                    }
                    bgmPlayer = Manager.createPlayer(is, "audio/midi");
                    bgmPlayer.setLoopCount(-1);
                    bgmPlayer.start();
                } catch (Exception e) {
                }
            }
        }

        needRedraw = true;
        repaint();
    }

    private void paintEndScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(255, 255, 255);
        g.drawString("迈克是否能成功", 120, 80, 17);
        g.drawString("帮助被陷害的哥哥", 120, 100, 17);
        g.drawString("逃出监狱?", 120, 120, 17);

        g.drawString("感谢支持国产游戏", 120, 180, 17);
        g.drawString("如继续游戏", 120, 200, 17);
        g.drawString("2元/条,不重复收费", 120, 220, 17);
        g.drawString("确定", 2, 320 - lineHeight - 1, 0);
        g.drawString("取消", 210, 320 - lineHeight - 1, 0);
    }
}
