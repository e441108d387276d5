import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {

    private Random random;
    public static final short[] codes = {101, 30, 0, 76, 94, 94, 0};
    private int scrollX = 0;
    private int scrollY = 0;
    private int cutsceneFrame = 0;
    private static boolean isSoundPlaying;
    public boolean _gameScreenPaused = true;
    private int m_prevHangedChapter = 0;
    private byte m_guardianTileIdAlt = 5;
    private byte m_guardianTileId = 6;
    // current level; -1 when no progress has been saved yet
    private int levelIndex = 0;
    // fixed-point player position (shifted left by 8)
    private int m_playerX = 0;
    private int m_playerY = 10;
    private int m_playerHp = 100;
    private int m_playTicks = 0;
    private int[] m_weaponAmmo = new int[12];
    private int m_savedCounter = 0;
    private int m_stageCounter = 0;
    // 2 means the player position is saved instead of a checkpoint entity's
    private int m_stageMode = 0;
    private int stageState = 0;
    private boolean death_anim = false;
    private int settingsFlag;
    private byte levelProgress = -1;
    // per level: six score values
    private int[][] m_levelScores = new int[5][6];
    private int highScore;
    private int[] levelRecords = {0, 0, 0, 0, 0};
    // level entity list
    private short[][] m_levelEntities;
    private int m_selectedIndex;
    private int m_highlightIndex;
    private int[] m_threatResets;
    private int[] m_threatLevels;
    private int[] m_bossBulletX;
    private int[] m_bossBulletY;
    private int m_bossBulletCount;
    private int m_bossIsVulnerable;
    private int m_bossPhase;
    private int m_bossAnimFrame;
    private int m_bossAnimTimer;
    private int m_bossFacingDir;
    private int m_bossAnimSpeed;
    private int m_bossHopCooldown;
    private int m_bossLaserCooldown;
    private boolean m_bossWantsMinions;
    private boolean shouldUpdateViewport;
    private boolean m_playerFacingLeft;
    private boolean m_bossHasHeavyShell;
    private boolean m_bossUsesLaser;
    private int m_bossHp;
    private int m_bossX;
    private int m_bossY;
    private int m_bossActionIndex;
    private int m_bossTimer;
    // number of per-level flag bytes
    private int m_levelFlagCount;
    private byte[][] m_levelFlags;

    // random value in [min, max]
    private int randomBetween(int min, int max) {
        // The range counts both ends, so min 3 and max 5 give a range of 3 and results 3, 4 or 5.
        // When max is min - 1 the range is 0, and the result is min without touching the
        // generator.
        int range = 1 + (max - min);
        // The remainder is taken before Math.abs, so it lies within (-range, range) and its
        // absolute value stays below range.
        return (range == 0 ? 0 : Math.abs(random.nextInt() % range)) + min;
    }

    // mode 0 loads, mode 1 saves the level progress
    private void persistLevel(int mode) {
        RecordStore var_RecordStore = null;
        try {
            var_RecordStore = RecordStore.openRecordStore("level", true);
            byte[] bytes;
            switch (mode) {
                case 0:
                    if (var_RecordStore.getNumRecords() > 0) {
                        // The read order must match the write order below: an int level, a byte
                        // progress, then five int records.
                        if ((bytes = var_RecordStore.getRecord(1)) != null) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                            DataInputStream dataInput = new DataInputStream(bais);
                            levelIndex = dataInput.readInt();
                            levelProgress = dataInput.readByte();
                            for (int j = 0; j <= 4; j++) {
                                levelRecords[j] = dataInput.readInt();
                            }
                            dataInput.close();
                            bais.close();
                        }
                    } else {
                        // An empty store marks that no progress exists; the other fields keep
                        // their current values.
                        levelIndex = -1;
                    }
                    break;
                case 1:
                    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                    DataOutputStream dataOutput = new DataOutputStream(bytesOut);
                    dataOutput.writeInt(levelIndex);
                    dataOutput.writeByte(levelProgress);
                    for (int j = 0; j <= 4; j++) {
                        dataOutput.writeInt(levelRecords[j]);
                    }
                    byte[] bytes_1 = bytesOut.toByteArray();
                    dataOutput.close();
                    bytesOut.close();
                    // A new store's first added record gets ID 1, so later saves overwrite that
                    // same record.
                    if (var_RecordStore.getNumRecords() == 0) {
                        var_RecordStore.addRecord(bytes_1, 0, bytes_1.length);
                    } else {
                        var_RecordStore.setRecord(1, bytes_1, 0, bytes_1.length);
                    }
                    break;
            }
            var_RecordStore.closeRecordStore();
        } catch (Exception _e) {
        }
    }

    // t 0 loads the chapter state, t 1 saves it; t1 is the checkpoint entity or -1
    private void saveGame(int t, int t1) {
        RecordStore var_RecordStore = null;
        ByteArrayOutputStream var_ByteArrayOutputStream4 = null;
        DataOutputStream var_DataOutputStream5 = null;
        try {
            var_RecordStore = RecordStore.openRecordStore("data", true);
            int index;
            byte[] bytes;
            switch (t) {
                case 0:
                    if (var_RecordStore.getNumRecords() > 0 && (bytes = var_RecordStore.getRecord(1)) != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        DataInputStream dataInput = new DataInputStream(bais);
                        // The saved chapter belongs to a different level, so that level is loaded
                        // fresh instead. This returns before the boss and HP defaults below are
                        // applied.
                        if ((index = dataInput.readInt()) != levelIndex) {
                            _loadLevel(levelIndex);
                            return;
                        }
                        // The field order must mirror the save branch. Flag and entity counts come
                        // from the current arrays, so their sizes must equal those at save time.
                        stageState = dataInput.readInt();
                        m_playTicks = dataInput.readInt();
                        for (int _for__ = 0; _for__ < m_weaponAmmo.length; _for__++) {
                            m_weaponAmmo[_for__] = dataInput.readInt();
                        }
                        // Positions are stored unshifted, as the save branch writes them with >>
                        // 8.
                        setPlayerX(dataInput.readInt());
                        setPlayerY(dataInput.readInt());
                        m_stageMode = dataInput.readInt();
                        m_stageCounter = dataInput.readInt();
                        m_bossBulletCount = dataInput.readInt();
                        m_playerHp = dataInput.readInt();
                        m_savedCounter = dataInput.readInt();
                        for (int j = 0; j < m_levelFlagCount; j++) {
                            m_levelFlags[levelIndex][j] = dataInput.readByte();
                        }

                        for (int j = 0; j < m_levelEntities.length; j++) {
                            for (int k = 0; k < m_levelEntities[j].length; k++) {
                                m_levelEntities[j][k] = dataInput.readShort();
                            }
                            if (levelIndex == 4 && stageState == 0 && m_levelEntities[j][0] == 23) {
                                for (int l = 0; l <= 1; l++) {
                                    // Snaps the entity position to an 8-pixel grid and fills two
                                    // rows. For example, x 37 and y 50 give x 16 with rows at y 40
                                    // and 48.
                                    fillTiles(4, (m_levelEntities[j][1] / 8 << 3) - 16, (m_levelEntities[j][2] / 8 << 3) + (l << 3) - 8, (short) 24, -1);
                                }
                            }
                        }
                        for (int j = 0; j < m_threatResets.length; j++) {
                            m_threatResets[j] = dataInput.readInt();
                        }

                        for (int j = 0; j < m_threatLevels.length; j++) {
                            m_threatLevels[j] = dataInput.readInt();
                        }

                        for (int i9 = 0; i9 < m_bossBulletX.length; i9++) {
                            m_bossBulletX[i9] = dataInput.readInt();
                        }
                        for (int k = 0; k < m_bossBulletY.length; k++) {
                            m_bossBulletY[k] = dataInput.readInt();
                        }
                        dataInput.close();
                        bais.close();
                        updateViewport(true);
                        m_selectedIndex = -1;
                        m_highlightIndex = -1;
                        setAction(0, 0);
                    }
                    // Runs whether or not a record was read. A restored chapter therefore always
                    // starts at full health and the boss at its initial state, overriding the
                    // loaded HP.
                    m_playerHp = 100;
                    m_bossHp = 100;
                    m_bossIsVulnerable = 0;
                    m_bossPhase = 0;
                    m_bossAnimFrame = 0;
                    m_bossAnimTimer = 4;
                    m_bossFacingDir = 5;
                    m_bossAnimSpeed = 0;
                    m_bossHopCooldown = 30;
                    m_bossLaserCooldown = 30;
                    m_bossWantsMinions = false;
                    shouldUpdateViewport = false;
                    m_playerFacingLeft = false;
                    m_bossHasHeavyShell = true;
                    m_bossUsesLaser = true;
                    m_bossHp = 100;
                    m_bossX = 720;
                    m_bossY = 760;
                    m_bossActionIndex = 0;
                    m_bossTimer = 1500;
                    break;
                case 1:
                    var_ByteArrayOutputStream4 = new ByteArrayOutputStream();
                    var_DataOutputStream5 = new DataOutputStream(var_ByteArrayOutputStream4);
                    var_DataOutputStream5.writeInt(levelIndex);
                    var_DataOutputStream5.writeInt(stageState);
                    var_DataOutputStream5.writeInt(m_playTicks);
                    for (int j = 0; j < m_weaponAmmo.length; j++) {
                        var_DataOutputStream5.writeInt(m_weaponAmmo[j]);
                    }
                    // In mode 2, or with no checkpoint entity, the player's own position is
                    // stored. Otherwise the checkpoint entity's fields 1 and 2 are stored as the
                    // respawn point.
                    if (t1 != -1 && m_stageMode != 2) {
                        var_DataOutputStream5.writeInt(m_levelEntities[t1][1]);
                        var_DataOutputStream5.writeInt(m_levelEntities[t1][2]);
                    } else {
                        var_DataOutputStream5.writeInt(m_playerX >> 8);
                        var_DataOutputStream5.writeInt(m_playerY >> 8);
                    }
                    var_DataOutputStream5.writeInt(m_stageMode);
                    var_DataOutputStream5.writeInt(m_stageCounter);
                    var_DataOutputStream5.writeInt(m_bossBulletCount);
                    var_DataOutputStream5.writeInt(m_playerHp);
                    var_DataOutputStream5.writeInt(m_savedCounter);
                    for (int j = 0; j < m_levelFlagCount; j++) {
                        var_DataOutputStream5.writeByte(m_levelFlags[levelIndex][j]);
                    }
                    for (int j = 0; j < m_levelEntities.length; j++) {
                        for (int k = 0; k < m_levelEntities[j].length; k++) {
                            var_DataOutputStream5.writeShort(m_levelEntities[j][k]);
                        }
                    }
                    bytes = var_ByteArrayOutputStream4.toByteArray();
                    var_DataOutputStream5.close();
                    var_ByteArrayOutputStream4.close();
                    // A new store's first added record gets ID 1, so later saves overwrite that
                    // same record.
                    if (var_RecordStore.getNumRecords() == 0) {
                        var_RecordStore.addRecord(bytes, 0, bytes.length);
                        break;
                    } else {
                        var_RecordStore.setRecord(1, bytes, 0, bytes.length);
                        break;
                    }
            }
            var_RecordStore.closeRecordStore();
        } catch (Exception _e) {
        }
    }

    private void persistScore(int mode1, int isSave, int t2) {

        RecordStore var_RecordStore = null;
        ByteArrayOutputStream var_ByteArrayOutputStream4 = null;
        DataOutputStream var_DataOutputStream5 = null;
        try {
            byte[] bytes;
            ByteArrayInputStream bais;
            DataInputStream dataInput;
            byte[] bytes_1;
            int index;
            var_RecordStore = RecordStore.openRecordStore("rmsScore", true);
            // A save with isSave 1 reads first, so score slots 0 to 4 keep their stored values
            // when the record is rewritten.
            if ((mode1 == 0 || isSave == 1) && var_RecordStore.getNumRecords() > 0 && (bytes = var_RecordStore.getRecord(1)) != null) {
                bais = new ByteArrayInputStream(bytes);
                dataInput = new DataInputStream(bais);
                // Scores stored for another level are discarded. Only the current level's six
                // slots are cleared. The method returns here without writing, even when mode1 is
                // 1.
                if ((index = dataInput.readInt()) != levelIndex) {
                    highScore = 0;
                    m_prevHangedChapter = 0;
                    for (int k = 0; k <= 5; k++) {
                        m_levelScores[levelIndex][k] = 0;
                    }
                    return;
                }
                highScore = dataInput.readInt();
                m_prevHangedChapter = dataInput.readInt();
                // The record holds a single level's scores, so saving one level replaces what was
                // kept for any other.
                for (int k = 0; k <= 5; k++) {
                    m_levelScores[levelIndex][k] = dataInput.readInt();
                }
                dataInput.close();
                bais.close();
            }
            if (mode1 == 1) {
                var_ByteArrayOutputStream4 = new ByteArrayOutputStream();
                var_DataOutputStream5 = new DataOutputStream(var_ByteArrayOutputStream4);
                var_DataOutputStream5.writeInt(levelIndex);
                var_DataOutputStream5.writeInt(highScore);
                var_DataOutputStream5.writeInt(m_prevHangedChapter);
                // Only slot 5 takes the passed value. The other slots are written as they are in
                // memory.
                if (isSave != 0) {
                    m_levelScores[levelIndex][5] = t2;
                }
                for (int k = 0; k <= 5; k++) {
                    var_DataOutputStream5.writeInt(m_levelScores[levelIndex][k]);
                }
                bytes_1 = var_ByteArrayOutputStream4.toByteArray();
                var_DataOutputStream5.close();
                var_ByteArrayOutputStream4.close();
                // A new store's first added record gets ID 1, so later saves overwrite that same
                // record.
                if (var_RecordStore.getNumRecords() == 0) {
                    var_RecordStore.addRecord(bytes_1, 0, bytes_1.length);
                } else {
                    var_RecordStore.setRecord(1, bytes_1, 0, bytes_1.length);
                }
            }
            var_RecordStore.closeRecordStore();
        } catch (Exception _e) {
        }
    }

    private void persistFlag(int mode) {
        RecordStore var_RecordStore = null;
        try {
            var_RecordStore = RecordStore.openRecordStore("rmsFlag", true);
            byte[] bytes;
            switch (mode) {
                case 0:
                    if (var_RecordStore.getNumRecords() > 0) {
                        // If record 1 exists but reads as null, settingsFlag keeps its current
                        // value.
                        if ((bytes = var_RecordStore.getRecord(1)) != null) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                            DataInputStream dataInput = new DataInputStream(bais);
                            int index = dataInput.readInt();
                            settingsFlag = index;
                            dataInput.close();
                            bais.close();
                        }
                        break;
                    } else {
                        // With no saved record, the setting defaults to 1.
                        settingsFlag = 1;
                        break;
                    }
                case 1:
                    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                    DataOutputStream dataOutput = new DataOutputStream(bytesOut);
                    dataOutput.writeInt(settingsFlag);
                    byte[] bytes_1 = bytesOut.toByteArray();
                    dataOutput.close();
                    bytesOut.close();
                    if (var_RecordStore.getNumRecords() == 0) {
                        var_RecordStore.addRecord(bytes_1, 0, bytes_1.length);
                    } else {
                        var_RecordStore.setRecord(1, bytes_1, 0, bytes_1.length);
                    }
                    break;
            }
            var_RecordStore.closeRecordStore();
        } catch (Exception _e) {
            // Any storage failure also falls back to 1, even during a save.
            settingsFlag = 1;
        }
    }
}
